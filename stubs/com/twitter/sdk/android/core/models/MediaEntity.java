// Stand-in for the Twitter SDK's MediaEntity model, which is not served: an image in the tweet, with
// its URL and the size of its large version.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class MediaEntity extends UrlEntity {

    @SerializedName("media_url")
    public final String mediaUrl;

    @SerializedName("sizes")
    public final Sizes sizes;

    public MediaEntity(String expandedUrl, int start, int end, String mediaUrl, Sizes sizes) {
        super(expandedUrl, start, end);
        this.mediaUrl = mediaUrl;
        this.sizes = sizes;
    }

    public static class Sizes {

        @SerializedName("large")
        public final Size large;

        public Sizes(Size large) {
            this.large = large;
        }
    }

    public static class Size {

        @SerializedName("w")
        public final int w;

        @SerializedName("h")
        public final int h;

        public Size(int w, int h) {
            this.w = w;
            this.h = h;
        }
    }
}
