/*
 * Robolectric tests that drive the volume info screen and the puzzles list screen through their
 * buttons, menus and notifications, then check what each screen shows and which activity it starts
 * with which "selectedVolumeId" extra. The screens read shared singletons: GenVolumesManager, the
 * user defaults and GenNotificationCenter. They also read the stub BillingClient's static purchase
 * list, so tests set these up before building a screen, and tearDown calls TestSupport.reset after
 * each test. Tests that need the store catalogue or the server first call TestSupport.idleManager
 * and startServer. They wait for asynchronous results with TestSupport.await on a condition, not a
 * fixed delay.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;
import com.valvodex.crossapix.CapPuzzleActivity;
import com.valvodex.crossapix.CapSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VolumeScreensTest {
	/**
	 * The volume the info screen opens when no id is passed; its puzzles list holds three puzzles.
	 */
	private static final String VOL_1020 = "com.valvodex.crossapix.vol.1020";

	/**
	 * Tests change shared singletons and user defaults and start a server, so reset runs after
	 * every one of them.
	 */
	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/**
	 * A null id leaves the extra out, so the screen falls back to the current volume; setup() runs
	 * the activity through to resume.
	 */
	private static GenVolumeInfoActivity volumeInfo(String volumeId) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (volumeId != null) {
			intent.putExtra("selectedVolumeId", volumeId);
		}
		return Robolectric.buildActivity(GenVolumeInfoActivity.class, intent).setup().get();
	}

	/**
	 * Casts every child of R.id.volumeButtons to Button, in layout order, so any child that is not
	 * a Button throws ClassCastException.
	 */
	private static List<Button> buttons(Activity activity) {
		LinearLayout layout = activity.findViewById(R.id.volumeButtons);
		List<Button> buttons = new ArrayList<>();
		for (int index = 0; index < layout.getChildCount(); index++) {
			buttons.add((Button) layout.getChildAt(index));
		}
		return buttons;
	}

	/**
	 * Labels are joined by single spaces and trim drops the last one, e.g. Open and Unhide give
	 * "Open Unhide"; no buttons give an empty string.
	 */
	private static String texts(List<Button> buttons) {
		StringBuilder texts = new StringBuilder();
		for (Button button : buttons) {
			texts.append(button.getText()).append(' ');
		}
		return texts.toString().trim();
	}

	/**
	 * The observer is registered before synchronizeCatalog, so a notification posted quickly is
	 * still caught before await polls for it.
	 */
	private static void syncCatalog() throws Exception {
		GenInAppPurchaseManager manager = TestSupport.idleManager();
		TestSupport.startServer();
		List<Map> updated = TestSupport.observe("systemCatalogUpdated");
		manager.synchronizeCatalog();
		TestSupport.await(() -> !updated.isEmpty());
	}

	@Test
	public void volumeInfoShowsTheCurrentVolumeAndOpensIt() {
		// The back badge shows the first count, here 3.
		GenVolumesManager.getSharedManager().getFamily().setMoreVolumesCount(3, 0);
		GenVolumeInfoActivity activity = volumeInfo(null);
		assertEquals("Intro Pack\nDualClue 1", ((TextView) activity.findViewById(R.id.volumeName)).getText().toString());
		TextView badge = activity.getActionBar().getCustomView().findViewById(R.id.backBadge);
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("Open", texts(buttons(activity)));
		// Open starts the puzzles list for the same volume the screen shows.
		buttons(activity).get(0).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GenPuzzlesListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(VOL_1020, started.getStringExtra("selectedVolumeId"));

		// A count of 0 hides the badge with INVISIBLE rather than GONE, so it keeps its place in
		// the action bar.
		GenVolumesManager.getSharedManager().getFamily().setMoreVolumesCount(0, 0);
		TextView hidden = volumeInfo(null).getActionBar().getCustomView().findViewById(R.id.backBadge);
		assertEquals(View.INVISIBLE, hidden.getVisibility());
	}

	@Test
	public void purchaseOfAPaidVolumeEndsInTheErrorAlert() throws Exception {
		syncCatalog();
		GenVolumeInfoActivity activity = volumeInfo("com.valvodex.crossapix.vol.4");
		assertEquals("Purchase", texts(buttons(activity)));
		// The stub BillingClient completes a purchase only for products given to addTestPurchase,
		// and none was added here.
		buttons(activity).get(0).performClick();
		assertTrue(activity.isShowingWaitDialog());
		TestSupport.await(() -> !activity.isShowingWaitDialog());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(R.string.GenProductPurchaseErrorAlertMessage), shadowOf(alert).getMessage().toString());
	}

	@Test
	public void downloadOfAFreeVolumeOpensItsPuzzles() throws Exception {
		syncCatalog();
		GenVolumeInfoActivity activity = volumeInfo("com.valvodex.crossapix.vol.3");
		assertEquals("Download", texts(buttons(activity)));
		buttons(activity).get(0).performClick();
		// peek leaves the intent queued, so the next line can still take it with
		// getNextStartedActivity.
		TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("com.valvodex.crossapix.vol.3", shadowOf(activity).getNextStartedActivity().getStringExtra("selectedVolumeId"));
		assertFalse(activity.isShowingWaitDialog());
	}

	@Test
	public void hiddenAndPendingVolumes() {
		// commit writes synchronously, so the screen built next already reads VOL_1020 as hidden.
		GenericApplication.getUserDefaults().edit().putStringSet("HiddenVolumes", Set.of(VOL_1020)).commit();
		GenVolumeInfoActivity activity = volumeInfo(VOL_1020);
		assertEquals("Open Unhide", texts(buttons(activity)));
		// Index 1 is Unhide, going by the "Open Unhide" order.
		buttons(activity).get(1).performClick();
		assertFalse(GenVolumesManager.getSharedManager().getCurrentVolume().getIsHidden());
		assertEquals("Open", texts(buttons(activity)));

		// A pending volume asks the store for its state: the store's purchase is acknowledged and ends the wait.
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getCurrentVolume();
		volume.setIsPending(true);
		BillingClient.addTestPurchase(VOL_1020);
		volumeInfo(null);
		// A one-element array lets the lambda set the flag, since a captured local must be
		// effectively final.
		boolean[] acknowledged = {false};
		// This second stub client reads the same static purchase list, so it sees the
		// acknowledgement made through the screen's client.
		BillingClient.newBuilder(activity).build().queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(),
				(result, purchases) -> acknowledged[0] = purchases.get(0).isAcknowledged());
		// All three must hold at once: acknowledged by the store, purchased and no longer pending.
		TestSupport.await(() -> acknowledged[0] && volume.getIsPurchased() && !volume.getIsPending());
	}

	private static GenPuzzlesListActivity puzzlesList(String volumeId) {
		Intent intent = new Intent().putExtra("selectedVolumeId", volumeId);
		return Robolectric.buildActivity(GenPuzzlesListActivity.class, intent).setup().get();
	}

	/**
	 * Takes the next started intent off the queue, so each call checks a later start than the one
	 * before.
	 */
	private static String startedClass(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void puzzlesListShowsAndOpensPuzzles() {
		GenPuzzlesListActivity activity = puzzlesList(VOL_1020);
		ListView list = activity.findViewById(R.id.puzzlesList);
		// Row 0's thumbnail must be a BitmapDrawable holding a bitmap, or the casts or the assert
		// fail.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.puzzleThumbnail)).getDrawable()).getBitmap());

		// RoboMenu lets onCreateOptionsMenu be called directly; with no puzzle playing, the
		// now-solving item is disabled and has an empty title.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.actionbutton_nowsolving).isEnabled());
		assertEquals("", menu.findItem(R.id.actionbutton_nowsolving).getTitle().toString());

		// Position 1 is the second row, so cap.1020.02 becomes the current puzzle.
		list.performItemClick(row, 1, 1);
		assertEquals(CapPuzzleActivity.class.getName(), startedClass(activity));
		assertEquals("cap.1020.02", GenVolumesManager.getSharedManager().getCurrentPuzzleId());
		activity.findViewById(R.id.helpButton).performClick();
		assertEquals(GenHelpActivity.class.getName(), startedClass(activity));
		activity.findViewById(R.id.settingsButton).performClick();
		assertEquals(CapSettingsActivity.class.getName(), startedClass(activity));

		// Once a puzzle is playing, the now-solving item opens it, making cap.1020.03 current.
		GenVolumesManager.getSharedManager().setPlayingVolumeId(VOL_1020);
		GenVolumesManager.getSharedManager().setPlayingPuzzleId("cap.1020.03");
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.actionbutton_nowsolving));
		assertEquals(CapPuzzleActivity.class.getName(), startedClass(activity));
		assertEquals("cap.1020.03", GenVolumesManager.getSharedManager().getCurrentPuzzleId());
	}

	@Test
	public void updatingAVolumeWaitsForItsDownload() {
		TestSupport.idleManager();
		GenPuzzlesListActivity activity = puzzlesList(VOL_1020);
		// The built-in volume has no server address and no server answers: the download fails.
		activity.findViewById(R.id.updateButton).performClick();
		assertTrue(activity.isShowingWaitDialog());
		TestSupport.await(() -> !activity.isShowingWaitDialog());
		// Dismissing the failure alert lets the later assert see that no new alert appeared, since
		// getLatestAlertDialog would still return this one.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A cancelled download closes the wait dialog silently.
		activity.showWaitDialog(R.string.GenActivityMessageDownloading);
		Map<String, String> userInfo = new HashMap<>();
		userInfo.put("productId", VOL_1020);
		userInfo.put("cancelled", "true");
		// The asserts right after this call expect the observers to run before postNotification
		// returns.
		GenNotificationCenter.getSharedCenter().postNotification("systemProductDownloadFailure", this, userInfo);
		assertFalse(activity.isShowingWaitDialog());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void bonusListDownloadsAndShowsTheNews() throws Exception {
		TestSupport.idleManager();
		TestSupport.startServer();
		String bonusId = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId();
		// The volume info screen makes the volume it opens the current one.
		GenVolumesManager.getSharedManager().setCurrentVolumeId(bonusId);
		GenPuzzlesListActivity activity = puzzlesList(bonusId);
		// A bonus volume gets the bonus fragment and the weekly bonus title image, and its list
		// starts empty.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("puzzlesListBonusFragment"));
		ImageView title = activity.getActionBar().getCustomView().findViewById(R.id.titleImage);
		assertEquals(R.drawable.title_weeklybonus, shadowOf(title.getDrawable()).getCreatedFromResId());
		ListView list = activity.findViewById(R.id.puzzlesList);
		assertEquals(0, list.getAdapter().getCount());

		// Update downloads the bonus puzzles from the local server, and two arrive.
		activity.findViewById(R.id.updateButton).performClick();
		TestSupport.await(() -> !activity.isShowingWaitDialog());
		assertEquals(2, list.getAdapter().getCount());

		TextView news = activity.findViewById(R.id.newsLabel);
		// The news label fills only after the server info update, so the test waits for text to
		// appear.
		GenServerInfoManager.getSharedManager().update();
		TestSupport.await(() -> news.getText().length() > 0);
		assertEquals("Two new bonus puzzles every week.", news.getText().toString());
	}
}
