// Stand-in for the Twitter SDK's HashtagEntity model, which is not served: a hashtag in the tweet's
// text (without the "#").
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class HashtagEntity extends Entity {

    @SerializedName("text")
    public final String text;

    public HashtagEntity(String text, int start, int end) {
        super(start, end);
        this.text = text;
    }
}
