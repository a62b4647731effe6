package com.valvodex.generic;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the user defaults (settings, purchases) and the volumes database (progress), so the
 * system restores them on a new install.
 */
public class GenBackupAgent extends BackupAgentHelper {
	@Override
	public void onCreate() {
		// The name must match the preferences file the user defaults are kept in, or that backup
		// stays empty.
		addHelper("defaults", new SharedPreferencesBackupHelper(this, "Cocos2dxPrefsFile"));
		// The helper names files inside the files folder; the database sits beside it.
		addHelper("volumes", new FileBackupHelper(this, "../databases/volumes.db"));
	}
}
