/*
 * Builds a settings screen from rows that a subclass adds in loadSettings. A toggle row flips its
 * value and writes it to the user defaults under the row id. The backup row only tells the system
 * backup service that data changed. Toggling dark mode also switches the app's night mode at once.
 * Static getters let other screens read three settings with their defaults.
 */
package com.valvodex.generic;

import android.app.UiModeManager;
import android.app.backup.BackupManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valvodex.generic.databinding.ActivitySettingsListItemBackupAndRestoreBinding;

import java.util.ArrayList;

/**
 * Lists the game's settings, filled by the concrete class, as toggle rows stored in the user
 * defaults under their ids. The backup and restore row asks the system for a backup instead.
 */
public abstract class GenSettingsActivity extends GenericActivity {

	private static final String DARK_MODE = "Settings-DarkMode";
	private static final String BACKUP_AND_RESTORE = "Settings-BackupAndRestore";

	public static class SettingsObject {
		public String id;
		public String name;
		public String description;
		public boolean value;
	}

	/**
	 * Filled once by loadSettings in onCreate; list order is display order.
	 */
	private final ArrayList<SettingsObject> items = new ArrayList<SettingsObject>();

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types stop the list from handing a backup row's view to a toggle row for
			// reuse.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).id.equals(BACKUP_AND_RESTORE) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingsObject item = items.get(position);
			// The backup row is inflated anew on every call; only toggle rows reuse convertView.
			if (getItemViewType(position) == 1) {
				ActivitySettingsListItemBackupAndRestoreBinding binding = ActivitySettingsListItemBackupAndRestoreBinding.inflate(getLayoutInflater(), parent, false);
				binding.headerLabel.setText(item.name);
				binding.descriptionLabel.setText(item.description);
				return binding.getRoot();
			}

			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.activity_settings_list_item, parent, false);
			((TextView) view.findViewById(R.id.headerLabel)).setText(item.name);
			((TextView) view.findViewById(R.id.descriptionLabel)).setText(item.description);
			((CheckBox) view.findViewById(R.id.valueCheckBox)).setChecked(item.value);
			return view;
		}
	};

	/**
	 * Subclasses append their rows to the given list; it runs before the adapter is attached.
	 */
	protected abstract void loadSettings(ArrayList<SettingsObject> items);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		loadSettings(items);

		ListView listView = (ListView) findViewById(R.id.settingsList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> onSettingSelected(items.get(position)));
	}

	private void onSettingSelected(SettingsObject item) {
		if (item.id.equals(BACKUP_AND_RESTORE)) {
			// Only schedules a backup: no value is stored and the row is not redrawn.
			new BackupManager(this).dataChanged();
			return;
		}

		item.value = !item.value;
		// apply writes in the background, while the in-memory value and the row update at once.
		GenericApplication.getUserDefaults().edit().putBoolean(item.id, item.value).apply();
		adapter.notifyDataSetChanged();

		if (item.id.equals(DARK_MODE)) {
			UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
			// Runs on every toggle of this row; the row is only added from API 31, where this call
			// exists.
			uiModeManager.setApplicationNightMode(item.value ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
		}
	}

	/**
	 * Defaults when unset: precision cursor off, show time on, tablet-only volumes hidden.
	 */
	public static boolean getShowPrecisionCursor() {
		return GenericApplication.getUserDefaults().getBoolean("Settings-PrecisionCursor", false);
	}

	public static boolean getShowTime() {
		return GenericApplication.getUserDefaults().getBoolean("Settings-ShowTime", true);
	}

	public static boolean getShowTabletVolumes() {
		return GenericApplication.getUserDefaults().getBoolean("Settings-ShowTabletOnlyVolumes", false);
	}

	protected void addSupportedDarkmodeItem(ArrayList<SettingsObject> items) {
		// An app-wide night mode exists from Android 12 (API 31) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			SettingsObject item = new SettingsObject();
			item.id = DARK_MODE;
			item.name = getString(R.string.AllSettingsNameDarkMode);
			item.description = getString(R.string.AllSettingsDescriptionDarkMode);
			item.value = GenericApplication.getUserDefaults().getBoolean(DARK_MODE, false);
			items.add(item);
		}
	}

	protected void addSupportedBackupAndRestoreItems(ArrayList<SettingsObject> items) {
		SettingsObject item = new SettingsObject();
		item.id = BACKUP_AND_RESTORE;
		item.name = getString(R.string.AllSettingsNameBackupAndRestore);
		item.description = getString(R.string.AllSettingsDescriptionBackupAndRestore);
		// Its value is left false; this row's view sets only the header and the description.
		items.add(item);
	}
}
