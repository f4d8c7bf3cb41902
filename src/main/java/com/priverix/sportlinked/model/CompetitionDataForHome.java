/*
 * Gathers the home-screen competition summary: the next match, the previous match, a standings
 * snippet and the pool the standing comes from. loadFromNavajo reads each part in its own try
 * block, so a part that is absent or fails to parse is left null without stopping the others.
 * Unlike the Cacheable classes, it takes the union id directly.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.constants.Config;

import java.io.Serializable;

public class CompetitionDataForHome implements HomeItem, Serializable {
    private ProgramItemMatch next;
    private Match previous;
    private Ranking rankingSnippet;
    private Pool rankingPool;
    
    /**
     * Every field starts null until loadFromNavajo runs.
     */
    public CompetitionDataForHome() {
        super();
    }
    
    public ProgramItemMatch getNext() {
        return next;
    }
    
    public Match getPrevious() {
        return previous;
    }

    public Ranking getRankingSnippet() {
        return rankingSnippet;
    }

    public Pool getRankingPool() {
        return rankingPool;
    }

    /**
     * Load data from Navajo. Parts that cannot be read are left null.
     *
     * @param n       The Navajo to read from
     * @param unionId The union the data belongs to
     * @param ctx     Context
     */
    public void loadFromNavajo(Navajo n, String unionId, Context ctx) {
        try {
            next = new ProgramItemMatch(unionId, n.getMessage("NextMatch"));
        } catch (Exception e) {
            // Stack traces are printed in every stage except PRODUCTION; the failure itself is
            // swallowed in all of them.
            if (Config.DTAP!=Config.Dtap.PRODUCTION) {
            e.printStackTrace();
            }
            next = null;
        }

        try {
            // The previous match is a plain Match, while the next one is a ProgramItemMatch built
            // from NextMatch.
            previous = new Match(unionId, n.getMessage("PreviousMatch"));
        } catch (Exception e) {
            if (Config.DTAP!=Config.Dtap.PRODUCTION) {
            e.printStackTrace();
            }
            previous = null;
        }

        try {
            rankingSnippet = new Ranking(unionId, n.getMessage("StandingSnippet"));
        } catch (Exception e) {
            if (Config.DTAP!=Config.Dtap.PRODUCTION) {
            e.printStackTrace();
            }
            rankingSnippet = null;
        }

        try {
            // PoolId and OrdinalPosition must both parse as integers; a missing property or a bad
            // number leaves the pool null.
            rankingPool = new Pool(unionId,
                    Integer.parseInt(n.getProperty("PoolStanding/PoolId").getValue()),
                    n.getProperty("PoolStanding/PoolName").getValue(),
                    n.getProperty("PoolStanding/ClassName").getValue(),
                    Integer.parseInt(n.getProperty("PoolStanding/OrdinalPosition").getValue()),
                    n.getProperty("PoolStanding/CompetitionKind").getValue()
            );
        } catch (Exception e) {
            if (Config.DTAP!=Config.Dtap.PRODUCTION) {
            e.printStackTrace();
            }
            rankingPool = null;
        }

    }

    @Override
    public long getTimestamp() {
        // Don't really have one here
        return 0;
    }
}
