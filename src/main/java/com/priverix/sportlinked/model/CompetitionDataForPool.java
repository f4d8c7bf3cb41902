/*
 * Holds one pool's standings and match results, read from the Pool message of a Navajo response.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Navajo;

import java.io.Serializable;

public class CompetitionDataForPool implements Cacheable, Serializable {
    private Pool pool;
    private Ranking ranking;
    private MatchResults matchResults = new MatchResults();

    public CompetitionDataForPool() {
        super();
    }

    public Pool getPool() {
        return pool;
    }

    public Ranking getRanking() {
        return ranking;
    }

    public MatchResults getMatchResults() {
        return matchResults;
    }

    /**
     * @param n           The Navajo.
     * @param parameters  The Pool this data belongs to.
     * @param ctx        Context
     * @param saveToCache Not used here
     */
    @Override
    public void loadFromNavajo(Navajo n, DataOwner parameters, Context ctx, boolean saveToCache) {
        // The owner must be a Pool; it is stored first because the two reads below take their
        // union id from it.
        pool = (Pool) parameters;

        // matchResults is created with the object and loaded in place, while ranking is replaced
        // on each load.
        matchResults.loadFromMessage(pool.getUnionId(), n.getMessage("Pool/Match"));

        ranking = new Ranking(pool.getUnionId(), n.getMessage("Pool/PoolStanding/Team"));
    }
}
