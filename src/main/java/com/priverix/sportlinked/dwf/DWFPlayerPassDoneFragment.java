/*
 * Shows the pager_item_playerpass_done layout unchanged; initUI is empty, so nothing else is set
 * up.
 */
package com.priverix.sportlinked.dwf;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;

public class DWFPlayerPassDoneFragment extends AnalyticsFragment {
    @Override
    public int getRootLayout() {
        return R.layout.pager_item_playerpass_done;
    }

    @Override
    public void initUI() {
    }
}
