/*
 * Base for the time step when creating a match event. addEvent checks the event held by the parent
 * create fragment in a fixed order: event time, charge code, then player. Each failed check shows
 * an alert and stops. When all checks pass and a team is set, the event is added to DWFManager's
 * list and the keyboard is hidden. In dual-column layout the events screen in content_frame is
 * refreshed, and then the activity navigates back.
 */
package com.priverix.sportlinked.dwf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.util.Util;

import de.keyboardsurfer.android.widget.crouton.Style;

public abstract class DWFBaseMatchEventCreateSelectTimeFragment extends AbstractDWFMatchEventCreateChildFragment {

	@Override
	public int getTitle() {
		return R.string.time_allcaps;
	}

	protected void addEvent() {
		// A negative offset counts as no time. The time is required only when DWFManager demands
		// it, and never for events where Util.isKNBSB is true.
		if (DWFManager.mandatoryEventTime() && (getDWFMatchEvent().getOffsetTime() < 0 && !Util.isKNBSB(getDWFMatchEvent()))) {
			Util.showText(getActivity(), R.string.mandatory_event_time, Style.ALERT);
		} else {
			if (((DWFMatchEventCreateFragment)getParentFragment()).chargeCodeMissing()) {
				Util.showText(getActivity(), R.string.please_select_charge_code, Style.ALERT);
			} else if (getDWFMatchEvent().getMember() == null) {
				Util.showText(getActivity(), R.string.please_select_player, Style.ALERT);
			} else if (getDWFMatchEvent().getTeam() != null) {
				// Reached only when a team is set. With no team, the method adds nothing and shows
				// no message.
				DWFManager.getMatchEvents(false).add(getDWFMatchEvent());
				DWFManager.getMatchEvents(true);
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getRoot().getWindowToken(), 0);
				// In dual-column layout the events list shares the screen, so it is refreshed
				// right away.
				if (((NavigationActivity)getActivity()).isDualColumn()) {
					try {
						((DWFMatchEventFragment)getParentFragment().getFragmentManager().findFragmentById(
								R.id.content_frame)).updateUI();
					} catch (Exception e) {
						// A failed refresh is ignored. Its stack trace is printed only in
						// non-production builds.
						if (Config.DTAP != Config.Dtap.PRODUCTION) {
							e.printStackTrace();
						}
					}
				}
				((NavigationActivity)getActivity()).forceOnBackPressed();
			}
		}
	}
}
