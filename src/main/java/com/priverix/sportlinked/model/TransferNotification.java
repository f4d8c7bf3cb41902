package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class TransferNotification extends Notification implements PrimaryNotification {

	private String textId;
	private String[] args;
	private Club transferTo, transferFrom;
	
	public TransferNotification(Message msg) {
		super(msg);
		textId = msg.getProperty("Attributes/TextId").getValue();
		// The split is on every comma, so an argument cannot itself contain one.
		args = msg.getProperty("Attributes/Args").getValue().split(",");
		// strip the surrounding quote characters from each argument
		for (int i = 0; i < args.length; i++) {
			// This drops the first and last character of each argument, so "'A'" becomes A. An
			// element shorter than two characters is kept as it is.
			if (args[i].length() >= 2) {
				args[i] = args[i].substring(1, args[i].length() - 1);
			}
		}
		transferTo = new Club(
				getUnionId(), 
				msg.getProperty("Attributes/ToClubId").getValue(), 
				msg.getProperty("Attributes/ToClubName").getValue(),
				msg.getProperty("Attributes/ToClubCity").getValue());
		transferFrom = new Club(
				getUnionId(), 
				msg.getProperty("Attributes/FromClubId").getValue(), 
				msg.getProperty("Attributes/FromClubName").getValue(),
				msg.getProperty("Attributes/FromClubCity").getValue());
	}

	public Club getTransferFrom() {
		return transferFrom;
	}

	public Club getTransferTo() {
		return transferTo;
	}

	public String getTextId() {
		return textId;
	}

	public String[] getArgs() {
		return args;
	}
	
}
