/*
 * A list of team member presences read from the PresenceList message of a Navajo document, then
 * sorted by TeamMemberPresence's own ordering.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class PresenceList extends ArrayList<TeamMemberPresence> implements
		Cacheable, Serializable {

	@Override
	public void loadFromNavajo(Navajo navajo, DataOwner owner,
			Context context, boolean fromCache) {
		Message presenceList = navajo.getMessage("PresenceList");
		for (Message message : presenceList.getElements()) {
			// The owner must be a TeamForMatch, whose team supplies the union id; entries are
			// appended, so loading twice duplicates them.
			this.add(new TeamMemberPresence(((TeamForMatch) owner).getTeam().getUnionId(), message));
		}
        try {
            Collections.sort(PresenceList.this);
        } catch (ArrayIndexOutOfBoundsException e) {
            // a failed sort leaves the list unsorted
        }
	}
	
}
