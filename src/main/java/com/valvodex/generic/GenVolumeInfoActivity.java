/*
 * Shows details for one volume and carries out the action its fragment reports: open, download,
 * purchase, synchronize or unhide. onCreate can switch the current volume from the
 * "selectedVolumeId" extra, and if that volume is pending it asks the purchase manager to refresh
 * its store state. Download, purchase and synchronize requests show a wait dialog and return at
 * once. Observers active between onStart and onStop compare later notifications with the current
 * volume id to hide the dialog, show an error, or open GenPuzzlesListActivity for that volume.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class GenVolumeInfoActivity extends GenericActivity implements
		GenVolumeInfoFragment.VolumeInfoFragmentListener {

	// Product purchase notification
	private final GenNotificationCenter.Observer onVolumePurchaseSuccess = notification -> {
		String productId = (String) notification.getUserInfo().get("productId");
		if (productId.equals(GenVolumesManager.getSharedManager().getCurrentVolumeId())) {
			// parseBoolean returns true only for the string "true", ignoring case, so a missing or
			// other value counts as success; the failure observer below instead treats any value
			// as a cancellation.
			boolean success = !Boolean.parseBoolean((String)notification.getUserInfo().get("cancelled"));

			// A pending volume hides the wait dialog; otherwise the dialog
			// is shown or hidden according to the purchase result.
			if (GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId).getIsPending()) {
				hideWaitDialog();
			} else {
				// Showing the dialog after a successful purchase means a later download-success
				// notification for this volume, which acts only while the dialog is up, will open
				// the puzzle list.
				if (!isShowingWaitDialog() && success) {
					showWaitDialog(R.string.GenActivityMessagePleaseWait);
				} else if (isShowingWaitDialog() && !success) {
					hideWaitDialog();
				}
			}
		}
	};

	// Product download notification
	private final GenNotificationCenter.Observer onVolumeDownloadSuccess = notification -> {
		String productId = (String) notification.getUserInfo().get("productId");
		String currentVolumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
		// Both conditions must hold; the puzzle list is started before the dialog is hidden.
		if (isShowingWaitDialog() && productId.equals(currentVolumeId)) {
			showVolumePuzzles(productId);
			hideWaitDialog();
		}
	};

	private final GenNotificationCenter.Observer onVolumeDownloadFailure = notification -> {
		String productId = (String) notification.getUserInfo().get("productId");
		String currentVolumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
		if (isShowingWaitDialog() && productId.equals(currentVolumeId)) {
			// Cancellation is detected by the key's presence alone; only other failures get the
			// error alert.
			boolean cancelled = notification.getUserInfo().get("cancelled") != null;
			if (!cancelled) {
				AlertDialog.Builder builder = new AlertDialog.Builder(GenVolumeInfoActivity.this);
				builder.setTitle(R.string.GenErrorAlertTitle)
						.setMessage((String) notification.getUserInfo().get("error"))
						.setCancelable(false)
						.setPositiveButton(R.string.GenButtonTitleOk, null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
			hideWaitDialog();
		}
	};

	// Volumes changed notification
	private final GenNotificationCenter.Observer onVolumesUpdated = notification -> invalidateOptionsMenu();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_volume_info);

		setCustomActionBar(R.layout.activity_volume_info_action_bar);

		int newVolumesCount = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
		TextView badgeTextView = getActionBar().getCustomView().findViewById(R.id.backBadge);
		badgeTextView.setText(String.format("%d", newVolumesCount));
		// A count of zero or less hides the badge while keeping its space.
		badgeTextView.setVisibility(newVolumesCount <= 0 ? View.INVISIBLE : View.VISIBLE);

		Bundle arguments = getIntent().getExtras();
		// Unlike the list screen, missing extras leave the current volume unchanged, and the
		// fragment below receives the raw extras, which may be null.
		String selectedVolumeId = arguments != null ? arguments.getString("selectedVolumeId") : null;
		if (selectedVolumeId != null) {
			GenVolumesManager.getSharedManager().setCurrentVolumeId(selectedVolumeId);
		}
		
		// Request synchronizing volume state of store if pending
		GenVolumesManager.Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
		// The null check covers a current volume id that resolves to no volume.
		if (currentVolume != null && currentVolume.getIsPending()) {
			GenInAppPurchaseManager.getSharedManager().updateProductState(currentVolume.getVolumeId());
		}

		if (findViewById(R.id.fragment_main) != null) {

			// On restore the fragment manager brings back the earlier fragment, so adding one
			// again would duplicate it.
			if (savedInstanceState != null) {
				return;
			}

			GenVolumeInfoFragment firstFragment = new GenVolumeInfoFragment();

			firstFragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(R.id.fragment_main,
					firstFragment, "volumeInfoFragment").commit();
		}
	}

	@Override
	protected void onStart() {
		GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onVolumePurchaseSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
		GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);

		super.onStart();
	}

	@Override
	protected void onStop() {
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumePurchaseSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
		
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.default_menu, menu);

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

	// VolumeInfoFragment listener methods
	
	@Override
	public void onVolumeSelected(String volumeId, GenVolumeSelectAction volumeAction) {
		// Any action without a case here does nothing.
		switch (volumeAction) {
		case Open:
			showVolumePuzzles(volumeId);
			break;
		case Download:
			downloadVolume(volumeId);
			break;
		case Purchase:
			purchaseVolume(volumeId);
			break;
		case Synchronize:
			synchronizeVolume(volumeId);
			break;
		case Unhide:
			unhideVolume(volumeId);
			break;
		}
	}

	// Volume action handlers

	private void showVolumePuzzles(String volumeId) {
		// GenPuzzlesListActivity applies "selectedVolumeId" as the current volume and picks its
		// fragment from it.
		Intent puzzlesIntent = new Intent(this, GenPuzzlesListActivity.class);
		puzzlesIntent.putExtra("selectedVolumeId", volumeId);
		startActivity(puzzlesIntent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	private void downloadVolume(String volumeId) {
		// While a wait dialog is up, further requests are dropped.
		if (isShowingWaitDialog()) {
			return;
		}

		showWaitDialog(R.string.GenActivityMessageDownloading);
		GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
	}

	private void synchronizeVolume(String volumeId) {
		if (isShowingWaitDialog()) {
			return;
		}

		showWaitDialog(R.string.GenActivityMessagePleaseWait);
		// Unlike download and purchase, synchronizeProduct is given no activity, and the dialog
		// closes only through a purchase or download notification.
		GenInAppPurchaseManager.getSharedManager().synchronizeProduct(volumeId);
	}

	private void unhideVolume(String volumeId) {
		// Unhiding runs directly, without a wait dialog or the guard the other actions use.
		GenVolumesManager.getSharedManager().getFamily().unhideVolume(volumeId);
	}

	private void purchaseVolume(String volumeId) {
		if (isShowingWaitDialog()) {
			return;
		}

		showWaitDialog(R.string.GenActivityMessagePleaseWait);
		GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, this);
	}
}
