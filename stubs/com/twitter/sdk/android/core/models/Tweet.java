// Stand-in for the Twitter SDK's Tweet model, which is not served: the fields the app reads, under the
// Twitter API's JSON names so Gson reads and writes them.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {

    // Twitter's form, e.g. "Wed Aug 27 13:08:45 +0000 2008".
    @SerializedName("created_at")
    public final String createdAt;

    @SerializedName("entities")
    public final TweetEntities entities;

    @SerializedName("id")
    public final long id;

    @SerializedName("text")
    public final String text;

    @SerializedName("user")
    public final User user;

    public Tweet(String createdAt, TweetEntities entities, long id, String text, User user) {
        this.createdAt = createdAt;
        this.entities = entities;
        this.id = id;
        this.text = text;
        this.user = user;
    }

    public long getId() {
        return id;
    }
}
