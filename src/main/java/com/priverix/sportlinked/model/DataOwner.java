package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.sportlinked.asyncs.Async;

/**
 * Classes that are implementing this interface are giving data either from cache or by using a Web Service.
 *
 */
public interface DataOwner {
	/**
	 * Loads this owner's data for the given cache type and reports through asyncListener.
	 */
	void fromServer( final Context context, final Cache.CacheType type, Async.WebserviceListener asyncListener  );
	String getCacheId();
}
