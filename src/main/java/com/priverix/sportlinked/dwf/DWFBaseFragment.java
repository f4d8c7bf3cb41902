/*
 * Base for DWF screens. On resume, when DWFManager has no match form, it calls DWFManager.onResume
 * with the activity before the normal resume runs.
 */
package com.priverix.sportlinked.dwf;

import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;

public abstract class DWFBaseFragment extends AnalyticsAppCompatFragment implements DWFStyleFragment { 
	
	@Override
	public void onResume() {
		if (DWFManager.getMatchForm() == null) {
			DWFManager.onResume(getActivity());
		}
		super.onResume();
	}
	
}
