/*
 * Reads one member's five numbered match-event statistics and takes its column ids and value
 * formatting from TeamMatchEventStatistics.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class TeamMemberMatchEventStatistics extends TeamMemberStatisticsBase {

	private static final long serialVersionUID = -6723020649559984700L;
	
	public TeamMemberMatchEventStatistics(String unionId, Message element) {
		super(unionId, element);

		// Statistic1 to Statistic5 are read in order by the base class's getStatistic, one call
		// per property name.
		getStatistic(element, "Statistic1");
		getStatistic(element, "Statistic2");
		getStatistic(element, "Statistic3");
		getStatistic(element, "Statistic4");
		getStatistic(element, "Statistic5");
	}

	@Override
	public int[] getCustomColumns() {
		return TeamMatchEventStatistics.CUSTOM_COLUMN_IDS;
	}

	@Override
	public String getCustomStatistic(int spType, String value) {
		return TeamMatchEventStatistics.getCustomStatistic(spType, value);
	}

}
