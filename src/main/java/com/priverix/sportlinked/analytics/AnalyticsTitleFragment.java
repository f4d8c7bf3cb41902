package com.priverix.sportlinked.analytics;

/**
 * A fragment with a title, for example the tab label of a page in a ViewPager.
 */
public abstract class AnalyticsTitleFragment extends AnalyticsFragment {

    /**
     * String resource id of the title, or -1 for none.
     */
    public abstract int getTitle();
}
