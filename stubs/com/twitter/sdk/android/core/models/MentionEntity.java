// Stand-in for the Twitter SDK's MentionEntity model, which is not served: a mentioned user in the
// tweet's text.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class MentionEntity extends Entity {

    @SerializedName("screen_name")
    public final String screenName;

    public MentionEntity(String screenName, int start, int end) {
        super(start, end);
        this.screenName = screenName;
    }
}
