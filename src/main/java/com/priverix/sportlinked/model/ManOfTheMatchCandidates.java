/*
 * Builds team members from each element of the Persons message, tagged with the owner's union id
 * and the element index; the owner must implement HasUnionId, and failed entries are skipped.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.util.ArrayList;

public class ManOfTheMatchCandidates extends ArrayList<TeamMember> implements Cacheable {

	@Override
	public void loadFromNavajo(Navajo navajo, DataOwner owner, Context activity, boolean responseFromCache) {
		Message messageDWFPersons = navajo.getMessage("Persons");
		for (Message personDWF : messageDWFPersons.getElements()) {
			try {
				add(new TeamMemberDWF(((HasUnionId) owner).getUnionId(), personDWF, personDWF.getIndex()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
