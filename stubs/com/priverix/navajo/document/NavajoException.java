// Stand-in for the Navajo document library (the maker's library can't be had): the exception that
// writing and reading a document throw.
package com.priverix.navajo.document;

public class NavajoException extends Exception {

	private static final long serialVersionUID = 1L;

	public NavajoException(Throwable cause) {
		super(cause);
	}
}
