/*
 * Represents a notification that a match was finalized, built from a Message whose Attributes
 * sub-message describes the match and its pool. Handling it first clears the cached program,
 * competition data and statistics that depend on match results, and only then runs the base
 * notification handling. The pool is built from its union id and pool id alone.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;

import com.priverix.navajo.document.Message;

public class FinalizeMatchNotification extends Notification implements HasUnionId, PrimaryNotification {
	private Match match;
	private Pool pool;

	public FinalizeMatchNotification( final Message message ) {
		super( message );
		this.match = new Match( message.getProperty("UnionId").getValue(), message.getMessage("Attributes") );
		// PoolId must parse as an integer, or construction throws NumberFormatException.
		this.pool = new Pool(message.getProperty("UnionId").getValue(), Integer.parseInt(message.getProperty("Attributes/PoolId").getValue()), null, null, 0, null);
	}

	@Override
	public void handleNotification( final Activity activity ){
		Cache.deleteAll(Cache.CacheType.Program, activity);
		Cache.deleteAll(Cache.CacheType.CompetitionDataForPool, activity);
		Cache.deleteAll(Cache.CacheType.CompetitionDataForTeam, activity);
		Cache.deleteAll(Cache.CacheType.CompetitionDataForUser, activity);
		Cache.deleteAll(Cache.CacheType.TeamMatchEventStatistics, activity);
		Cache.deleteAll(Cache.CacheType.TeamInternalStatistics, activity);
		Cache.deleteAll(Cache.CacheType.TeamWinStatistics, activity);
		Cache.deleteAll(Cache.CacheType.ClubWinStatistics, activity);

		super.handleNotification( activity );
	}

	public Match getMatch() {
		return match;
	}

	@Override
	public String getUnionId() {
		return pool.getUnionId();
	}

	public Pool getPool() {
		return pool;
	}
	
	public boolean equals(Object o){
		// Two such notifications are equal when their matches share a cache id.
		return (o instanceof FinalizeMatchNotification) ? getMatch().getCacheId().equals(((FinalizeMatchNotification)o).getMatch().getCacheId()) : super.equals(o);
	}
}
