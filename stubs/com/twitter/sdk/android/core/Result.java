// Stand-in for the Twitter SDK's Result, which is not served: the data of a successful call, and the
// raw body of the HTTP response it came from (null when there was none).
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;
    public final String response;

    public Result(T data, String response) {
        this.data = data;
        this.response = response;
    }
}
