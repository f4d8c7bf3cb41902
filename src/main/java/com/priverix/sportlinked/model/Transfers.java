/*
 * A list of transfers rebuilt from the Transfer message, passing the owner to each Transfer for
 * its union id.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;
import java.util.ArrayList;

public class Transfers extends ArrayList<Transfer> implements Cacheable, Serializable {

	@Override
	public void loadFromNavajo(Navajo response, DataOwner owner, Context ctx, boolean cacheFlush) {
		// Clearing first makes a reload replace the contents instead of appending, and owner must
		// implement HasUnionId.
		clear();
		for (Message msg : response.getMessage("Transfer").getElements()) {
			add(new Transfer((HasUnionId)owner, msg));
		}
	}

}
