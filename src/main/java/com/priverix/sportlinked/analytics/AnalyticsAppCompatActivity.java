package com.priverix.sportlinked.analytics;

import android.support.v7.app.AppCompatActivity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Base of every activity of the app. Each activity is tracked as a screen while it is started.
 * onCreate is left alone, so subclasses may still request window features before
 * super.onCreate.
 */
public class AnalyticsAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
