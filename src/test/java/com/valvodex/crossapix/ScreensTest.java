/*
 * Robolectric tests of the puzzle app's screens. They check the defaults written on first launch,
 * the settings rows and what tapping them stores, and the freeze and rulers bar buttons with their
 * link to the native engine. They also check the dimmed bar of a solved puzzle and which tutorial
 * a puzzle picks. The shared managers keep static state across tests, so tearDown drops them after
 * each test.
 */
package com.valvodex.crossapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.valvodex.generic.GenBackupAgent;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenVolumeInfoActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenericApplication;
import com.valvodex.generic.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBackupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void firstLaunchWritesTheDefaultsOnce() {
		Robolectric.buildActivity(GenVolumeInfoActivity.class).setup();
		// The fallback passed here is true, so reading false proves the launch stored the default
		// value.
		assertFalse(GenericApplication.getUserDefaults().getBoolean("Settings-PrecisionCursor", true));
		assertTrue(CapSettingsActivity.getMarkBlankCells());
		GenericApplication.getUserDefaults().edit().putBoolean("Settings-MarkBlankCells", false).commit();
		// A second launch keeps the false just written, so it does not overwrite a value the user
		// set.
		Robolectric.buildActivity(GenVolumeInfoActivity.class).setup();
		assertFalse(CapSettingsActivity.getMarkBlankCells());
	}

	private static List<GenSettingsActivity.SettingsObject> rows(Activity activity) {
		ListView list = activity.findViewById(com.valvodex.generic.R.id.settingsList);
		List<GenSettingsActivity.SettingsObject> rows = new ArrayList<>();
		for (int index = 0; index < list.getAdapter().getCount(); index++) {
			rows.add((GenSettingsActivity.SettingsObject) list.getAdapter().getItem(index));
		}
		return rows;
	}

	private static void click(Activity activity, int position) {
		ListView list = activity.findViewById(com.valvodex.generic.R.id.settingsList);
		// The row view is taken from the adapter, so the click carries a view, a position and an
		// id the way a tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void settingsRowsStoreTheirValues() {
		CapSettingsActivity settings = Robolectric.buildActivity(CapSettingsActivity.class).setup().get();
		List<String> ids = new ArrayList<>();
		for (GenSettingsActivity.SettingsObject row : rows(settings)) {
			ids.add(row.id + "=" + row.value);
		}
		// The order matters: the clicks below use positions 1 (mark blank cells), 6 (backup and
		// restore) and 5 (dark mode).
		assertEquals(List.of("Settings-ShowErrors=false", "Settings-MarkBlankCells=true", "Settings-PrecisionCursor=false",
				"Settings-ShowTime=true", "Settings-ShowTabletOnlyVolumes=false", "Settings-DarkMode=false",
				"Settings-BackupAndRestore=false"), ids);
		click(settings, 1);
		assertFalse(CapSettingsActivity.getMarkBlankCells());
		// A freshly built settings screen reads the stored false, so the click persisted the value
		// and did not just change the row.
		assertFalse(rows(Robolectric.buildActivity(CapSettingsActivity.class).setup().get()).get(1).value);
		click(settings, 6);
		assertTrue(((ShadowBackupManager) org.robolectric.shadow.api.Shadow.extract(new android.app.backup.BackupManager(settings))).isDataChanged());
		assertEquals(GenBackupAgent.class.getName(), settings.getApplicationInfo().backupAgentName);

		// Dark mode sets the app's night mode, and the screens then take a dark theme.
		click(settings, 5);
		assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf((UiModeManager) settings.getSystemService(Context.UI_MODE_SERVICE)).getApplicationNightMode());
		// The night qualifier is set directly so the new screen resolves night resources; its
		// theme's isLightTheme then reads 0, a dark theme.
		RuntimeEnvironment.setQualifiers("+night");
		TypedValue light = new TypedValue();
		Robolectric.buildActivity(CapSettingsActivity.class).setup().get().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
		assertEquals(0, light.data);
	}

	private static void playPuzzle(String puzzleId) {
		// The puzzle screen reads these two ids from the shared volumes manager when it is built,
		// as the check on the playing puzzle confirms.
		GenVolumesManager.getSharedManager().setCurrentVolumeId("com.valvodex.crossapix.vol.1020");
		GenVolumesManager.getSharedManager().setCurrentPuzzleId(puzzleId);
	}

	private static int iconId(MenuItem item) {
		// The resource id that the icon drawable was created from, read from its shadow, tells
		// which state image is shown.
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	@Test
	public void puzzleBarButtonsReachTheEngine() throws Exception {
		playPuzzle("cap.1020.02");
		CapPuzzleActivity activity = Robolectric.buildActivity(CapPuzzleActivity.class).setup().get();
		assertEquals("cap.1020.02", GenVolumesManager.getSharedManager().getPlayingPuzzle().getPuzzleId());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu sets the buttons' enabled state and icons, so it runs after the
		// menu is created and again after each outside change.
		activity.onPrepareOptionsMenu(menu);
		MenuItem freeze = menu.findItem(R.id.barbutton_freeze);
		assertTrue(freeze.isEnabled());
		activity.onOptionsItemSelected(freeze);
		assertEquals(R.drawable.barbutton_freeze_on, iconId(freeze));
		// The engine's freeze state is read through a static native getter reached by reflection,
		// which is why invoke gets null as its target.
		java.lang.reflect.Method panesFreeze = CapPuzzleActivity.class.getDeclaredMethod("nativeGetPanesFreeze");
		panesFreeze.setAccessible(true);
		// The test waits for the getter to report true, because the toggle reaches the engine only
		// later. Checked reflection exceptions are rethrown unchecked because BooleanSupplier
		// cannot throw them.
		TestSupport.await(() -> {
			try {
				return (Boolean) panesFreeze.invoke(null);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		MenuItem rulers = menu.findItem(R.id.barbutton_rulers);
		activity.onOptionsItemSelected(rulers);
		// Two taps step the rulers icon from state 0 to state 1 and then back to state 0.
		assertEquals(R.drawable.barbutton_rulers_state1, iconId(rulers));
		activity.onOptionsItemSelected(rulers);
		assertEquals(R.drawable.barbutton_rulers_state0, iconId(rulers));

		// A change made in the engine alone is reported back through onNativePuzzleChangedExt, and the bar follows it.
		java.lang.reflect.Method setPanesFreeze = CapPuzzleActivity.class.getDeclaredMethod("nativeSetPanesFreeze", boolean.class);
		setPanesFreeze.setAccessible(true);
		activity.runOnGLThread(() -> {
			try {
				setPanesFreeze.invoke(null, false);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		TestSupport.await(() -> {
			// Each pass prepares the menu again so the icons are refreshed, until freeze shows off
			// and the rulers stay at state 0.
			activity.onPrepareOptionsMenu(menu);
			return iconId(menu.findItem(R.id.barbutton_freeze)) == R.drawable.barbutton_freeze
					&& iconId(menu.findItem(R.id.barbutton_rulers)) == R.drawable.barbutton_rulers_state0;
		});
	}

	@Test
	public void aSolvedPuzzleDimsTheBar() {
		playPuzzle("cap.1020.01");
		// The save is attached before the activity is built, so the screen opens on a solved
		// puzzle.
		GenVolumesManager.getSharedManager().getCurrentVolume().getPuzzleAtIndex(0).setSaveData("<save solved=\"1\"/>");
		CapPuzzleActivity activity = Robolectric.buildActivity(CapPuzzleActivity.class).setup().get();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int id : new int[]{R.id.barbutton_freeze, R.id.barbutton_rulers}) {
			assertFalse(menu.findItem(id).isEnabled());
			assertEquals(130, menu.findItem(id).getIcon().getAlpha());
		}
	}

	@Test
	public void tutorialIdFollowsVariantOrModel() {
		playPuzzle("cap.1020.01");
		// The activity is built once; each puzzleTutorialId call below reads the puzzle data just
		// set on the volume.
		CapPuzzleActivity activity = Robolectric.buildActivity(CapPuzzleActivity.class).setup().get();
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getCurrentVolume();
		List<Map<String, String>> data = new ArrayList<>();
		data.add(new HashMap<>(Map.of("Variant", "1", "Model", "2.")));
		volume.setPuzzlesData(new ArrayList<>(data));
		// Variant 1 gives tutorial 1 whatever the model is. With variant 0, model 1. gives 1 and
		// model 2. gives an empty id.
		assertEquals("1", activity.puzzleTutorialId());
		data.set(0, new HashMap<>(Map.of("Variant", "0", "Model", "1.")));
		volume.setPuzzlesData(new ArrayList<>(data));
		assertEquals("1", activity.puzzleTutorialId());
		data.set(0, new HashMap<>(Map.of("Variant", "0", "Model", "2.")));
		volume.setPuzzlesData(new ArrayList<>(data));
		assertEquals("", activity.puzzleTutorialId());
	}
}
