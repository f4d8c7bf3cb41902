package com.priverix.sportlinked.model;

import android.os.Bundle;

/**
 * Favoritable items are teams, persons and clubs.
 *
 */
public interface Favoritable extends DataOwner, HasUnionId {
	/**
	 * Interface fields are static and final, so every implementer shares this prefix.
	 */
	String PREFERENCE_PREFIX = "favoritable-";
	String getObjectTypeForFavorites();
	String getObjectIdForFavorites();
	Bundle asBundle();
}
