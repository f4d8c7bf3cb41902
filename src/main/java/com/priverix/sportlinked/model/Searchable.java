package com.priverix.sportlinked.model;

/**
 * Marker interface for objects that can be searched for.
 */
public interface Searchable {
}
