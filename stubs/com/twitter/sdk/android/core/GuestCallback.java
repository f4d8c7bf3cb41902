// Stand-in for the Twitter SDK's GuestCallback, which is not served: passes results and failures on to
// the wrapped callback. There is no guest token to expire, so nothing else is done.
package com.twitter.sdk.android.core;

public class GuestCallback<T> extends Callback<T> {

    private final Callback<T> callback;

    public GuestCallback(Callback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void success(Result<T> result) {
        callback.success(result);
    }

    @Override
    public void failure(TwitterException exception) {
        callback.failure(exception);
    }
}
