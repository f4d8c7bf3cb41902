/*
 * Declares one long timestamp accessor for items ordered by time.
 */
package com.priverix.sportlinked.model;

public interface HomeItem {
	public long getTimestamp();
}
