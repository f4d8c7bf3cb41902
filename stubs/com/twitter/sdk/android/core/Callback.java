// Stand-in for the Twitter SDK's Callback, which is not served: receives the result of an API call.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
