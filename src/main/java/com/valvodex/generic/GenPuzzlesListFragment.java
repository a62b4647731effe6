/*
 * Builds a list screen for one volume's puzzles. onCreateView reads the volume id and the
 * action-button flag from the arguments, loads that volume's puzzle list from the shared volumes
 * manager, and binds it to a list whose rows show a thumbnail and a number with percent progress.
 * Taps on rows and buttons go to the host, which onAttach casts to the listener.
 */
package com.valvodex.generic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Lists the puzzles of the volume named in the arguments, with their thumbnails and progress, and
 * optionally the help, settings and update buttons. The host activity is the listener.
 */
public class GenPuzzlesListFragment extends Fragment {

	public interface PuzzlesListFragmentListener {
		void onHelpSelected();
		void onSettingsSelected();
		void onPuzzleSelected(String puzzleId);
		void onPuzzlesUpdateSelected(String volumeId);
	}

	private PuzzlesListFragmentListener listener;
	private String volumeId;
	/**
	 * Set by reloadPuzzleTable before the adapter is attached; the adapter reads it for every
	 * count and row.
	 */
	private List<GenVolumesManager.Puzzle> puzzles;

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return puzzles.size();
		}

		@Override
		public Object getItem(int position) {
			return puzzles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_puzzles_list_item, parent, false);
			GenVolumesManager.Puzzle puzzle = puzzles.get(position);
			GenericApplication application = (GenericApplication) GenericApplication.getAppContext();
			((ImageView) view.findViewById(R.id.puzzleThumbnail)).setImageBitmap(
					application.generatePuzzleThumbnails(puzzle.getPuzzleData(), puzzle.getSaveData())[0]);
			// Progress is a fraction: the third row at 0.456 gets the label "3    46%".
			float progress = application.calculatePuzzleProgress(puzzle.getPuzzleData(), puzzle.getSaveData());
			((TextView) view.findViewById(R.id.puzzleLabel)).setText(
					String.format("%d    %d%%", position + 1, Math.round(progress * 100)));
			return view;
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener, or this cast throws.
		listener = (PuzzlesListFragmentListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_puzzles_list, container, false);
		// The arguments must be set and must name a volume the family holds, because
		// reloadPuzzleTable looks it up and reads its puzzles.
		volumeId = getArguments().getString("selectedVolumeId");
		reloadPuzzleTable();

		ListView listView = (ListView) view.findViewById(R.id.puzzlesList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, itemView, position, id) -> listener.onPuzzleSelected(puzzles.get(position).getPuzzleId()));

		view.findViewById(R.id.actionButtons).setVisibility(getArguments().getBoolean("needActionButtons") ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.helpButton).setOnClickListener(v -> listener.onHelpSelected());
		view.findViewById(R.id.settingsButton).setOnClickListener(v -> listener.onSettingsSelected());
		view.findViewById(R.id.updateButton).setOnClickListener(v -> listener.onPuzzlesUpdateSelected(volumeId));
		return view;
	}

	public void reloadPuzzleTable() {
		// Takes the volume's own list rather than a copy, then tells the list to redraw.
		puzzles = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId).getPuzzles();
		adapter.notifyDataSetChanged();
	}
}
