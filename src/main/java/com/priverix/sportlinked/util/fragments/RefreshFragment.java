/*
 * Hosts a swipe-to-refresh layout and runs one refresh at a time across itself and its
 * RefreshableSubFragment children. refresh sets the volatile refreshing flag, shows the spinner,
 * starts every child that isn't already refreshing, then calls refreshImpl. doneRefreshing, called
 * by the subclass or by a child, hides the spinner only once no child reports isRefreshing. A
 * refresh is started on every resume (forced), on a swipe, and on each local broadcast whose
 * action is listed by refreshFor.
 */
package com.priverix.sportlinked.util.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.dwf.DWFStyleFragment;

import java.util.List;

public abstract class RefreshFragment extends AnalyticsAppCompatFragment {

    private volatile boolean refreshing = false;

    public RefreshFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public final void initUIAfterActionBar() {
        ((SwipeRefreshLayout) findViewById(R.id.swipeContainer)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh started by swiping is never forced.
                refresh(false);
            }
        });
        ((SwipeRefreshLayout) findViewById(R.id.swipeContainer)).setColorSchemeResources(this instanceof DWFStyleFragment ? R.color.primary_dwf : R.color.primary);
        initUIAfterRefresh();
    }

    public abstract void initUIAfterRefresh();


    @Override
    public final void onResume() {
        // onResume is final, so subclasses hook in through onResumeImpl, which runs after the
        // forced refresh has been started.
        refresh(true);
        onResumeImpl();
        super.onResume();
    }

    public void onResumeImpl() {

    }

    @Override
    public final void onPause() {
        // clear the refresh flag
        if (refreshing) {
            // Without this reset, refresh would return early on the next resume and no data would
            // be reloaded.
            SwipeRefreshLayout layout = ((SwipeRefreshLayout) findViewById(R.id.swipeContainer));
            layout.setRefreshing(false);
            layout.destroyDrawingCache();
            layout.clearAnimation();
            refreshing = false;
        }
        super.onPause();
    }


    public void doneRefreshing() {
        // Calls made while no refresh is running are ignored.
        if (!refreshing) {
            return;
        }
        List<Fragment> subFragments = getSubFragments();
        if (subFragments != null) {

            // If any child is still refreshing, the spinner stays. That child's own doneRefreshing
            // calls back here when it finishes.
            for (Fragment fragment : subFragments) {
                if (fragment instanceof RefreshableSubFragment) {
                    if (((RefreshableSubFragment) fragment).isRefreshing()) {
                        return;
                    }
                }
            }
        }
        // The flag is cleared before the activity check, so a detached fragment can still accept
        // its next refresh.
        refreshing = false;
        final Activity activity = getActivity();
        if (activity == null)
            return;
        // Posting to the layout queues setRefreshing(false) behind the setRefreshing(true) that
        // refresh posted earlier.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((SwipeRefreshLayout) findViewById(R.id.swipeContainer)).post(new Runnable() {
                    @Override
                    public void run() {
                        ((SwipeRefreshLayout) findViewById(R.id.swipeContainer)).setRefreshing(false);
                    }
                });
            }
        });

    }

    protected synchronized void refresh(boolean forced) {
        // Because the method is synchronized and checks this flag, a call made while a refresh is
        // running is dropped, including its forced value.
        if (refreshing) {
            return;
        }
        refreshing = true;
        ((SwipeRefreshLayout) findViewById(R.id.swipeContainer)).post(new Runnable() {
            @Override
            public void run() {
                ((SwipeRefreshLayout) findViewById(R.id.swipeContainer)).setRefreshing(true);
            }
        });
        List<Fragment> subFragments = getSubFragments();
        if (subFragments != null) {

            for (Fragment fragment : subFragments) {
                if (fragment instanceof RefreshableSubFragment) {
                    // Children that are already busy, for example with a deferred request, are not
                    // started a second time.
                    if (!((RefreshableSubFragment) fragment).isRefreshing()) {
                        ((RefreshableSubFragment) fragment).refresh(forced);
                    }
                }
            }
        }
        refreshImpl(forced, getActivity());
    }

    public abstract void refreshImpl(boolean forced, Activity activity);


    /**
     * Returning null means there are no children, so doneRefreshing can hide the spinner at once.
     */
    public List<Fragment> getSubFragments() {
        return null;
    }

    /**
     * Local broadcast actions that trigger an unforced refresh. Returning null or an empty array
     * registers no receiver.
     */
    public String[] refreshFor() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroy unregisters only under the same test, so refreshFor must return the same
        // result both times.
        if (refreshFor() != null && refreshFor().length != 0) {
            IntentFilter intentFilter = new IntentFilter();
            for (String action : refreshFor()) {
                intentFilter.addAction(action);
            }
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (refreshFor() != null && refreshFor().length != 0) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }


    /**
     * Ignores broadcasts that arrive while the fragment is detached from its activity.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh(false);
                }
            });
        }
    };
}
