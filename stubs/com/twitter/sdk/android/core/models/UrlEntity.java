// Stand-in for the Twitter SDK's UrlEntity model, which is not served: a link in the tweet's text.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class UrlEntity extends Entity {

    @SerializedName("expanded_url")
    public final String expandedUrl;

    public UrlEntity(String expandedUrl, int start, int end) {
        super(start, end);
        this.expandedUrl = expandedUrl;
    }
}
