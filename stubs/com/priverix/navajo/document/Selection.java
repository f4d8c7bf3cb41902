// Stand-in for the Navajo document library (the maker's library can't be had): one option of a
// "selection" property.
package com.priverix.navajo.document;

import java.io.Serializable;

public class Selection implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;
	private volatile boolean selected;

	Selection(String name, String value, boolean selected) {
		this.name = name;
		this.value = value;
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isSelected() {
		return selected;
	}

	/** Toggles only this option; the others are left as they are. */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
