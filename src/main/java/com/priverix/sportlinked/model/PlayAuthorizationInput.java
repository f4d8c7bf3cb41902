/*
 * Bundles a team member, a team and an optional match as the input for a play authorization.
 * fromServer starts the PlayAuthorization request with this object as input, and getCacheId names
 * the cached result.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.team.PlayAuthorizationAsync;

import java.io.Serializable;

public class PlayAuthorizationInput implements DataOwner, Serializable {

	private static final long serialVersionUID = 2094448738106101982L;
	private TeamMember teamMember;
	private ProgramItemMatch match;
	private Team team;

	public PlayAuthorizationInput(TeamMember teamMember, Team team, ProgramItemMatch match) {
		this.teamMember = teamMember;
		this.team = team;
		this.match = match;
	}

	@Override
	public void fromServer(Context context, Cache.CacheType cacheType,
			Async.WebserviceListener listener) {
		// Only the PlayAuthorization cache type starts a request; any other type returns without
		// calling the listener.
		switch (cacheType) {
		case PlayAuthorization:
			PlayAuthorizationAsync.getPlayAuthorization(context, this, listener);
			break;
		default:
			break;
		}
	}

	@Override
	public String getCacheId() {
		// For example, cache ids "m" and "t" with no match give "m-t"; with a match "x" the key is
		// "m-t-x".
		return teamMember.getCacheId() + "-" + team.getCacheId()
                + (match != null ? "-" + match.getCacheId() : "");
	}

	/**
	 * @return the team
	 */
	public Team getTeam() {
		return team;
	}

	/**
	 * @return the teamMember
	 */
	public TeamMember getTeamMember() {
		return teamMember;
	}

	public ProgramItemMatch getMatch() {
		return match;
	}
}
