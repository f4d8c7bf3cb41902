/*
 * Callbacks the player-pass dialog needs from its target fragment: team, member removal, UI
 * refresh.
 */
package com.priverix.sportlinked.team;

import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;

public interface PlayerPassDialogParent {
        void updateUI();
        Team getTeamForPlayerPass();
        void removeTeamMember(TeamMember member);
}
