package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.ImageAsync;

/**
 * Wraps the hash of a sentiment image so it can be loaded through the cache.
 *
 */
public class SentimentImageHash implements DataOwner {
	private String hash;

	public SentimentImageHash(String hash) {
		this.hash = hash;
	}

	@Override
	public String getCacheId() {
		// The hash itself is the cache key.
		return hash;
	}

	@Override
	public void fromServer(Context context, Cache.CacheType type, Async.WebserviceListener listener) {
		// With a null hash nothing is fetched and the listener is not called. Only SentimentImage
		// triggers a request.
		if (hash != null) {
			switch (type) {
			case SentimentImage:
				ImageAsync.getSentimentImage(context, this, listener);
				break;
			default:
				break;
			}
		}
	}

	public String getHash() { return hash; }
}
