/*
 * Keeps the cancel reasons as the selection list of the Result/CancelReason property. The list
 * stays null until loadFromNavajo has run.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.Selection;

import java.util.List;

/**
 * Cancel reason model
 *
 * This model retrieves cancel reasons from navajo
 *
 */
public class OfficialCancelReasons implements Cacheable {
	
	private List<Selection> cancelReasons;
	
	@Override
	public void loadFromNavajo(Navajo n, DataOwner owner, Context context, boolean cached) {
		Property p = n.getProperty("Result/CancelReason");
		cancelReasons = p.getAllSelections();
	}

	public List<Selection> getCancelReasons() {
		return cancelReasons;
	}
	
}
