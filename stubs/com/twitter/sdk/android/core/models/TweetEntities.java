// Stand-in for the Twitter SDK's TweetEntities model, which is not served: the links, mentions, media
// and hashtags found in a tweet's text.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TweetEntities {

    @SerializedName("urls")
    public final List<UrlEntity> urls;

    @SerializedName("user_mentions")
    public final List<MentionEntity> userMentions;

    @SerializedName("media")
    public final List<MediaEntity> media;

    @SerializedName("hashtags")
    public final List<HashtagEntity> hashtags;

    public TweetEntities(List<UrlEntity> urls, List<MentionEntity> userMentions, List<MediaEntity> media,
            List<HashtagEntity> hashtags) {
        this.urls = urls;
        this.userMentions = userMentions;
        this.media = media;
        this.hashtags = hashtags;
    }
}
