package com.priverix.sportlinked.analytics;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.User;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Base of the app's fragments. The root view is inflated from getRootLayout once per fragment
 * instance and kept, so a fragment coming back from the back stack shows the views it had.
 * initUI runs each time the view is created, so it must be safe to run again on the same views.
 */
public abstract class AnalyticsFragment extends Fragment {

    private View root;

    /**
     * The application context outlives the fragment, so callbacks that arrive after a detach can
     * still read the user.
     */
    private Context context;

    public abstract int getRootLayout();

    public abstract void initUI();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context.getApplicationContext();
    }

    /**
     * The root is assigned before initUI runs, so initUI and anything it starts can use getRoot
     * and findViewById.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root == null) {
            root = inflater.inflate(getRootLayout(), container, false);
        }
        initUI();
        return root;
    }

    /**
     * Each resumed fragment is sent as a GA v3 screen view named after its class.
     */
    @Override
    public void onResume() {
        super.onResume();
        EasyTracker tracker = EasyTracker.getInstance(getActivity());
        // "&cd" is the screen name parameter; later hits carry it too.
        tracker.set("&cd", getClass().getSimpleName());
        tracker.send(MapBuilder.createAppView().build());
    }

    /**
     * The inflated root itself, or null before the view was first created.
     */
    public View getRoot() {
        return root;
    }

    public View findViewById(int id) {
        return getRoot().findViewById(id);
    }

    public User getUser() {
        return User.getUser(getActivity() != null ? getActivity() : context);
    }

    /**
     * Opened by the activity, not by a child fragment manager, so pages inside a ViewPager open
     * full screens too. The host must be a NavigationActivity.
     */
    public void openFragment(Fragment fragment) {
        ((NavigationActivity) getActivity()).openFragment(fragment);
    }
}
