/*
 * Tags an official as belonging to the other-officials section.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class OtherOfficial extends Official {

	public OtherOfficial(String unionId, Message m) {
		super(unionId, m);
	}

}
