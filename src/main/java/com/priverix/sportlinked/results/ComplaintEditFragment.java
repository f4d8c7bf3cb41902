/*
 * Lets the user type a complaint about one match and send it through ResultsAsync.sendComplaint.
 * setArguments parses the match from the argument bundle, so arguments must be set before
 * getUnionId or initUIAfterActionBar run. initUIAfterActionBar puts the union id in the action bar
 * title and wires the submit button. A progress dialog that cannot be cancelled stays up until one
 * of the three listener callbacks dismisses it, and a successful result pops this fragment off the
 * back stack.
 */
package com.priverix.sportlinked.results;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dwf.DWFStyleFragment;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

public class ComplaintEditFragment extends AnalyticsAppCompatFragment implements DWFStyleFragment, UnionAware,
		DetailFragment {
	/**
	 * Null until setArguments runs; every method that reads it depends on that having happened.
	 */
	private Match match;

	public ComplaintEditFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public int getTitle() {
		return R.string.complaints_title;
	}

	@Override
	public String getUnionId() {
		return match.getUnionId();
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		match = Match.fromBundle(args);
	}

	@Override
	public int getRootLayout() {
		return R.layout.fragment_complaint_edit;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Options menu support is switched on in the constructor only so that this method runs and
		// empties the menu, which removes items added elsewhere while this screen is shown.
		menu.clear();
	}

	@Override
	public void initUIAfterActionBar() {
		final FragmentActivity activity = getActivity();
		((AppCompatActivity) activity).getSupportActionBar().setTitle(
				activity.getString(R.string.complaints_title_formatted, match.getUnionId()));
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitComplaint(activity);
			}
		});
	}

	private void submitComplaint(final FragmentActivity activity) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		// The dialog cannot be cancelled, so the user cannot leave it while the request is
		// pending; each callback below must therefore dismiss it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(activity.getString(R.string.submitting));
		progressDialog.show();
		ResultsAsync.sendComplaint(activity, match, ((TextView) findViewById(R.id.complaint)).getText().toString(),
				new Async.WebserviceListener() {
					@Override
					public void onError(int errorMsg, Style style) {
						Util.showText(activity, errorMsg, style);
						progressDialog.dismiss();
					}

					@Override
					public void onConditionErrors(Message messageWithConditionErrors) {
						Report.conditionErrors(activity, messageWithConditionErrors);
						progressDialog.dismiss();
					}

					@Override
					public void onResult(Navajo result) {
						progressDialog.dismiss();
						Util.showText(activity, R.string.complaints_sent, Style.CONFIRM);
						// Returns to the previous screen once the complaint is accepted; the error
						// paths keep the form open so the same text can be sent again.
						activity.getSupportFragmentManager().popBackStack();
					}
				});
	}
}
