/*
 * Caches the follow string from a response's Twitter message; getFollowString returns null until
 * loadFromNavajo has run.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Navajo;

import java.io.Serializable;

public class NewsFeeds implements Cacheable, Serializable {

	private String followString;

	@Override
	public void loadFromNavajo(Navajo navajo, DataOwner owner, Context context, boolean loadInList) {
		followString = navajo.getMessage("Twitter").getProperty("FollowString").getValue();
	}

	public String getFollowString() {
		return followString;
	}

}
