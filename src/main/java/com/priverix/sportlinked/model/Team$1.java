package com.priverix.sportlinked.model;

import java.util.Comparator;

class Team$1 implements Comparator {
    final Team team;

    Team$1(Team team) {
        this.team = team;
    }

    @Override
    public int compare(Object x0, Object x1) {
        // Throws ClassCastException if either argument is not a TeamMember.
        return compareMembers((TeamMember) x0, (TeamMember) x1);
    }

    public int compareMembers(TeamMember t1, TeamMember t2) {
        // Base players sort after all others. Within each group, members sort by ascending shirt
        // number.
        if (t1.isBasePlayer() != t2.isBasePlayer()) {
            return t1.isBasePlayer() ? 1 : -1;
        }
        return t1.getShirtNumber() - t2.getShirtNumber();
    }
}
