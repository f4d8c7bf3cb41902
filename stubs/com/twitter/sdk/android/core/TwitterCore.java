// Stand-in for the Twitter SDK's TwitterCore, which is not served: the "Twitter API" is the server
// stand-in at the address in system property "sportlinked.server". A guest login succeeds when that
// property is set and fails otherwise; like the real SDK, the callback runs on the main thread.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

public class TwitterCore {

    private static TwitterCore instance;

    private final TwitterApiClient apiClient = new TwitterApiClient();

    private TwitterCore() {
    }

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public void logInGuest(final Callback<AppSession> callback) {
        final boolean serverKnown = System.getProperty("sportlinked.server") != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (serverKnown) {
                    callback.success(new Result<AppSession>(new AppSession(), null));
                } else {
                    callback.failure(new TwitterException("No Twitter server: system property sportlinked.server is not set"));
                }
            }
        });
    }

    public TwitterApiClient getApiClient() {
        return apiClient;
    }
}
