/*
 * Shows the puzzle list for the current volume, choosing a bonus-list fragment or a regular list
 * fragment by comparing the current volume id with the family's bonus volume id. onCreate can
 * first replace the current volume from the "selectedVolumeId" extra, so the fragment and its
 * arguments follow that selection. Observers registered in onStart and removed in onStop handle
 * download results only while the wait dialog from onPuzzlesUpdateSelected is up. On success they
 * reload the fragment found by the same tag used when adding it; on failure they show an error
 * alert. Fragment callbacks open the help, settings or puzzle screens.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class GenPuzzlesListActivity extends GenericActivity implements
		GenPuzzlesListFragment.PuzzlesListFragmentListener,
		GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener {
	// Product download notification
	private GenNotificationCenter.Observer onVolumeDownloadSuccess = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			String productId = (String)notification.getUserInfo().get("productId");
			// Only downloads of the volume on screen count, and only while the wait dialog is
			// visible; other products, and results arriving after the dialog closed, are ignored.
			// Which fragment tag to look up depends on whether the current volume is the bonus
			// volume, matching the choice made in onCreate.
			if (productId.equals(GenVolumesManager.getSharedManager().getCurrentVolumeId())) {
				if (isShowingWaitDialog()) {
					if (GenVolumesManager.getSharedManager().getCurrentVolumeId().equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
						GenPuzzlesBonusListFragment bonusListFragment = (GenPuzzlesBonusListFragment) getSupportFragmentManager().findFragmentByTag("puzzlesListBonusFragment");
						bonusListFragment.reloadPuzzleTable();
					}
					else {
						GenPuzzlesListFragment listFragment = (GenPuzzlesListFragment) getSupportFragmentManager().findFragmentByTag("puzzlesListFragment");
						listFragment.reloadPuzzleTable();
					}
					hideWaitDialog();
				}
			}
		}
	};

	private GenNotificationCenter.Observer onVolumeDownloadFailure = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			String productId = (String)notification.getUserInfo().get("productId");
			if (productId.equals(GenVolumesManager.getSharedManager().getCurrentVolumeId())) {
				if (isShowingWaitDialog()) {
					// Any value under "cancelled" counts as a cancellation, which closes the
					// dialog silently; other failures show the "error" text in a non-cancelable
					// alert with a single OK button.
					boolean cancelled = notification.getUserInfo().get("cancelled") != null;
					if (!cancelled) {
						AlertDialog.Builder builder = new AlertDialog.Builder(GenPuzzlesListActivity.this);
						builder.setTitle(R.string.GenErrorAlertTitle)
								.setMessage((String)notification.getUserInfo().get("error"))
								.setCancelable(false)
								.setPositiveButton(R.string.GenButtonTitleOk, null);
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
					hideWaitDialog();
				}
			}
		}
	};

	// Volumes changed notification
	private GenNotificationCenter.Observer onVolumesUpdated = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			// Rebuilding the menu reruns onCreateOptionsMenu, which re-checks whether a puzzle is
			// being played.
			invalidateOptionsMenu();
		}
	};

	// Configuration changed notification
	private GenNotificationCenter.Observer onConfigUpdated = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			// findFragmentByTag returns null while the regular list is shown, so only the bonus
			// fragment gets its news reloaded.
			GenPuzzlesBonusListFragment bonusListFragment = (GenPuzzlesBonusListFragment) getSupportFragmentManager().findFragmentByTag("puzzlesListBonusFragment");
			if (bonusListFragment != null)
			{
				bonusListFragment.reloadMobileNews();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_puzzles_list);

		setCustomActionBar(R.layout.activity_puzzles_list_action_bar);

		// This reads the current volume id as it stands before the "selectedVolumeId" extra is
		// applied further down.
		if (GenVolumesManager.getSharedManager().getCurrentVolumeId().equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId()))
		{
			ImageView titleImage = getActionBar().getCustomView().findViewById(R.id.titleImage);
			titleImage.setImageResource(R.drawable.title_weeklybonus);
		}

		int newVolumesCount = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
		TextView badgeTextView = getActionBar().getCustomView().findViewById(R.id.backBadge);
		badgeTextView.setText(String.format("%d", newVolumesCount));
		// A count of 3 shows "3"; zero or less makes the badge INVISIBLE, so it keeps its layout
		// space instead of collapsing.
		badgeTextView.setVisibility(newVolumesCount <= 0 ? View.INVISIBLE : View.VISIBLE);

		Bundle arguments = getIntent().getExtras();
		// An empty Bundle is used when the intent has no extras, so the fragment arguments below
		// can still be filled in.
		if (arguments == null) {
			arguments = new Bundle();
		}

		String selectedVolumeId = arguments.getString("selectedVolumeId");
		if (selectedVolumeId != null) {
			GenVolumesManager.getSharedManager().setCurrentVolumeId(selectedVolumeId);
		}

		if (findViewById(R.id.fragment_main) != null) {
			// After a restore the fragment manager re-creates the earlier fragment itself; adding
			// another here would stack a duplicate.
			if (savedInstanceState != null) {
				return;
			}

			Fragment firstFragment;
			String tag;
			if (GenVolumesManager.getSharedManager().getCurrentVolumeId().equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
				firstFragment = (GenPuzzlesBonusListFragment) GenericApplication.createConcreteObject(GenPuzzlesBonusListFragment.class, null);
				tag = "puzzlesListBonusFragment";
			}
			else {
				firstFragment = (GenPuzzlesListFragment) GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null);
				tag = "puzzlesListFragment";
			}

			// The fragment gets the intent extras plus "needActionButtons" and the resolved
			// current volume id, so it has a volume id even when none was passed in.
			arguments.putBoolean("needActionButtons", true);
			arguments.putString("selectedVolumeId", GenVolumesManager.getSharedManager().getCurrentVolumeId());

			firstFragment.setArguments(arguments);

			getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, firstFragment, tag).commit();
		}
	}

	@Override
	protected void onStart() {
		// Registration happens before super.onStart and removal before super.onStop, so these
		// observers only run while the activity is started.
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
		GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);
		GenNotificationCenter.getSharedCenter().addObserver("systemConfigUpdated", null, onConfigUpdated);

		super.onStart();
	}

	@Override
	protected void onStop() {
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
		GenNotificationCenter.getSharedCenter().removeObserver(onConfigUpdated);

		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.default_menu, menu);

		// With no puzzle being played, the "now solving" item stays in the menu but is disabled
		// and untitled.
		if (GenVolumesManager.getSharedManager().getPlayingPuzzle() == null) {
			MenuItem item = menu.findItem(R.id.actionbutton_nowsolving);
			item.setEnabled(false);
			item.setTitle("");
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.actionbutton_nowsolving) {
			onNowSolving();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onHelpSelected() {
		// The activity class is obtained from GenericApplication rather than named directly; the
		// slide-down animation replaces the default transition.
		Class<?> helpActivityClass = GenericApplication.getConcreteClass(GenHelpActivity.class);
		Intent intent = new Intent(this, helpActivityClass);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
	}

	@Override
	public void onSettingsSelected() {
		Class<?> settingsActivityClass = GenericApplication.getConcreteClass(GenSettingsActivity.class);
		Intent intent = new Intent(this, settingsActivityClass);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
	}
	
	@Override
	public void onPuzzleSelected(String puzzleId) {
		// The chosen puzzle id goes into the shared volumes manager, since the intent itself
		// carries no puzzle id.
		GenVolumesManager.getSharedManager().setCurrentPuzzleId(puzzleId);

		Class<?> puzzleActivityClass = GenericApplication.getConcreteClass(GenPuzzleActivity.class);
		Intent intent = new Intent(this, puzzleActivityClass);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void onPuzzlesUpdateSelected(String volumeId) {
		// A visible wait dialog blocks a second request until a download notification for the
		// current volume hides it.
		if (isShowingWaitDialog()) {
			return;
		}

		// The bonus volume has its own download call that takes no volume id, and its own wait
		// message.
		if (volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
			showWaitDialog(R.string.GenActivityMessageUpdatingWeeklyBonus);
			GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(this);
		}
		else {
			showWaitDialog(R.string.GenActivityMessageDownloading);
			GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
		}
	}

}
