/*
 * Holds a bitmap decoded from a Navajo response, plus the hash and club id read from its Binary
 * message. loadFromNavajo tries each source in turn and swallows any failure. A missing or
 * undecodable image therefore leaves bitmap null, which isEmpty reports.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.types.Binary;

import java.io.InputStream;

public class NavajoBitmap implements Cacheable, SupportsEmptyCheck {

    private String hash;
    private String clubId;
    private Bitmap bitmap;

    @Override
    public void loadFromNavajo(Navajo navajo, DataOwner owner, Context context, boolean loadInList) {
	// hash is read only when a Binary message exists; ClubId is optional and stays null without
	// it.
	if (navajo.getMessage("Binary") != null) {
	    try {
		hash = navajo.getProperty("Binary/Hash").getValue();
		if (navajo.getProperty("Binary/ClubId") != null) {
		    clubId = navajo.getProperty("Binary/ClubId").getValue();
		}
	    } catch (Throwable e) {

	    }
	}

	// BitmapFactory.decodeStream returns null for undecodable data. The finally closes the stream
	// even when decoding fails.
	if (navajo.getProperty("Binary/Binary") != null) {
	    try {
		Binary b = (Binary) navajo.getProperty("Binary/Binary").getTypedValue();
		InputStream is = b.getDataAsStream();
		try {
		    bitmap = BitmapFactory.decodeStream(is);
		} finally {
		    is.close();
		}
	    } catch (Throwable e) {

	    }
	}

	// Runs after the Binary/Binary step, so when both are present the external image overwrites
	// the earlier bitmap.
	if (navajo.getProperty("BinaryExternal/Binary") != null) {
	    try {
		Binary b = (Binary) navajo.getProperty("BinaryExternal/Binary").getTypedValue();
		InputStream is = b.getDataAsStream();
		try {
		    bitmap = BitmapFactory.decodeStream(is);
		} finally {
		    is.close();
		}
	    } catch (Throwable e) {

	    }
	}

    }

    @Override
    public boolean isEmpty() {
	return bitmap == null;
    }

    public Bitmap getBitmap() {
	return bitmap;
    }

    public String getHash() {
	return hash;
    }

    public String getClubId() {
	return clubId;
    }

}
