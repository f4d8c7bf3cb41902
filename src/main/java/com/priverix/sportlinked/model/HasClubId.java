/*
 * Lets callers read a club identifier from any implementing type.
 */
package com.priverix.sportlinked.model;

public interface HasClubId {
	String getClubId();
}
