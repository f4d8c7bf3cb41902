/*
 * Reads one member's Car, Training and, when Util.isVoetbalnlApp() holds, ManOfTheMatch
 * statistics, taking its column ids and value formatting from TeamInternalStatistics.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.util.Util;

public class TeamMemberInternalStatistics extends TeamMemberStatisticsBase {

	private static final long serialVersionUID = -2394452799561813673L;
	
	public TeamMemberInternalStatistics(String unitId, Message element) {
		super(unitId, element);
		
		// Each call hands a property name and this message to the base class's getStatistic.
		getStatistic(element, "Car");
		getStatistic(element, "Training");
		if ( Util.isVoetbalnlApp() ) {
			getStatistic(element, "ManOfTheMatch");
		}
	}
	@Override
	public int[] getCustomColumns() {
		return TeamInternalStatistics.CUSTOM_COLUMN_IDS;
	}

	@Override
	public String getCustomStatistic(int spType, String value) {
		return TeamInternalStatistics.getCustomStatistic(spType, value);
	}

}
