/*
 * Wraps a tweet as a hideable home item that can be serialized. The tweet is stored as JSON text
 * and the live Tweet field is transient, so after deserialization deserialize must be called with
 * a Gson before getTweet or getTimestamp.
 */
package com.priverix.sportlinked.model;

import com.priverix.sportlinked.util.DateUtil;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.Serializable;

public class TweetContainer implements HideableHomeItem, Serializable {
	
	// serialized JSON form of the tweet
	private String json;
	private boolean hidden;
	
	// not serialized; restored from the JSON via deserialize()
	private transient Tweet tweet;
	
	public TweetContainer(Tweet tweet, Gson gson) {
		this.tweet = tweet;
		// With a null Gson, json stays null, so the tweet cannot be restored once the object has
		// been serialized.
		if (gson != null) {
			json = gson.toJson(tweet);
		}
	}
	
	public void deserialize(Gson gson) {
		tweet = gson.fromJson(json, Tweet.class);
	}

	public Tweet getTweet() {
		return tweet;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void hide() {
		this.hidden = true;
	}

	@Override
	public long getTimestamp() {
		return toTimestamp(getTweet().createdAt);
	}
	
	public static long toTimestamp(String twitterTimestamp) {
		// Null text maps to 0; otherwise the text is parsed with the pattern of Twitter's
		// createdAt field.
		return twitterTimestamp == null ? 0 : DateUtil.toUnixTimestampCustom(twitterTimestamp, "EEE MMM d HH:mm:ss z yyyy");
	}

}
