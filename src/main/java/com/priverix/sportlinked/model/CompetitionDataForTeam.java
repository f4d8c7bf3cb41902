package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.constants.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompetitionDataForTeam implements Cacheable, Serializable {
    private List<String> teamManagers;
    private List<Pool> pools;
    private MatchResults unboundMatches;

    public CompetitionDataForTeam() {
    }

    public MatchResults getUnboundMatches() {
        return unboundMatches;
    }

    /**
     * Matches by person id. Throws a NullPointerException before loadFromNavajo, because
     * teamManagers is null until then.
     */
    public boolean isTeamManager(Person p) {
        return teamManagers.contains(p.getPersonId());
    }

    public List<Pool> getPools() {
        return pools;
    }

    /**
     * @param n           The Navajo.
     * @param parameters  The Team this data belongs to.
     * @param ctx        Context
     * @param saveToCache Whether to also save each pool to cache separately
     */
    @Override
    public void loadFromNavajo(Navajo n, DataOwner parameters, Context ctx, boolean saveToCache) {
        // New lists on every load, so reloading replaces the data instead of appending.
        teamManagers = new ArrayList<String>();
        pools = new ArrayList<Pool>();

        Message team = n.getMessage("Team");
        Message unboundMatches = team.getMessage("UnboundMatches/Match");
        
        this.unboundMatches = new MatchResults();
        this.unboundMatches.loadFromMessage(((Team) parameters).getUnionId(), unboundMatches);

        for (Message tm : team.getMessage("TeamManager").getElements()) {
            teamManagers.add(tm.getProperty("PersonId").getValue());
        }

        // Pools elements of the pools that were added, in the same order as pools.
        List<Message> poolMessages = new ArrayList<Message>();
        for (Message pool : team.getMessage("Pools").getElements()) {
            Message pm = pool.getMessage("Pool/PoolStanding");
            int ordinalPosition = 0;
            // A missing or non-numeric OrdinalPosition falls back to 0, and the pool is still
            // added.
            try {
                ordinalPosition = Integer.parseInt(pm.getProperty("OrdinalPosition").getValue());
            } catch (Exception e) {
                if (Config.DTAP!=Config.Dtap.PRODUCTION) {
                    e.printStackTrace();
                }
            }

            // A pool with a bad PoolId or a missing property is skipped. The save loop pairs
            // pools.get(i) with poolMessages.get(i), which skips the same pools.
            try {
                this.pools.add(new Pool(((Team) parameters).getUnionId(), Integer.parseInt(pm.getProperty("PoolId").getValue()), pm.getProperty("PoolName").getValue(), pm.getProperty("ClassName").getValue(), ordinalPosition, pm.getProperty("CompetitionKind").getValue()));
                poolMessages.add(pool);
            } catch (Exception e) {
                if (Config.DTAP!=Config.Dtap.PRODUCTION) {
                    e.printStackTrace();
                }
            }
        }

        // Save pools
        if (saveToCache) {
            // Runs before sorting, so pools.get(i) still lines up with poolMessages.get(i).
            for (int i = 0; i < pools.size(); i++) {
                Message pm = poolMessages.get(i).getMessage("Pool");

                // Save pool
                Navajo pn = n.getNavajoFactory().createNavajo();
                // The saved copy keeps teams and matches. The removals below only shrink the
                // message inside n.
                pn.addMessage(pm.copy());
                Cache.save(Cache.CacheType.CompetitionDataForPool, pn, pools.get(i), ctx);

                // Remove teams from pool now that they are separately cached
                if (pm.getMessage("PoolStanding/Team") != null) {
                    pm.removeMessage(pm.getMessage("PoolStanding/Team"));
                }
                // Remove matches from pool now that they are separately cached
                if (pm.getMessage("Match") != null) {
                    pm.removeMessage(pm.getMessage("Match"));
                }
            }
        }

        // Sorted last, after caching, using Pool's natural order.
        Collections.sort(pools);
    }
}
