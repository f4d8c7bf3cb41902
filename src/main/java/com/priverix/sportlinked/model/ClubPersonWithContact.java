/*
 * Adds phone and email contact data to a club person and turns it into the recipient lists needed
 * for calling or mailing. When nothing usable is there, it raises an error with a localized
 * message that names the person.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ClubPersonWithContact extends ClubPerson {
	private String phone;
	private String mobile;
	protected String email;
	protected String email2;
	
	public ClubPersonWithContact(String unionId,
			String personId,
			int gender,
			String initials,
			String firstName,
			String infix,
			String lastName,
			String clubId,
			String personInternalId,
			String email,
			String email2,
			String phone,
			String mobile
	) {
		super(unionId, personId, gender, initials, firstName, infix, lastName, clubId, personInternalId);
		this.email = email;
		this.email2 = email2;
		this.phone = phone;
		this.mobile = mobile;
	}

	public String getPhoneList(Activity context) throws Exception {
		if (Util.isEmpty(phone) && Util.isEmpty(mobile)) {
			throw new Exception(context.getString(R.string.no_phone_number_available, this.getFullName(false)));
		}
		
		// The PRIVATE marker is looked for in the phone field alone.
		if ("PRIVATE".equals(phone)) {
			throw new Exception(context.getString(R.string.phone_number_private, this.getFullName(false)));
		}
		
		// Joins the numbers with a trailing semicolon each: phone 0101 and mobile 0612 give
		// "0101;0612;", and with only the mobile the result is "0612;".
		String result = "";
		if (!Util.isEmpty(phone)) {
			result += phone + ";"; 
		}
		if (!Util.isEmpty(mobile)) {
			result += mobile + ";";
		}
		return result;
	}
	
	public List<String> getEmailAddresses(Activity context) throws Exception {
		if (Util.isEmpty(email) && Util.isEmpty(email2)) {
			throw new Exception(context.getString(R.string.no_mail_address_available, this.getFullName(false)));
		}
		
		if ("PRIVATE".equals(email)) {
			throw new Exception(context.getString(R.string.email_private, this.getFullName(false)));
		}
		
		// Up to two addresses, primary first; the PRIVATE marker is checked on the primary only.
		List<String> result = new ArrayList<String>();
		if (!Util.isEmpty(email)) {
			result.add(email);
		}
		if (!Util.isEmpty(email2)) {
			result.add(email2);
		}
		return result;
	}

	
}
