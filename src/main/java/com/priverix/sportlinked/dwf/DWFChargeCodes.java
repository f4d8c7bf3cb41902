/*
 * Builds a list with one DWFChargeCode for each child element of the given message; a null message
 * gives an empty list.
 */
package com.priverix.sportlinked.dwf;

import com.priverix.navajo.document.Message;

import java.util.ArrayList;

public class DWFChargeCodes extends ArrayList<DWFChargeCode> {
	
  	private static final long serialVersionUID = 1818799942073229798L;
	
  	public DWFChargeCodes(Message message) {
  		if(message != null) {
  			for (Message chargeCodeMessage : message.getElements()) {
  				add(new DWFChargeCode(chargeCodeMessage));
			}  
  		}
	}
	
}
