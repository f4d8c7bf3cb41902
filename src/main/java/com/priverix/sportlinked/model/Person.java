/*
 * Represents a person with name parts, gender and id, on top of User's union id and server
 * loading. The gender helpers turn codes or words from server messages into the GENDER constants.
 * fromServer sends each cache type to the matching async loader. fillImageView shows a
 * gender-based placeholder at once and then swaps in the cached or downloaded photo. The name
 * methods combine first name, initials, infix and last name into display forms.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Property;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.ImageAsync;
import com.priverix.sportlinked.asyncs.UserAsync;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.person.PersonAsync;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.volunteer.VolunteerAsync;

public class Person extends User implements Favoritable, Searchable {

	private static final long serialVersionUID = 6477924662301052708L;
	
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	public static final int GENDER_MIXED = 9;
	public static final int GENDER_UNKNOWN = -1;

	protected String personId;

	protected int gender = GENDER_UNKNOWN;

	protected String initials;
	protected String firstName;
	protected String infix;
	protected String lastName;
	
	protected String ageClass;
	
	/**
	 * These default images are decoded once, lazily, and shared by every Person.
	 */
	private static Bitmap defaultManBitmap;
	private static Bitmap defaultWomanBitmap;
	private static Bitmap defaultNeutralBitmap;
	
	public Person(PersonalData personalData) {
		// This path sets no union id, and the gender text must not be null because
		// readGenderFromValue lowercases it.
		super(null);

		personId = personalData.getPersonId();
		gender = readGenderFromValue(personalData.getGender());
		initials = personalData.getInitials();
		firstName = personalData.getFirstName();
		infix = personalData.getInfix();
		lastName = personalData.getLastName();
	}

	Person(String unionId, String personId) {
		super(unionId);
		this.personId = personId;
	}
	
	public Person(String unionId, String personId, int gender, String initials, String firstName, String infix, String lastName, String ageClass) {
		super(unionId);
		this.personId = personId;
		this.gender = gender;
		this.initials = initials;
		this.firstName = firstName;
		this.infix = infix;
		this.lastName = lastName;
		this.ageClass = ageClass;
	}	

	public static Person fromBundle(Bundle extras) {
		return (Person) extras.getSerializable("user");
	}	
	
	public String getPersonId() {
		return personId;
	}
	
	@Override
	public boolean equals(Object o) {

		if (o instanceof Person) {
			// Two Persons are equal only when both ids are non-null and match. Two Persons with
			// null ids are never equal, even when they are the same instance.
			return (personId != null && ((Person)o).personId != null) ? personId.equals(((Person)o).personId) : false;
		}
		
		return super.equals(o);
		
	}
	
	@Override
	public String getObjectIdForFavorites() {
		return personId;
	}

	@Override
	public String getObjectTypeForFavorites() {
		return "PERSON";
	}
	
	public static String toGenderValue(int gender) {
		String genderValue = "Unknown";
		// Any code without a case, including GENDER_UNKNOWN, yields "Unknown".
		switch (gender) {
		case Person.GENDER_MALE : 
			genderValue = "Male";
			break;
		case Person.GENDER_FEMALE :
			genderValue = "Female";
			break;
		case Person.GENDER_MIXED :
			genderValue = "Mixed";
			break;
		}
		return genderValue;
	}

	public static int readGenderFromValue(String value) {
		
		int g = GENDER_UNKNOWN;
		
		String genderValue = value.toLowerCase();
		// "mix" must be tested before "m", or "Mixed" would match the male branch. For example,
		// "Mixed" gives GENDER_MIXED, "M" or "1" gives GENDER_MALE, and "V", "f" or "2" give
		// GENDER_FEMALE.
		if ("9".equals(genderValue) || genderValue.startsWith("mix")) {
			g = GENDER_MIXED;
		} else if ("1".equals(genderValue) || genderValue.startsWith("m")) {
			g = GENDER_MALE;
		} else if ("2".equals(genderValue) || genderValue.startsWith("v") || genderValue.startsWith("f")) {
			g = GENDER_FEMALE;
		}
		
		return g;
		
	}
	
	public static int readGenderFromMessage(Message m) {
		
		int g = GENDER_UNKNOWN;
		// Sex is preferred, with Gender used as the fallback.
		Property p = m.getProperty("Sex");
		if (p == null) {
			p = m.getProperty("Gender");
		}
		try {
			String genderValue = null;
			// A selection set to the dummy element counts as no selection, so the plain property
			// value is used instead.
			if (p.getSelected() != null && !"___DUMMY_ELEMENT___".equals(p.getSelected().getValue())) {
				genderValue = p.getSelected().getValue();
			}
			else {
				genderValue = p.getValue();
			}
			if (genderValue != null) {
				g = readGenderFromValue(genderValue);
			}
		} catch (Throwable e) {
            if(Config.DTAP != Config.Dtap.PRODUCTION) {
                e.printStackTrace();
            }
        }
		return g;
		
	}
	
	public int getGender() {
		return gender;
	}
	
	public String getFirstName() {
		return firstName;
	}

	public String getInfix() {
		return infix;
	}

	public String getInitials() {
		return initials;
	}
	
	public String getLastName() {
		return lastName;
	}

	public String getTwitterName() {
		// Drops every space from the full name. For example, "Jan van Dijk" becomes "@JanvanDijk".
		return "@" + getFullName(false).replace(" ", "");
	}
	
	public String getAgeClass() {
		return ageClass;
	}
	
	@Override
	public void fromServer(Context context, Cache.CacheType type, final Async.WebserviceListener parent) {
		switch (type) {
    	case DigitalPassForPerson :
    		PersonAsync.getDigitalPass(context, this, parent);
    		break;
    		
    	case ContactDataForPerson : 
    		PersonAsync.getContactData(context, this, parent);
    		break;
    		
    	case VolunteerDataForPerson : 
    		VolunteerAsync.getVolunteerData(context, this, parent);
    		break;
    		
    	case PersonImageForced :
    		ImageAsync.getPersonImageFromServer(context, this, parent, true);
    		break;
    		
    	case PersonImage :
    		ImageAsync.getPersonImageFromServer(context, this, parent, false);
    		break;

    	case CompetitionDataForUser :
    		// Competition data is requested through the user endpoint only when this object is the
    		// same instance as the stored user. Otherwise the person endpoint is used.
    		if (this == getUser(context)) {
    			UserAsync.getCompetitionDataForUser(context, this, parent);
    		}
    		else {
        		PersonAsync.getCompetitionDataForPerson(context, this, parent);
    		}
    		break;

		default : 
			super.fromServer(context, type, parent);
		}
	}
	
	public void getOrLoadContactDetails(Activity activity, boolean forceReload, final Async.CacheListener<ContactDataForPerson> listener) {
		Cache.getOrLoad(Cache.CacheType.ContactDataForPerson, activity, forceReload, false, listener, this);
	}
	
	public void getOrLoadVolunteerData(Activity activity, boolean forceReload, final Async.CacheListener<VolunteerDataForPerson> listener) {
		Cache.getOrLoad(Cache.CacheType.VolunteerDataForPerson, activity, forceReload, false, listener, this);
	}

	@Override
	public String getCacheId() {
		// Combines both ids, so the same person id under two unions gets separate cache entries.
		// For example, "U1-P7".
		return unionId + "-" + personId;
	}	
	
	public static Person getPerson(SharedPreferences sp) {
		Person result = null;

    	// With no stored club id, a plain Person is built from the stored union and person ids.
    	// Otherwise a ClubPerson is read from the same preferences.
    	if (Util.isEmpty(sp.getString("clubId", null))) {
    		result = new Person(sp.getString("unionId", null), sp.getString("personId", null));
    	}
    	else {
    		result = ClubPerson.getClubPerson(sp);
    	}	
    	
    	return result;
	}

	public void fillImageView(final Activity a, final ImageView image, boolean defaultOnly, boolean forceLoad) {
		
		if (a == null) {
			return;
		}
		
		// The placeholder is shown first, so the view never keeps an old photo while loading. If
		// decoding it runs out of memory, the method stops and nothing is loaded.
		try {
			image.setImageBitmap(defaultBitmap(a));
		}
		catch (OutOfMemoryError e) {
			return;
		}
		
		// Ids starting with "PRIVATE" never trigger a photo load.
		if (!defaultOnly && getPersonId() != null && !getPersonId().startsWith("PRIVATE")) {

			// The tag marks which person the view currently belongs to.
			image.setTag(this);
			Cache.getOrLoad((forceLoad) ? Cache.CacheType.PersonImageForced : Cache.CacheType.PersonImage, a, true, false, new Async.CacheListener<NavajoBitmap>() {

				@Override
				public void done(NavajoBitmap result) {
					showBitmap(result);
				}

				@Override
				public void error() {
				}
				
				public void showBitmap(final NavajoBitmap result) {
					// If the view has since been tagged with another Person, for example because
					// it was reused for another row, the late result is dropped.
					if (image.getTag() == Person.this) {
						// The listener may run off the UI thread, so the bitmap is set through
						// runOnUiThread.
						a.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									if (result.getBitmap() != null) {
										image.setImageBitmap(result.getBitmap());
									}
								}
								catch (Exception e) {
								}
							}
						});
					}
				}
				
			}, this);
			
		}
		
	}
	
	private Bitmap defaultBitmap(Activity a) {
		// GENDER_MIXED, GENDER_UNKNOWN and any other value share the neutral image.
		switch (gender) {
		case GENDER_MALE : 
			if (defaultManBitmap == null) {
				defaultManBitmap = BitmapFactory.decodeResource(a.getResources(), R.drawable.default_player_man);
			}
			return defaultManBitmap;
		case GENDER_FEMALE : 
			if (defaultWomanBitmap == null) {
				defaultWomanBitmap = BitmapFactory.decodeResource(a.getResources(), R.drawable.default_player_woman);
			}
			return defaultWomanBitmap;
		case GENDER_UNKNOWN :
		case GENDER_MIXED :
		default:
			if (defaultNeutralBitmap == null) {
				defaultNeutralBitmap = BitmapFactory.decodeResource(a.getResources(), R.drawable.default_player_neutral);
			}
			return defaultNeutralBitmap;
		}
	}
	
	public String getFirstName(boolean onlyNamesOrInitials) {
		// Returns the first name when it is set, or when the caller allows no fallback. Otherwise
		// it returns formatted initials, or "" when there are none.
		if (!Util.isEmpty(getFirstName()) || onlyNamesOrInitials == false) {
			return getFirstName();
		}
		else {
			String fn = formatInitials(getInitials());
			if (Util.isEmpty(fn)) {
				fn = "";
			}
			return fn;
		}
	}
	
	public String getInitials(boolean onlyNamesOrInitials) {
		// When no initials exist but a first name does, its first letter is used. For example,
		// "Jan" becomes "J.". The plain path can return null.
		if (onlyNamesOrInitials && Util.isEmpty(getInitials()) && !Util.isEmpty(getFirstName())) {
			return getFirstName().charAt(0) + ".";
		}
		else {
			return formatInitials(getInitials());
		}
	}
	
	public String getLastName(boolean onlyNamesOrInitials) {
		// When the flag is set and an infix exists, the infix is placed first. For example, "van"
		// and "Dijk" become "van Dijk".
		if (onlyNamesOrInitials && !Util.isEmpty(getInfix())) {
			return getInfix() + " " + getLastName();
		}
		else {
			return getLastName();
		}
	}
	
	public String getFullName(boolean preferInitials) {
		
		// With initials this gives "J. van Dijk", and with a first name "Jan van Dijk". When the
		// preferred part is empty, only the last name with its infix is returned.
		if (preferInitials) {
			if (!Util.isEmpty(getInitials(true))) {
				return getInitials(true) + " " + getLastName(true);
			}
		}
		else {
			if (!Util.isEmpty(getFirstName(true))) {
				return getFirstName(true) + " " + getLastName(true);
			}
		}
		
		return getLastName(true);
		
	}
	
	/**
	 * Empty input gives null. Input without any dot has its spaces turned into dots and a final
	 * dot added, so "J K" becomes "J.K." and "JK" becomes "JK.". Input that already contains a dot
	 * is returned unchanged.
	 */
	private String formatInitials(String initials) {
		if (Util.isEmpty(initials)) {
			initials = null;
		}
		else {
			if (!initials.contains(".")) {
				if (initials.contains(" ")) {
					initials = initials.replace(" ", ".");
				}
				if (!initials.endsWith(".")) {
					initials += ".";
				}
			}
		}
		return initials;
	}

}
