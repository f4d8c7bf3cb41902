/*
 * A HashMap from string keys to Properties, seeded by copying every entry of the constructor's
 * map, so later changes to that map are not seen.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Property;

import java.util.HashMap;
import java.util.Map;

public class PlayerStatistics extends HashMap<String, Property> {
	private static final long serialVersionUID = -4863310687538145786L;

	public PlayerStatistics(Map<String, Property> map) {
		this.putAll(map);
	}
}
