// Stand-in for the Navajo document library (the maker's library can't be had): a typed property.
// The value is kept verbatim as the wire string (a "binary" value as base64), never checked
// against the type or cut to a length.
package com.priverix.navajo.document;

import com.priverix.navajo.document.types.Binary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Property implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Value of the option getSelected gives when none is selected. */
	static final String DUMMY_ELEMENT = "___DUMMY_ELEMENT___";

	final String name;
	final String type;
	private volatile String value;
	final List<Selection> selections = new CopyOnWriteArrayList<Selection>();

	Property(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	Property copy() {
		Property copy = new Property(name, type, value);
		for (Selection s : selections) {
			copy.selections.add(new Selection(s.getName(), s.getValue(), s.isSelected()));
		}
		return copy;
	}

	String rawValue() {
		return value;
	}

	/** The wire string, or null when there is none or it is empty. */
	public String getValue() {
		return value == null || value.isEmpty() ? null : value;
	}

	public String getType() {
		return type;
	}

	/** A Binary for a "binary" property (null when empty); the plain value otherwise. */
	public Object getTypedValue() {
		String v = getValue();
		if (v != null && "binary".equals(type)) {
			return new Binary(Base64.getMimeDecoder().decode(v));
		}
		return v;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** Null clears the value. */
	public void setValue(Integer value) {
		this.value = value == null ? null : value.toString();
	}

	public void setValue(boolean value) {
		this.value = String.valueOf(value);
	}

	public void setValue(Binary value) {
		if (value == null) {
			this.value = null;
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try (InputStream in = value.getDataAsStream()) {
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		this.value = Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/** A preference's new value: a Boolean or a String; a selection selects the option of that value. */
	public void setAnyValue(Object value) {
		if ("selection".equals(type)) {
			setSelected(String.valueOf(value));
		} else {
			this.value = value == null ? null : String.valueOf(value);
		}
	}

	/** The display value: the selected option's name for a selection, else the value ("" when none). */
	@Override
	public String toString() {
		if ("selection".equals(type)) {
			Selection s = getSelected();
			return DUMMY_ELEMENT.equals(s.getValue()) ? "" : s.getName();
		}
		return value == null ? "" : value;
	}

	/** The first selected option, or a dummy option of value ___DUMMY_ELEMENT___ when none is. */
	public Selection getSelected() {
		for (Selection s : selections) {
			if (s.isSelected()) {
				return s;
			}
		}
		return new Selection("", DUMMY_ELEMENT, false);
	}

	public ArrayList<Selection> getAllSelections() {
		return new ArrayList<Selection>(selections);
	}

	/** Null when no option has that value. */
	public Selection getSelectionByValue(String value) {
		for (Selection s : selections) {
			if (s.getValue() != null && s.getValue().equals(value)) {
				return s;
			}
		}
		return null;
	}

	/** Selects the option of the selection's value and deselects the others (all for null). */
	public void setSelected(Selection selection) {
		setSelected(selection == null ? null : selection.getValue());
	}

	/** Selects the option of that value and deselects the others. */
	public void setSelected(String value) {
		for (Selection s : selections) {
			s.setSelected(s.getValue() != null && s.getValue().equals(value));
		}
	}
}
