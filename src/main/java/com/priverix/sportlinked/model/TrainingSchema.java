/*
 * Identifies one training schema by the union id passed in plus the club id, training id and name
 * read from a message.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

import java.io.Serializable;

public class TrainingSchema implements UnionAware, Serializable {
	
	private String unionId;
	private String clubId;
	private String trainingId;
	private String name;
	
	public TrainingSchema(final String unionId, final Message msg) {
		this.unionId = unionId;
		clubId = msg.getProperty("ClubId").getValue();
		trainingId = msg.getProperty("TrainingId").getValue();
		name = msg.getProperty("Name").getValue();
	}

	@Override
	public String getUnionId() {
		return unionId;
	}
	
	public String getName() {
		return name;
	}

	public String getClubId() {
		return clubId;
	}

	public String getTrainingId() {
		return trainingId;
	}

	/**
	 * Joins the three ids with hyphens: union "U", club "C" and training "7" give
	 * "training-U-C-7".
	 */
	public String getCacheId() {
		return "training-" + unionId + "-" + clubId + "-" + trainingId;
	}

}
