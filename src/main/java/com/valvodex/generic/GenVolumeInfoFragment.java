/*
 * Fills a volume detail layout on each resume. It picks the volume from the arguments, or else the
 * manager's current volume, sets its name, info, thumbnail, puzzle summary and price, and rebuilds
 * a row of buttons from the volume's flags. A button tap tells the host and then rebuilds the
 * view, so any flag the host changed during the call shows right away.
 */
package com.valvodex.generic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows one volume (the one named in the arguments, else the current volume) with a button for
 * each action its state allows. The host activity receives the chosen action.
 */
public class GenVolumeInfoFragment extends Fragment {

	public interface VolumeInfoFragmentListener {
		void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_volume_info, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded on every resume, so a state changed on another screen shows when coming back.
		reloadVolumeInfo();
	}

	private void reloadVolumeInfo() {
		// With no arguments or no id it falls back to the current volume; an unknown id gives null
		// and leaves the view as it was.
		String selectedVolumeId = getArguments() != null ? getArguments().getString("selectedVolumeId") : null;
		GenVolumesManager.Volume volume = selectedVolumeId != null
				? GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(selectedVolumeId)
				: GenVolumesManager.getSharedManager().getCurrentVolume();
		if (volume == null) {
			return;
		}

		View view = getView();
		((TextView) view.findViewById(R.id.volumeName)).setText(volume.getName());
		((TextView) view.findViewById(R.id.volumeInfo)).setText(volume.getInfo());
		((ImageView) view.findViewById(R.id.volumeLargeThumbnail)).setImageBitmap(volume.getLargeThumbnail());
		((TextView) view.findViewById(R.id.volumePuzzlesInfo)).setText(volume.getPuzzlesInfo());
		((TextView) view.findViewById(R.id.volumePrice)).setText(volume.getPrice());

		LinearLayout buttons = (LinearLayout) view.findViewById(R.id.volumeButtons);
		// Cleared first so repeated reloads do not stack buttons.
		buttons.removeAllViews();
		// Each button has its own check. A paid, unpurchased volume with no puzzles shows only
		// Purchase. A purchased one with no puzzles shows Download. A volume with puzzles shows
		// Open even when Purchase also shows.
		boolean available = volume.getIsFree() || volume.getIsPurchased();
		if (!volume.getIsMissing()) {
			addActionButton(buttons, volume.getVolumeId(), GenVolumeSelectAction.Open, R.string.GenButtonTitleOpen);
		}
		if (available && volume.getIsMissing()) {
			addActionButton(buttons, volume.getVolumeId(), GenVolumeSelectAction.Download, R.string.GenButtonTitleDownload);
		}
		if (!available) {
			addActionButton(buttons, volume.getVolumeId(), GenVolumeSelectAction.Purchase, R.string.GenButtonTitlePurchase);
		}
		if (volume.getIsPending()) {
			addActionButton(buttons, volume.getVolumeId(), GenVolumeSelectAction.Synchronize, R.string.GenButtonTitleSynchronize);
		}
		if (volume.getIsHidden()) {
			addActionButton(buttons, volume.getVolumeId(), GenVolumeSelectAction.Unhide, R.string.GenButtonTitleUnhide);
		}
	}

	private void addActionButton(LinearLayout buttons, String volumeId, GenVolumeSelectAction action, int titleId) {
		Button button = new Button(getActivity());
		button.setText(titleId);
		button.setOnClickListener(v -> {
			((VolumeInfoFragmentListener) getActivity()).onVolumeSelected(volumeId, action);
			reloadVolumeInfo();
		});
		buttons.addView(button);
	}
}
