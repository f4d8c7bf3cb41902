package com.priverix.sportlinked.model;

/**
 * A person acting as secretary.
 *
 */
public class Secretary extends Person {

	private Secretary(String unionId, String personId, int gender, String initials, String firstName, String infix, String lastName, String ageClass) {
		super(unionId, personId, gender, initials, firstName, infix, lastName, ageClass);
	}

	/**
	 * Creates a Secretary object from a person.
	 * @param person The person for which we want to make a Secretary object.
	 * @return The created secretary
	 */
	public static Secretary from(Person person) {
		// Copies the person's identity fields into a new Secretary object.
		return new Secretary(person.getUnionId(), person.getPersonId(), person.getGender(), person.initials, person.firstName, person.infix, person.lastName, person.ageClass);
	}

	@Override
	public String getCacheId() {
		// The suffix keeps this entry apart from the plain Person with the same id.
		return super.getCacheId() + "-secretary";
	}
}
