/*
 * A vote-request notification that travels inside a Bundle as a serialized object and serves as a
 * data owner keyed by team and match.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.manofthematch.ManOfTheMatchAsync;

public class ManOfTheMatchRequestToVoteNotification extends ManOfTheMatchBaseNotification implements DataOwner {

	public ManOfTheMatchRequestToVoteNotification(Message message) {
		super(message);
	}

	public Bundle asBundle() {
		Bundle b = new Bundle();

		b.putSerializable("manOfTheMatchRequestToVoteNotification", this);

		return b;
	}

	public static ManOfTheMatchRequestToVoteNotification fromBundle(Bundle b) {
		return (ManOfTheMatchRequestToVoteNotification) b.getSerializable("manOfTheMatchRequestToVoteNotification");
	}

	@Override
	public String getCacheId() {
		// Example: team cache id T and match id 7 give T-7.
		return getTeam().getCacheId() + "-" + getMatchId();
	}

	@Override
	public void fromServer(Context activity, Cache.CacheType cacheType, Async.WebserviceListener listener) {
		// Only ManOfTheMatchList queries candidates; any other type does nothing and never calls
		// the listener.
		switch (cacheType) {
		case ManOfTheMatchList:
			ManOfTheMatchAsync.queryCandidates(activity, this, listener);
			break;
		default:
			break;
		}
	}

}
