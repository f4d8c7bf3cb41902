/*
 * Catalogs the positions and staff functions a team member can hold, each tagged with a role
 * group, the federation codes that offer it and matching display string ids. The two alternatives
 * methods filter the constants by role and federation to build selection lists, fromCode turns a
 * stored name back into a constant, and getTextId picks the label for a given federation by
 * position in the arrays.
 */
package com.priverix.sportlinked.constants;

import com.priverix.sportlinked.R;

import java.util.ArrayList;
import java.util.List;

public enum Function {

	KEEPER (Role.PLAYER_DEFAULT, new String[] {"KNZB", "NHV", "KNVB" }, new int[] {R.string.function_keeper }),
	PLAYER (Role.PLAYER_DEFAULT, new String[] {"KNZB", "NHV", "NBB" }, new int[] {R.string.function_player }),
	OFFENDER (Role.PLAYER_DEFAULT, new String[] {"KNKV", "KNVB" }, new int[] {R.string.function_offender }),
	MIDFIELDER (Role.PLAYER_DEFAULT, new String[] {"KNVB" }, new int[] {R.string.function_midfielder }),
	DEFENDER (Role.PLAYER_DEFAULT, new String[] {"KNKV", "KNVB" }, new int[] {R.string.function_defender }),
	PITCHER (Role.PLAYER_DEFAULT, new String[] {"KNBSB" }, new int[] {R.string.function_pitcher }),
	CATCHER (Role.PLAYER_DEFAULT, new String[] {"KNBSB" }, new int[] {R.string.function_catcher }),
	FIRST_BASE (Role.PLAYER_DEFAULT, new String[] {"KNBSB" }, new int[] {R.string.function_first_base }),
	SECOND_BASE (Role.PLAYER_DEFAULT, new String[] {"KNBSB" }, new int[] {R.string.function_second_base }),
	THIRD_BASE (Role.PLAYER_DEFAULT, new String[] {"KNBSB" }, new int[] {R.string.function_third_base }),
	SHORTSTOP (Role.PLAYER_DEFAULT, new String[] {"KNBSB" }, new int[] {R.string.function_shortstop }),
	LEFT_FIELD (Role.PLAYER_DEFAULT, new String[] {"KNBSB" }, new int[] {R.string.function_left_field }),
	CENTER_FIELD (Role.PLAYER_DEFAULT, new String[] {"KNBSB" }, new int[] {R.string.function_center_field }),
	RIGHT_FIELD (Role.PLAYER_DEFAULT, new String[] {"KNBSB" }, new int[] {R.string.function_right_field }),
	CENTER (Role.PLAYER_DEFAULT, new String[] {"NBB" }, new int[] {R.string.function_center }),
	GUARD (Role.PLAYER_DEFAULT, new String[] {"NBB" }, new int[] {R.string.function_guard }),
	FORWARD (Role.PLAYER_DEFAULT, new String[] {"NBB" }, new int[] {R.string.function_forward }),
	DESIGNATED_HITTER (Role.PLAYER_DEFAULT, new String[] {"KNBSB" }, new int[] {R.string.function_designated_hitter }),

	// coaching staff
	COACH (Role.COACHING_STAFF, new String[] {"KNZB", "KNBSB", "KNVB", "NBB" }, new int[] {R.string.function_coach, R.string.function_coach, R.string.function_coach_knvb, R.string.function_coach }),
	ASSCOACH (Role.COACHING_STAFF, new String[] {"KNZB", "KNVB" }, new int[] {R.string.function_assistent_coach, R.string.function_assistent_coach_knvb }),
	HEAD_COACH (Role.COACHING_STAFF, new String[] {"KNKV" }, new int[] {R.string.function_head_coach }),
	ASSISTENT_COACH (Role.COACHING_STAFF, new String[] {"KNKV", "KNBSB", "NBB" }, new int[] {R.string.function_assistent_coach }),
	ASSISTENT_FLAGGER (Role.COACHING_STAFF, new String[] {"KNVB" }, new int[] {R.string.function_assistent_flagger }),
	TRAINER (Role.COACHING_STAFF, new String[] {}, new int[] {R.string.function_trainer }),
	RECTRAINER (Role.COACHING_STAFF, new String[] {"KNVB" }, new int[] {R.string.function_rec_trainer }),
	KEEP_TRAIN (Role.COACHING_STAFF, new String[] {}, new int[] {R.string.function_keeper_trainer }),
	KEEPTRAIN (Role.COACHING_STAFF, new String[] {"KNVB" }, new int[] {R.string.function_keeper_trainer }),
	TEAMLEADER (Role.COACHING_STAFF, new String[] {"NHV" }, new int[] {R.string.function_team_leader }),

	// medical staff
	DOCTOR (Role.MEDICAL_STAFF, new String[] {"KNKV", "KNZB", "KNBSB" }, new int[] {R.string.function_doctor_knkv, R.string.function_doctor, R.string.function_doctor }),
	PHYSIOTHERAPIST (Role.MEDICAL_STAFF, new String[] {"KNKV", "KNZB", "KNVB", "KNBSB" }, new int[] {R.string.function_physiotherapist }),
	MASSEUR (Role.MEDICAL_STAFF, new String[] {"KNVB" }, new int[] {R.string.function_masseur }),

	// other staff
	MATERIALMAN (Role.OTHER_STAFF, new String[] {"KNKV", "KNBSB", "KNVB" }, new int[] {R.string.function_materialman }),
	MATCHCOORDINATOR (Role.OTHER_STAFF, new String[] {"KNKV" }, new int[] {R.string.function_matchcoordinator }),
	CLUBOFFICIAL (Role.OTHER_STAFF, new String[] {"KNKV" }, new int[] {R.string.function_club_official }),
	ATTENDANT (Role.OTHER_STAFF, new String[] {"NHV" }, new int[] {R.string.function_attendant }),
	TEAM_SCORER (Role.OTHER_STAFF, new String[] {"KNBSB" }, new int[] {R.string.function_team_scorer }),
	TEAMMANAGER (Role.OTHER_STAFF, new String[] {"KNKV", "KNZB", "KNVB", "KNBSB", "NBB" }, new int[] {R.string.function_teammanager }),
	DEFAULT (Role.OTHER_STAFF, new String[] {"KNKV", "KNBSB"}, new int[] {R.string.function_default });

	private Role role;
	private int[] textIds;
	/**
	 * federations and textIds are parallel arrays where textIds[i] labels federations[i], unless
	 * textIds has a single entry, which then serves every federation.
	 */
	private String[] federations;

	private Function(Role role, String[] federations, int[] textIds) {
		this.role = role;
		this.textIds = textIds;
		this.federations = federations;
	}

	/**
	 * Matches the exact, case-sensitive constant name and returns null when none matches; code
	 * must not be null, since code.equals is called on it.
	 */
	public static Function fromCode(String code) {
		for (Function function : values()) {
			if (code.equals(function.name())) {
				return function;
			}
		}
		return null;
	}

	/**
	 * Returns, in declaration order, the player positions offered by the given federation;
	 * constants with an empty federations array never match, and a null or unlisted federation
	 * yields an empty list.
	 */
	public static List<Function> alternativesForPlayerDefault(String federation) {
		List<Function> result = new ArrayList<Function>();
		for (Function function : Function.values()) {
			if (Role.PLAYER_DEFAULT == function.role) {
				for (String f : function.federations) {
					if (f.equals(federation)) {
						result.add(function);
						// Stopping at the first match adds a constant at most once even if its
						// array repeats a federation.
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Mirrors alternativesForPlayerDefault for any role other than PLAYER_DEFAULT; TRAINER and
	 * KEEP_TRAIN list no federations, so they never appear in either list.
	 */
	public static List<Function> alternativesForNonPlayerDefault(String federation) {
		List<Function> result = new ArrayList<Function>();
		for (Function function : Function.values()) {
			if (Role.PLAYER_DEFAULT != function.role) {
				for (String f : function.federations) {
					if (f.equals(federation)) {
						result.add(function);
						break;
					}
				}
			}
		}
		return result;
	}

	public int getTextId(String federation) {
		// One id is used whatever the federation, as for PHYSIOTHERAPIST, whose four federations
		// share a single label.
		if (textIds.length == 1) {
			return textIds[0];
		} else {
			// Otherwise the federation's index selects the label: COACH lists four federations and
			// four ids, so its third federation gets function_coach_knvb.
			for (int i = 0; i < federations.length; i++) {
				if (federations[i].equals(federation)) {
					return textIds[i];
				}
			}
			// A federation the constant does not list, or null, falls back to the first label
			// instead of failing.
			return textIds[0];
		}
	}

	public Role getRole() {
		return role;
	}
}
