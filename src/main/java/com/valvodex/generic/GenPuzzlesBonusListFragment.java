package com.valvodex.generic;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The weekly bonus list: the regular puzzles list of the bonus volume plus the server's news.
 */
public class GenPuzzlesBonusListFragment extends GenPuzzlesListFragment {

	public interface BonusPuzzlesListFragmentListener extends GenPuzzlesListFragment.PuzzlesListFragmentListener {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The news is shown only on the bonus list.
		view.findViewById(R.id.newsLabel).setVisibility(View.VISIBLE);
		reloadMobileNews();
	}

	/**
	 * getView() is null before onViewCreated and after the view is destroyed, so call this only
	 * while the view exists.
	 */
	public void reloadMobileNews() {
		((TextView) getView().findViewById(R.id.newsLabel)).setText(GenServerInfoManager.getSharedManager().getNews());
	}
}
