/*
 * Holds one charge code (an id, a code and a description) read from a Navajo message or restored
 * from JSON, plus five fixed pro forma instances built through the private constructor. The
 * message constructor accepts any of three description property names. toJSON writes the three
 * fields in a fixed order, and fromJSON reads them back in that same order without checking the
 * key names, so the two methods must change together. Equality rests on the code alone.
 */
package com.priverix.sportlinked.dwf;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.priverix.navajo.document.Message;

import java.io.IOException;
import java.io.Serializable;

public class DWFChargeCode implements Serializable{

	private static final long serialVersionUID = 1273532646718625501L;
	
	private String chargeCodeId;
	private String chargeCode;
	private String description;
	
	/**
	 * Because equals compares only chargeCode, a code read from a message whose ChargeCode is "85"
	 * equals DUMMY_YELLOW, whatever its id or description.
	 */
	public static final DWFChargeCode DUMMY_YELLOW = new DWFChargeCode("AM-85","85","Pro forma gele kaart");
	public static final DWFChargeCode DUMMY_RED = new DWFChargeCode("AM-86","86","Pro forma rode kaart");
	public static final DWFChargeCode DUMMY_UMV = new DWFChargeCode("AM-87","87","Pro forma umv");
	public static final DWFChargeCode DUMMY_SUMV = new DWFChargeCode("AM-88","88","Pro forma s/umv");
	public static final DWFChargeCode DUMMY_UMV4 = new DWFChargeCode("AM-89","89","Pro forma umv4");
	
	/**
	 * Reads ChargeCodeId, then ChargeCode when that property is present, then the first present of
	 * Description, ChargeCodeDesc or ChargeCodeDescription. A null message leaves every field
	 * null. Any exception during the reads stops them, so fields set before it keep their values
	 * and the rest stay null.
	 */
	public DWFChargeCode(Message message) {
		try {
			if(message != null) {
				chargeCodeId = message.getProperty("ChargeCodeId").getValue();
				if(message.getProperty("ChargeCode") != null) {
					chargeCode = message.getProperty("ChargeCode").getValue();
				}
				if(message.getProperty("Description") != null) {
					description = message.getProperty("Description").getValue();
				} else if(message.getProperty("ChargeCodeDesc") != null) {
					description = message.getProperty("ChargeCodeDesc").getValue();
				} else {
					description = message.getProperty("ChargeCodeDescription").getValue();
				}
			}
		} catch (Exception e) { }
	}
	
	private DWFChargeCode(String chargeCodeId, String chargeCode, String description) {
		this.chargeCode = chargeCode;
		this.chargeCodeId = chargeCodeId;
		this.description = description;
	}
	
	public String getChargeCode() {
		return chargeCode;
	}

	public String getChargeCodeId() {
		return chargeCodeId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String toString() {
		return chargeCode + " - " + description;
	}
	
	public boolean equals(Object o) {
		// Two null codes count as equal, and an object of another type falls back to Object
		// identity.
		return (o instanceof DWFChargeCode ? (chargeCode == null ? ((DWFChargeCode)o).chargeCode == null : chargeCode.equals(((DWFChargeCode)o).chargeCode)) : super.equals(o));
	}
	
    public void toJSON(JsonWriter writer) throws IOException {
    	writer.beginObject();

    	writer.name("chargeCodeId");
    	writer.value(chargeCodeId);

    	writer.name("chargeCode");
    	writer.value(chargeCode);
    	
    	writer.name("description");
    	writer.value(description);

    	writer.endObject();
    } 
    
    private DWFChargeCode() {
    	
    }
    
    /**
     * Key names are read and discarded, so this depends on the chargeCodeId, chargeCode,
     * description order written by toJSON.
     */
    public static DWFChargeCode fromJSON(JsonReader reader) throws IOException {
    	reader.beginObject();
    	
    	DWFChargeCode chargeCode = new DWFChargeCode();
    	
    	reader.nextName();
    	chargeCode.chargeCodeId = nextStringOrNull(reader);
    	
    	reader.nextName();
    	chargeCode.chargeCode = nextStringOrNull(reader);
    	
    	reader.nextName();
    	chargeCode.description = nextStringOrNull(reader);
    	
    	reader.endObject();
    	
    	return chargeCode;
    }

    private static String nextStringOrNull(JsonReader reader) throws IOException {
    	// JsonReader.nextString throws on a null token, so a null written by toJSON for an unset
    	// field is consumed here and returned as null.
    	if (reader.peek() == JsonToken.NULL) {
    		reader.nextNull();
    		return null;
    	}
    	return reader.nextString();
    }
	
}
