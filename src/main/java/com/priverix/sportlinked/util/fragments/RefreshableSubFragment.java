/*
 * A child pane whose loading is started by a parent RefreshFragment or by another
 * RefreshableSubFragment. refresh marks it busy and runs refreshImpl at once when the activity and
 * root view exist. Otherwise it stores the request and replays it in onViewCreated or onResume.
 * doneRefreshing clears the flag and passes the call up to the parent, so the parent's spinner
 * stops once no child is busy. It also refreshes itself, forced, from initUI, and unforced on
 * local broadcasts listed by refreshFor.
 */
package com.priverix.sportlinked.util.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;

public abstract class RefreshableSubFragment extends AnalyticsTitleFragment {

    /**
     * Runs an unforced refresh on the UI thread, and ignores broadcasts that arrive while the
     * fragment is detached.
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
    private boolean refreshing = false;
    /**
     * Only one deferred request is kept, and a later deferred call overwrites
     * refreshPendingForced.
     */
    private boolean refreshPending = false;
    private boolean refreshPendingForced = false;

    public final void refresh(boolean forced) {
        FragmentActivity activity = getActivity();
        // Set even when the request is deferred, so a parent polling isRefreshing waits for it.
        refreshing = true;
        if (activity == null || getRoot() == null) {
            this.refreshPendingForced = forced;
            refreshPending = true;
        } else {
            refreshImpl(forced, activity);
        }
    }

    public abstract void refreshImpl(boolean forced, Activity activity);

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pending flag is cleared before replaying, so the later onResume check doesn't run
        // refreshImpl a second time.
        if (refreshPending) {
            refreshPending = false;
            refreshImpl(refreshPendingForced, getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshPending) {
            refreshPending = false;
            refreshImpl(refreshPendingForced, getActivity());
        }
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Subclasses must call this when refreshImpl's work ends. Otherwise isRefreshing stays true
     * and the parent never hides its spinner.
     */
    public void doneRefreshing() {
        refreshing = false;
        if (getParentFragment() instanceof RefreshableSubFragment) {
            ((RefreshableSubFragment) getParentFragment()).doneRefreshing();
        } else if (getParentFragment() instanceof RefreshFragment) {
            ((RefreshFragment) getParentFragment()).doneRefreshing();
        }
    }

    @Override
    public void initUI() {
        // Building the UI triggers a forced load. If the view isn't ready yet, refresh defers it.
        refresh(true);
    }

    public String[] refreshFor() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroy uses the same test to unregister, so refreshFor must give the same answer both
        // times.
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
}
