/*
 * Holds one trainer license read from a message: the license code description, an optional game
 * type, and the qualification start and end as timestamps. getFullLicenseDescription turns these
 * into two lines of display text. asBundle and fromBundle pass the whole object through an Android
 * Bundle under a single key.
 */
package com.priverix.sportlinked.model;

import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;

import java.io.Serializable;

public class TrainerLicense implements Serializable {
	
	private String licenseCodeDescription;
	private long qualificationDate, qualificationEnds;
	private String gameTypeDescription;

	public TrainerLicense(Message msg) {
		licenseCodeDescription = msg.getProperty("LicenseCodeDescription").getValue();
		
		// Any exception here leaves gameTypeDescription null, and the full description then leaves
		// out the bracketed part.
		try {
			gameTypeDescription = msg.getProperty("GameTypeDescription").getValue();
		} catch (Exception e) {}
		
		qualificationDate = DateUtil.toUnixTimestamp(msg.getProperty("QualificationDate"));
		qualificationEnds = DateUtil.toUnixTimestamp(msg.getProperty("QualificationEnds"));
	}
	
	public String getFullLicenseDescription() {
		String s = licenseCodeDescription;
		if (!Util.isEmpty(gameTypeDescription))
			s += " (" + gameTypeDescription + ")";
		// For code "C" and game type "G" this gives "C (G)", then a newline, then both dates in "d
		// MMM yyyy" form joined by " - ".
		s += "\n" + DateUtil.timestampToString(qualificationDate, "d MMM yyyy") + " - " + DateUtil.timestampToString(qualificationEnds, "d MMM yyyy");
		return s;
	}

	public String getGameTypeDescription() {
		return gameTypeDescription;
	}
	
	//* SERIALIZATION */
	
	public Bundle asBundle() {
		Bundle b = new Bundle();
		b.putSerializable("trainerLicense", this);
		return b;
	}
	
	/**
	 * A Bundle without the key gives null.
	 */
	public static TrainerLicense fromBundle(Bundle b) {
		return (TrainerLicense) b.getSerializable("trainerLicense");
	}

}
