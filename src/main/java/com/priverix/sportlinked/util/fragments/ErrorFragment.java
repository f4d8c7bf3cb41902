/*
 * Shows a fixed message in place of content: the string resource passed in the "textId" argument,
 * or no_results by default, fills the no-results view, which is made visible while the loading
 * view is hidden.
 */
package com.priverix.sportlinked.util.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;

public class ErrorFragment extends AnalyticsFragment {
	
	private int textId = R.string.no_results;

	@Override
	public int getRootLayout() {
		return R.layout.fragment_error;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if(args!=null) {
			// When the key is missing, the current value is kept.
			textId = args.getInt("textId",textId);
		}
	}

	@Override
	public void initUI() {
		findViewById(R.id.no_results).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.no_results)).setText(textId);
		findViewById(R.id.loading).setVisibility(View.GONE);
	}


}
