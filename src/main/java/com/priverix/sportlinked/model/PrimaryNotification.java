package com.priverix.sportlinked.model;

/**
 * Marker interface for primary notifications.
 */
public interface PrimaryNotification {

}
