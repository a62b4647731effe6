package com.valvodex.generic;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of every screen: the custom action bar, the wait dialog, "now solving", the first-launch
 * actions and the purchase manager's timed actions.
 */
public class GenericActivity extends FragmentActivity {
	/**
	 * Counts screens that have been created and not yet destroyed, across every subclass.
	 */
	private static int liveScreens = 0;

	private ProgressDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		liveScreens++;
		GenericApplication.checkFirstTimeActions(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GenInAppPurchaseManager.getSharedManager().performTimedActions();
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed while the screen still exists.
		hideWaitDialog();
		super.onDestroy();
		// The app is closing when its last screen finishes.
		if (--liveScreens == 0 && isFinishing()) {
			GenNotificationCenter.getSharedCenter().postNotification("systemAppClosing", this, null);
		}
	}

	/**
	 * Shows the layout as the action bar; its back button goes back.
	 */
	protected void setCustomActionBar(int layoutId) {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(layoutId);
		// The layout must contain a backButton view.
		actionBar.getCustomView().findViewById(R.id.backButton).setOnClickListener(view -> onBackPressed());
	}

	public void showWaitDialog(int messageId) {
		// At most one wait dialog is open at a time.
		hideWaitDialog();
		// The dialog shows no progress amount and cannot be cancelled by the user.
		waitDialog = ProgressDialog.show(this, null, getString(messageId), true, false);
	}

	public void hideWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	public boolean isShowingWaitDialog() {
		return waitDialog != null && waitDialog.isShowing();
	}

	/**
	 * Opens the puzzle being played.
	 */
	public void onNowSolving() {
		GenVolumesManager manager = GenVolumesManager.getSharedManager();
		GenVolumesManager.Puzzle puzzle = manager.getPlayingPuzzle();
		if (puzzle == null) {
			return;
		}
		// The current ids are set before the puzzle screen starts, so that screen opens this
		// puzzle.
		manager.setCurrentVolumeId(puzzle.getVolume().getVolumeId());
		manager.setCurrentPuzzleId(puzzle.getPuzzleId());
		startActivity(new Intent(this, GenericApplication.getConcreteClass(GenPuzzleActivity.class)));
	}
}
