package com.priverix.sportlinked.model;

/**
 * An interface that makes sure that the data contains its union reference.
 *
 */
public interface HasUnionId {
	String getUnionId();
}
