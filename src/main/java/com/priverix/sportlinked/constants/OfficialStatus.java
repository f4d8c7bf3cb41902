/*
 * Maps each official status to its display string resource id, read through getTextId.
 */
package com.priverix.sportlinked.constants;

import com.priverix.sportlinked.R;

public enum OfficialStatus {
	DNSO(R.string.official_dnso),
	DROPOUT(R.string.official_dropout);
	
	private int textId;
	
	private OfficialStatus(int textId) {
		this.textId = textId;
	}
	
	public int getTextId() {
		return textId;
	}
}
