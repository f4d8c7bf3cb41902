package com.priverix.sportlinked.analytics;

import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.dwf.DWFStyleFragment;
import com.priverix.sportlinked.util.Shareable;
import com.priverix.sportlinked.util.Util;

/**
 * A full screen in the action bar activity: it sets the action bar title before its own UI is
 * built. Shareable screens get a share action.
 */
public abstract class AnalyticsAppCompatFragment extends AnalyticsTitleFragment {

    /**
     * The contextual action mode a subclass started, if any.
     */
    protected ActionMode actionMode;

    public AnalyticsAppCompatFragment() {
        if (this instanceof Shareable) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * A title that is only known at run time. When not null it is shown instead of getTitle.
     */
    public String getDynamicTitle() {
        return null;
    }

    public abstract void initUIAfterActionBar();

    /**
     * A title of -1 leaves the action bar title to the host, e.g. the page counter of
     * FullScreenMedia, and so does a page inside another fragment, such as a tab of match events:
     * the screen that holds it sets the title. DWF screens switch the host to the DWF theme.
     */
    @Override
    public final void initUI() {
        if (getTitle() != -1 && getParentFragment() == null) {
            String dynamicTitle = getDynamicTitle();
            if (dynamicTitle != null) {
                Util.setActionBarTitle(getActivity(), R.string.place_holder, this instanceof DWFStyleFragment, dynamicTitle);
            } else {
                Util.setActionBarTitle(getActivity(), getTitle(), this instanceof DWFStyleFragment);
            }
        }
        initUIAfterActionBar();
    }

    /**
     * Puts the fragment in place of this screen in the main column. This screen keeps its back
     * stack entry, so popping by its name still reaches it. The host must be a
     * NavigationActivity.
     */
    public void replaceFragment(Fragment fragment) {
        ((NavigationActivity) getActivity()).replaceFragment(fragment);
    }

    /**
     * The union of the signed-in user; a user without one, such as a guest, gets the app's
     * default union.
     */
    public String getDefaultUnionId() {
        if (getUser() != null && getUser().getUnionId() != null) {
            return getUser().getUnionId();
        }
        return Util.getDefaultUnionId();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (this instanceof Shareable) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.share);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * The shared image is named after the screen's title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share && this instanceof Shareable) {
            Util.share(getActivity(), ((Shareable) this).getShareView(), getString(getTitle()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
