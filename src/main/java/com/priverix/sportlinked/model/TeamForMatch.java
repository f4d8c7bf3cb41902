/*
 * Pairs a team with a match so that presence and car lists can be cached per team and match. The
 * cache id joins both ids, and fromServer starts the matching request for CarList or PresenceList.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.program.PresenceAsync;

public class TeamForMatch implements DataOwner {

	private Team team;
	private ProgramItemMatch match;

	public TeamForMatch(Team team, ProgramItemMatch match) {
		this.team = team;
		this.match = match;
	}

	public ProgramItemMatch getMatch() {
		return match;
	}

	public Team getTeam() {
		return team;
	}

	@Override
	public String getCacheId() {
		return team.getCacheId() + "-" + match.getCacheId();
	}

	@Override
	public void fromServer(Context context, Cache.CacheType type, Async.WebserviceListener listener) {
		switch (type) {
        case CarList:
			PresenceAsync.getCarList(context, this, listener);
			break;
		case PresenceList:
			PresenceAsync.getPresenceList(context, this, listener);
			break;
		// Other cache types start no request.
		default:
			break;
		}
	}
}
