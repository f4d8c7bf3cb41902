package com.priverix.sportlinked.model;

/**
 * Common interface for persons with a presence status.
 */
public interface PresencePerson {

	/**
	 * @return true if this person is present
	 */
	boolean isPresent();
	
	/**
	 * @return true if this person is absent
	 */
	boolean isAbsent();
	
	/**
	 * @return true if this person is reserve
	 */
	boolean isReserve();
	
	/**
	 * Mark this person as present
	 */
	void setPresent();
	
	/**
	 * Mark this person as absent
	 */
	void setAbsent();
	
	/**
	 * Mark this person as reserve
	 */
	void setReserve();

	/**
	 * @return true if the presence of this person is locked
	 */
	boolean isLocked();

	/**
	 * Declared without a matching setter, unlike the presence states and the lock.
	 */
	boolean isManager();
	
	/**
	 * Lock the presence for this person
	 */
	void setLocked();
}
