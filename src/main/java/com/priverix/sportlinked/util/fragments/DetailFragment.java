package com.priverix.sportlinked.util.fragments;

/**
 * Marker interface with no members; detail screens implement it. In a two-column layout
 * NavigationActivity opens them in the second column, beside the screen they were opened from.
 */
public interface DetailFragment {
}
