/*
 * Builds one flat list of officials from the Officials message, tagging each with the owner's
 * union id. The list holds ordered officials first, then official officials, then other officials,
 * using subclasses for the last two kinds. nonEmpty returns a filtered copy.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.util.ArrayList;

public class OfficialGroup extends ArrayList<Official> implements Cacheable {

	private static final long serialVersionUID = -2531863961580676603L;

	@Override
	public void loadFromNavajo(Navajo n, DataOwner owner, Context context, boolean cached) {

		Message officials = n.getMessage("Officials");

		//Always get the ordered officials
		for (Message official : officials.getMessage("OrderedOfficials").getElements()) {
			// The owner must implement HasUnionId, or the cast throws a ClassCastException.
			add(new Official(((HasUnionId)owner).getUnionId(), official));
		}

		//Possibly get the official (official) officials
		if(officials.getMessage("OfficialOfficials") != null){
			for (Message officialOfficial : officials.getMessage("OfficialOfficials").getElements()){
				add(new OfficialOfficial(((HasUnionId)owner).getUnionId(), officialOfficial));
			}
		}

		//Possibly get other officials
		if(officials.getMessage("OtherOfficials") != null){
			for (Message otherOfficial : officials.getMessage("OtherOfficials").getElements()){
				add(new OtherOfficial(((HasUnionId)owner).getUnionId(), otherOfficial));
			}
		}

	}
	
	/**
	 * Keeps only entries with a personId and builds a new group, so the original list is left
	 * unchanged.
	 */
	public OfficialGroup nonEmpty() {
		OfficialGroup result = new OfficialGroup();
		for (Official o : this) {
			if (o.getPersonId() != null) {
				result.add(o);
			}
		}
		return result;
	}

}
