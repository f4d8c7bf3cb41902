// Stand-in for the Navajo document library (the maker's library can't be had): the value of a
// "binary" property, written to documents as base64.
package com.priverix.navajo.document.types;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

public class Binary implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] data;

	public Binary(byte[] data) {
		this.data = data;
	}

	public InputStream getDataAsStream() {
		return new ByteArrayInputStream(data);
	}
}
