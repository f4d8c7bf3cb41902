// Stand-in for the Google Analytics v3 SDK's EasyTracker, which is not served: sends nothing anywhere.
// Every hit (dry run or not) is kept in the public list hits, with the parameters given to set merged
// in, so the hits can be inspected. activityStart sends a screen hit named after the activity class.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance;

    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    // Parameters sent with every later hit.
    private final Map<String, String> params = new HashMap<String, String>();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<String, String>(params);
        merged.putAll(hit);
        hits.add(merged);
    }

    public void activityStart(Activity activity) {
        set("&cd", activity.getClass().getCanonicalName());
        send(MapBuilder.createAppView().build());
    }

    // Hits are not queued for dispatch, so there is nothing to flush when an activity stops.
    public void activityStop(Activity activity) {
    }
}
