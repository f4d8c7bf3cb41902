/*
 * A backend screen that opens a match by the id the user types in. Tapping search hides the soft
 * keyboard and clears DWFManager state. It then builds a ProgramItemMatch from the parsed id and
 * the user's union id, stores it with DWFManager.setMatch, and opens a DWFFragment whose arguments
 * are the match's bundle.
 */
package com.priverix.sportlinked.backend;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.dwf.DWFFragment;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.model.ProgramItemMatch;

public class SearchMatchFragment extends AnalyticsAppCompatFragment {
	@Override
	public int getTitle() {
		return R.string.backend_search;
	}

	@Override
	public int getRootLayout() {
		return R.layout.fragment_search_match;
	}

	@Override
	public void initUIAfterActionBar() {
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hide keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// The reset runs before the id is parsed, so a tap with an invalid id still clears
				// the earlier DWF state.
				DWFManager.reset();

				// jump to DWF
				Fragment fragment = new DWFFragment();
				Bundle args = new Bundle();
				ProgramItemMatch match;
				// Empty or non-numeric text, such as "12a", throws NumberFormatException and the
				// click ends without opening anything.
				try {
					match = new ProgramItemMatch(Integer.parseInt(((EditText) findViewById(R.id.matchid)).getText().toString()), getUser().getUnionId());
				} catch (NumberFormatException e) {
					return;
				}
				// The match goes into DWFManager and into the new fragment's arguments, so both
				// hold the same match before the fragment opens.
				DWFManager.setMatch(match);
				args.putAll(match.asBundle());
				fragment.setArguments(args);
				openFragment(fragment);
			}
		});
	}

}
