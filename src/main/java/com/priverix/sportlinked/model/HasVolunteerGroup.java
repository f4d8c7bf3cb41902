/*
 * Loads an item's volunteer group asynchronously and delivers it to a listener, exposing the union
 * and cache ids it uses.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;

import com.priverix.sportlinked.asyncs.Async;

public interface HasVolunteerGroup {
	void getOrLoadVolunteerParticipants(Activity activity, boolean instant, String unionId, Async.CacheListener<VolunteerGroup> listener);

	public String getUnionId();
	public String getCacheId();
}
