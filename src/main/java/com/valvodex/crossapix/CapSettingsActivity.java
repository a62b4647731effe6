/*
 * Builds the settings screen rows, each with a preference key, a localized name and description,
 * and the current boolean value read from the Cocos2dxPrefsFile preferences. The tablet-volumes
 * row is added only on phones, and the base class then appends dark-mode and backup rows. A static
 * getter lets the blank-cell setting be read without an activity instance, with true as its
 * default.
 */
package com.valvodex.crossapix;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenericApplication;

import java.util.ArrayList;

public class CapSettingsActivity extends GenSettingsActivity
{
   /**
    * Shared key, so the row id and getMarkBlankCells read the same preference entry.
    */
   public static final String MARK_BLANK_CELLS = "Settings-MarkBlankCells";
         
   protected void loadSettings(ArrayList<SettingsObject> items)
   {
      final SharedPreferences prefs = GenericApplication.getAppContext()
            .getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
      {
         SettingsObject item = new SettingsObject();
         item.id = "Settings-ShowErrors";
         item.name = getString(R.string.CapSettingNameCheckRowsColumns);
         item.description = getString(R.string.CapSettingDescriptionCheckRowsColumns);
         // Checking of rows and columns stays off until the user stores a value.
         item.value = prefs.getBoolean(item.id, false);
         items.add(item);
      }
      {
         SettingsObject item = new SettingsObject();
         item.id = MARK_BLANK_CELLS;
         item.name = getString(R.string.CapSettingNameMarkBlankCells);
         item.description = getString(R.string.CapSettingDescriptionMarkBlankCells);
         // Goes through the static getter, so this row uses the same default of true.
         item.value = getMarkBlankCells();
         items.add(item);
      }
      {
         SettingsObject item = new SettingsObject();
         item.id = "Settings-PrecisionCursor";
         item.name = getString(R.string.AllSettingsNameUsePrecisionCursor);
         item.description = getString(R.string.AllSettingsDescriptionUsePrecisionCursor);
         item.value = getShowPrecisionCursor();
         items.add(item);
      }
      {
         SettingsObject item = new SettingsObject();
         item.id = "Settings-ShowTime";
         item.name = getString(R.string.AllSettingsNameShowTime);
         item.description = getString(R.string.AllSettingsDescriptionShowTime);
         item.value = getShowTime();
         items.add(item);
      }
      // On a device that is not a phone this row is left out.
      if (GenAppUtils.isDevicePhone()) {
         SettingsObject item = new SettingsObject();
         item.id = "Settings-ShowTabletOnlyVolumes";
         item.name = getString(R.string.AllSettingsNameShowTabletVolumes);
         item.description = getString(R.string.AllSettingsDescriptionShowTabletVolumes);
         item.value = getShowTabletVolumes();
         items.add(item);
      }
      // Appended after the rows above, so these rows come last in the list.
      addSupportedDarkmodeItem(items);
      addSupportedBackupAndRestoreItems(items);
   }

   public static boolean getMarkBlankCells()
   {
      final SharedPreferences prefs = GenericApplication.getAppContext()
            .getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
      // Returns true when the key has never been stored.
      return prefs.getBoolean(MARK_BLANK_CELLS, true);
   }
}
