/*
 * Defines the match events that can be recorded, each pairing a numeric code used for lookup with
 * a label string id, a color id, the number of players involved and an optional penalty time.
 * fromCode resolves a code to its constant, and needsChargeCode singles out the card events.
 */
package com.priverix.sportlinked.constants;

import com.priverix.sportlinked.R;

public enum MatchEvent {
	GOAL (6, R.string.match_event_goal, R.color.green_dark, 1),
	OWN_GOAL (7, R.string.match_event_own_goal, R.color.purple_dark, 1),
	/**
	 * Both substitution kinds share one label and involve two players; only the color tells them
	 * apart.
	 */
	CAPTAIN_SUBSTITUTE (9, R.string.match_event_substitution, R.color.green_dark, 2),
	SUBSTITUTE (10, R.string.match_event_substitution, R.color.grey_text_2_johan, 2),
	YELLOW (4, R.string.match_event_yellow_card, R.color.yellow_dark, 1),
	RED (5, R.string.match_event_red_card, R.color.red_dark, 1),
	INJURY (11, R.string.match_event_injury, R.color.grey_text_2_johan, 1),
	TWO_MINUTES (251, R.string.match_event_2_min, R.color.yellow_dark, 1),
	TEAM_PENALTY (252, R.string.match_event_team_penalty, R.color.orange_dark, 1),
	
	S(201, R.string.match_event_s, R.color.orange_dark, 1),
	UMV(204, R.string.match_event_umv, R.color.orange_dark, 1, 20),
	SUMV(205, R.string.match_event_sumv, R.color.orange_dark, 1, 20),
	U20(202, R.string.match_event_u20, R.color.orange_dark, 1, 20),
	U20S(203, R.string.match_event_u20s, R.color.orange_dark, 1, 20),
	UMV4(206, R.string.match_event_umv4, R.color.orange_dark, 1, 240),
	CAP_NUMBER_CHANGE(207, R.string.match_event_cap_number_change, R.color.grey_text_2_johan, 2),
	TIMEOUT(208, R.string.match_event_timeout, R.color.grey_text_2_johan, 1),
	
	DISCIPLINE_CASE(301, R.string.match_event_discipline_case, R.color.red_dark, 1),
	
	// basketball
	FREE_THROW(401, R.string.match_event_free_throw, R.color.green_dark, 1),
	TWO_POINTS(402, R.string.match_event_two_points, R.color.green_dark, 1),
	THREE_POINTS(403, R.string.match_event_three_points, R.color.green_dark, 1),
	FAILED_FREE_THROW(404, R.string.match_event_failed_free_throw, R.color.purple_dark, 1),
	PERSONAL_FOUL(405, R.string.match_event_personal_foul, R.color.orange_dark, 1),
	FIGHTING(406, R.string.match_event_fighting, R.color.orange_dark, 1),
	TECHNICAL_FOUL(407, R.string.match_event_technical_foul, R.color.orange_dark, 1),
	UNSPORTSMAN_LIKE_CONDUCT(408, R.string.match_event_unsportsman_like_conduct, R.color.orange_dark, 1),
	TECHNICAL_FOUL_COACH(409, R.string.match_event_technical_foul_coach, R.color.orange_dark, 1),
	TECHNICAL_FOUL_BENCH(410, R.string.match_event_technical_foul_bench, R.color.orange_dark, 1),
	DISQUALIFICATION(411, R.string.match_event_disqualification, R.color.red_dark, 1),
	
	END_OF_MATCH(1111, R.string.match_event_end_match, R.color.grey_text_2_johan, 1);
	
	private int penaltyTime;
	private int sportlinkCode;
	private int textId;
	private int colorId;
	private int nrInvolvedPlayers;
	
	/**
	 * Delegates with a penaltyTime of -1, so getPenaltyTime returns -1 for every event declared
	 * with four arguments, such as GOAL, and a positive value only for the five declared with
	 * five.
	 */
	private MatchEvent(int sportlinkCode, int textResource, int colorId, int nrInvolvedPlayers) {
		this(sportlinkCode, textResource, colorId, nrInvolvedPlayers, -1);
	}

	private MatchEvent(int sportlinkCode, int textId, int colorId, int nrInvolvedPlayers, int penaltyTime) {
		this.penaltyTime = penaltyTime;
		this.sportlinkCode = sportlinkCode;
		this.textId = textId;
		this.colorId = colorId;
		this.nrInvolvedPlayers = nrInvolvedPlayers;
	}
	
	/**
	 * Linear scan over all constants; every code is distinct, so fromCode(10) returns SUBSTITUTE,
	 * while a code no constant carries, such as 3, returns null and callers must handle that.
	 */
	public static MatchEvent fromCode(int sportlinkCode) {
		for (MatchEvent matchEvent : values()) {
			if (matchEvent.getSportlinkCode() == sportlinkCode) {
				return matchEvent;
			}
		}
		return null;
	}
	
	public int getSportlinkCode() {
		return sportlinkCode;
	}
	
	public int getTextId() {
		return textId;
	}
	
	public int getColorId() {
		return colorId;
	}

	public int getNrInvolvedPlayers() {
		return nrInvolvedPlayers;
	}

	public int getPenaltyTime() {
		return penaltyTime;
	}

	/**
	 * True only for YELLOW and RED; every other event, including the fouls and DISQUALIFICATION,
	 * returns false.
	 */
	public boolean needsChargeCode() {
		return this == YELLOW || this == RED;
	}
}
