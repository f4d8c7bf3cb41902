/*
 * Base for the steps nested inside DWFMatchEventCreateFragment. It hands event, match and
 * next-step requests to that parent, and each step redraws itself through updateUI.
 */
package com.priverix.sportlinked.dwf;

import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.model.ProgramItem;

public abstract class AbstractDWFMatchEventCreateChildFragment extends AnalyticsTitleFragment {

	protected DWFMatchEvent getDWFMatchEvent() {
		// Returns null when there is no parent. next and getMatch cast the parent without this
		// check, so they need a parent of that type.
		return ((DWFMatchEventCreateFragment)getParentFragment()) == null ? null
				: ((DWFMatchEventCreateFragment)getParentFragment()).getDWFMatchEvent();
	}

	protected void next() {
		((DWFMatchEventCreateFragment)getParentFragment()).next();
	}

	public abstract void updateUI();

	protected ProgramItem getMatch() {
		return ((DWFMatchEventCreateFragment)getParentFragment()).getMatch();
	}
}
