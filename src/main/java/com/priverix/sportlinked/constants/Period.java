/*
 * Models match periods for several federations, each with a Sportlink code, a string resource id
 * and flags for playable, optional and last. getAllPeriods picks the ordered period list for a
 * fairplay value and the extended and penalty-shoot-out flags. fromCode, getPlayPeriods and filter
 * all search or narrow that list, so a code is resolved only among the chosen federation's
 * periods. getPlayingTime reads the net playing time from DWFManager, and compare orders periods
 * by declaration position with nulls last.
 */
package com.priverix.sportlinked.constants;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Declaration order is what compare uses, so moving a constant changes sort order; sportlinkCode
 * values are not unique, e.g. 11 is used by both FIRST_HALF and FIRST_PERIOD.
 */
public enum Period
{
	/**
	 * EMPTY is only in the values() list that getAllPeriods returns for an unmatched fairplay
	 * value, and fromCode returns it as the fallback outside KNBSB.
	 */
	EMPTY(-1, R.string.empty, false, true, false),

	START(10, R.string.period_start, false, true, false),
	FIRST_HALF(11, R.string.half_first, true, false, false),
	BREAK(12, R.string.period_break, false, true, false),
	SECOND_HALF(13, R.string.half_second, true, false, true),

	/**
	 * These share codes with the half-based constants: 11 with FIRST_HALF, 13 with SECOND_HALF,
	 * and SECOND_BREAK's 12 with BREAK. KNZB's own list keeps them apart, but in the values()
	 * fallback fromCode(11) yields FIRST_HALF because it is declared first.
	 */
	FIRST_PERIOD(11, R.string.period_first, true, false, false),
	FIRST_BREAK(21, R.string.period_break, false, true, false),
	SECOND_PERIOD(13, R.string.period_second, true, false, false),
	SECOND_BREAK(12, R.string.period_break, false, true, false),
	THIRD_PERIOD(19, R.string.period_third, true, false, false),
	THIRD_BREAK(22, R.string.period_break, false, true, false),
	FOURTH_PERIOD(20, R.string.period_fourth, true, false, true),

	/**
	 * Both extensions are playable and optional, so filter drops them when withOptional is false,
	 * even with onlyPlayable set.
	 */
	FIRST_EXTENSION(15, R.string.period_first_extension, true, true, false),
	SECOND_EXTENSION(16, R.string.period_second_extension, true, true, true),

	/**
	 * Both use code 17; KNZB lists only PENALTY_SHOOTOUT and KNKV/NHV/KNVB only PENALTY, so
	 * fromCode(17) depends on the fairplay value.
	 */
	PENALTY(17, R.string.period_penalty, true, true, true),
	PENALTY_SHOOTOUT(17, R.string.period_penalty_shoot_out, true, true, true),

	/* KNBSB periods */
	FIRST_HALF_1ST_INNING(23, R.string.period_first_half_1st_inning, true, false, false),
	SECOND_HALF_1ST_INNING(24, R.string.period_second_half_1st_inning, true, false, false),
	FIRST_HALF_2ND_INNING(25, R.string.period_first_half_2nd_inning, true, false, false),
	SECOND_HALF_2ND_INNING(26, R.string.period_second_half_2nd_inning, true, false, false),
	FIRST_HALF_3RD_INNING(27, R.string.period_first_half_3rd_inning, true, false, false),
	SECOND_HALF_3RD_INNING(28, R.string.period_second_half_3rd_inning, true, false, false),
	FIRST_HALF_4TH_INNING(29, R.string.period_first_half_4th_inning, true, false, false),
	SECOND_HALF_4TH_INNING(30, R.string.period_second_half_4th_inning, true, false, false),
	FIRST_HALF_5TH_INNING(31, R.string.period_first_half_5th_inning, true, false, false),
	SECOND_HALF_5TH_INNING(32, R.string.period_second_half_5th_inning, true, false, false),
	FIRST_HALF_6TH_INNING(33, R.string.period_first_half_6th_inning, true, false, false),
	SECOND_HALF_6TH_INNING(34, R.string.period_second_half_6th_inning, true, false, false),
	FIRST_HALF_7TH_INNING(35, R.string.period_first_half_7th_inning, true, false, false),
	SECOND_HALF_7TH_INNING(36, R.string.period_second_half_7th_inning, true, false, false),
	FIRST_HALF_8TH_INNING(37, R.string.period_first_half_8th_inning, true, false, false),
	SECOND_HALF_8TH_INNING(38, R.string.period_second_half_8th_inning, true, false, false),
	FIRST_HALF_9TH_INNING(39, R.string.period_first_half_9th_inning, true, false, false),
	SECOND_HALF_9TH_INNING(40, R.string.period_second_half_9th_inning, true, false, false),
	FIRST_HALF_10TH_INNING(41, R.string.period_first_half_10th_inning, true, false, false),
	SECOND_HALF_10TH_INNING(42, R.string.period_second_half_10th_inning, true, false, false),
	FIRST_HALF_11TH_INNING(43, R.string.period_first_half_11th_inning, true, false, false),
	SECOND_HALF_11TH_INNING(44, R.string.period_second_half_11th_inning, true, false, false),
	FIRST_HALF_12TH_INNING(45, R.string.period_first_half_12th_inning, true, false, false),
	SECOND_HALF_12TH_INNING(46, R.string.period_second_half_12th_inning, true, false, false),
	FIRST_HALF_13TH_INNING(47, R.string.period_first_half_13th_inning, true, false, false),
	SECOND_HALF_13TH_INNING(48, R.string.period_second_half_13th_inning, true, false, false),
	FIRST_HALF_14TH_INNING(49, R.string.period_first_half_14th_inning, true, false, false),
	SECOND_HALF_14TH_INNING(50, R.string.period_second_half_14th_inning, true, false, false),
	FIRST_HALF_15TH_INNING(51, R.string.period_first_half_15th_inning, true, false, false),
	SECOND_HALF_15TH_INNING(52, R.string.period_second_half_15th_inning, true, false, false),
	FIRST_HALF_16TH_INNING(53, R.string.period_first_half_16th_inning, true, false, false),
	SECOND_HALF_16TH_INNING(54, R.string.period_second_half_16th_inning, true, false, false),

	/* KNBSB extensions */
	FIRST_HALF_EXTENSION(55, R.string.period_first_half_extension, true, false, false),
	SECOND_HALF_EXTENSION(56, R.string.period_second_half_extension, true, false, false),

	/* NBB periods */
	FIRST_QUARTER(61, R.string.period_first_quarter, true, false, false),
	SECOND_QUARTER(62, R.string.period_second_quarter, true, false, false),
	THIRD_QUARTER(63, R.string.period_third_quarter, true, false, false),
	FOURTH_QUARTER(64, R.string.period_fourth_quarter, true, false, false),
	FIRST_PERIOD_NBB(65, R.string.period_first, true, false, false),
	SECOND_PERIOD_NBB(66, R.string.period_second, true, false, false),
	THIRD_PERIOD_NBB(67, R.string.period_third, true, false, false),
	FOURTH_PERIOD_NBB(68, R.string.period_fourth, true, false, false),
	FIFTH_PERIOD_NBB(69, R.string.period_fifth, true, false, false),
	SIXTH_PERIOD_NBB(70, R.string.period_sixth, true, false, false),
	SEVENTH_PERIOD_NBB(71, R.string.period_seventh, true, false, false),
	EIGHT_PERIOD_NBB(72, R.string.period_eight, true, false, false),
	FIRST_PERIOD_EXTENSION(73, R.string.period_first_extension, true, false, false),
	SECOND_PERIOD_EXTENSION(74, R.string.period_second_extension, true, false, false),
	THIRD_PERIOD_EXTENSION(75, R.string.period_third_extension, true, false, false),
	FOURTH_PERIOD_EXTENSION(76, R.string.period_fourth_extension, true, false, false),
	FIFTH_PERIOD_EXTENSION(77, R.string.period_fifth_extension, true, false, false),

	/**
	 * END is declared last, so it has the highest ordinal for compare even though its code is 14.
	 */
	END(14, R.string.period_end, false, true, true);

	/**
	 * Matched by fromCode; not unique across constants.
	 */
	private int sportlinkCode;
	private int textId;
	/**
	 * Kept by getPlayPeriods and by filter with onlyPlayable, and required for a non-zero
	 * getPlayingTime.
	 */
	private boolean playable;
	/**
	 * Set on START, the breaks, the extensions, both penalty periods, EMPTY and END; filter drops
	 * these unless withOptional is true.
	 */
	private boolean optional;
	/**
	 * Set on SECOND_HALF, FOURTH_PERIOD, SECOND_EXTENSION, PENALTY, PENALTY_SHOOTOUT and END; no
	 * KNBSB or NBB constant sets it.
	 */
	private boolean last;

	private Period(int sportlinkCode, int textId, boolean playable, boolean optional, boolean last)
	{
		this.sportlinkCode = sportlinkCode;
		this.textId = textId;
		this.playable = playable;
		this.optional = optional;
		this.last = last;
	}

	/**
	 * Linear search with the first match winning. Example: KNZB with code 12 returns SECOND_BREAK,
	 * while the values() fallback returns BREAK for the same code.
	 */
	public static Period fromCode(String fairplay, int sportlinkCode, boolean extended, boolean penaltyShootOut)
	{
		for (Period p : getAllPeriods(fairplay, extended, penaltyShootOut))
		{
			if (p.sportlinkCode == sportlinkCode)
			{
				return p;
			}
		}

		// The KNBSB list has no EMPTY, so an unknown code falls back to the opening half-inning.
		if (Util.isKNBSB(fairplay))
		{
			return Period.FIRST_HALF_1ST_INNING;
		}

		return Period.EMPTY;
	}

	/**
	 * Equals filter with onlyPlayable and withOptional both true. Example: KNVB with both flags
	 * gives FIRST_HALF, SECOND_HALF, FIRST_EXTENSION, SECOND_EXTENSION, PENALTY.
	 */
	public static Period[] getPlayPeriods(String fairplay, boolean extended, boolean penaltyShootOut)
	{
		List<Period> periods = new ArrayList<Period>();
		for (Period p : getAllPeriods(fairplay, extended, penaltyShootOut))
		{
			if (p.playable)
			{
				periods.add(p);
			}
		}
		return periods.toArray(new Period[periods.size()]);
	}

	/**
	 * Without startWithEmpty the array is returned as is. With it, the copy is one longer with the
	 * source shifted to index 1, and slot 0 stays null rather than EMPTY: 5 KNVB periods give 6
	 * entries with [0] null.
	 */
	public static Period[] getAllPeriods(String fairplay, boolean extended, boolean penaltyShootOut, boolean startWithEmpty)
	{
		Period[] source = getAllPeriods(fairplay, extended, penaltyShootOut);
		Period[] target = source;

		if (startWithEmpty)
		{
			target = new Period[source.length + 1];
			System.arraycopy(source, 0, target, 1, source.length);
		}

		return target;
	}

	/**
	 * The federation checks run in this order and the first true one decides.
	 */
	public static Period[] getAllPeriods(String fairplay, boolean extended, boolean penaltyShootOut)
	{
		if (Util.isKNKV(fairplay) || Util.isNHV(fairplay) || Util.isKNVB(fairplay))
		{
			// Extended alone adds only PENALTY; penaltyShootOut adds both extensions plus PENALTY,
			// whatever extended is.
			return !extended && !penaltyShootOut
				? new Period[] {START, FIRST_HALF, BREAK, SECOND_HALF, END}
				: (!penaltyShootOut
					? new Period[] {START, FIRST_HALF, BREAK, SECOND_HALF, PENALTY, END}
					: new Period[] {START, FIRST_HALF, BREAK, SECOND_HALF, FIRST_EXTENSION, SECOND_EXTENSION, PENALTY, END});
		}
		else if (Util.isKNZB(fairplay))
		{
				// penaltyShootOut is ignored here; extended appends PENALTY_SHOOTOUT before END.
				return (!extended
					? new Period[] {START, FIRST_PERIOD, FIRST_BREAK, SECOND_PERIOD, SECOND_BREAK, THIRD_PERIOD, THIRD_BREAK, FOURTH_PERIOD, END}
					: new Period[] {START, FIRST_PERIOD, FIRST_BREAK, SECOND_PERIOD, SECOND_BREAK, THIRD_PERIOD, THIRD_BREAK, FOURTH_PERIOD, PENALTY_SHOOTOUT, END});
		}
		else if (Util.isKNBSB(fairplay))
		{
			// 32 half-innings, or 34 with the two extension halves when either flag is set.
			return !extended && !penaltyShootOut
				? new Period[] {FIRST_HALF_1ST_INNING, SECOND_HALF_1ST_INNING, FIRST_HALF_2ND_INNING, SECOND_HALF_2ND_INNING, FIRST_HALF_3RD_INNING, SECOND_HALF_3RD_INNING, FIRST_HALF_4TH_INNING, SECOND_HALF_4TH_INNING, FIRST_HALF_5TH_INNING, SECOND_HALF_5TH_INNING, FIRST_HALF_6TH_INNING, SECOND_HALF_6TH_INNING, FIRST_HALF_7TH_INNING, SECOND_HALF_7TH_INNING, FIRST_HALF_8TH_INNING, SECOND_HALF_8TH_INNING, FIRST_HALF_9TH_INNING, SECOND_HALF_9TH_INNING, FIRST_HALF_10TH_INNING, SECOND_HALF_10TH_INNING, FIRST_HALF_11TH_INNING, SECOND_HALF_11TH_INNING, FIRST_HALF_12TH_INNING, SECOND_HALF_12TH_INNING, FIRST_HALF_13TH_INNING, SECOND_HALF_13TH_INNING, FIRST_HALF_14TH_INNING, SECOND_HALF_14TH_INNING, FIRST_HALF_15TH_INNING, SECOND_HALF_15TH_INNING, FIRST_HALF_16TH_INNING, SECOND_HALF_16TH_INNING}
				: new Period[] {FIRST_HALF_1ST_INNING, SECOND_HALF_1ST_INNING, FIRST_HALF_2ND_INNING, SECOND_HALF_2ND_INNING, FIRST_HALF_3RD_INNING, SECOND_HALF_3RD_INNING, FIRST_HALF_4TH_INNING, SECOND_HALF_4TH_INNING, FIRST_HALF_5TH_INNING, SECOND_HALF_5TH_INNING, FIRST_HALF_6TH_INNING, SECOND_HALF_6TH_INNING, FIRST_HALF_7TH_INNING, SECOND_HALF_7TH_INNING, FIRST_HALF_8TH_INNING, SECOND_HALF_8TH_INNING, FIRST_HALF_9TH_INNING, SECOND_HALF_9TH_INNING, FIRST_HALF_10TH_INNING, SECOND_HALF_10TH_INNING, FIRST_HALF_11TH_INNING, SECOND_HALF_11TH_INNING, FIRST_HALF_12TH_INNING, SECOND_HALF_12TH_INNING, FIRST_HALF_13TH_INNING, SECOND_HALF_13TH_INNING, FIRST_HALF_14TH_INNING, SECOND_HALF_14TH_INNING, FIRST_HALF_15TH_INNING, SECOND_HALF_15TH_INNING, FIRST_HALF_16TH_INNING, SECOND_HALF_16TH_INNING, FIRST_HALF_EXTENSION, SECOND_HALF_EXTENSION};
		}
		else if (Util.isNBB(fairplay))
		{
			// Both flags are ignored, so the extension periods are always listed.
			return new Period[] {FIRST_QUARTER, SECOND_QUARTER, THIRD_QUARTER, FOURTH_QUARTER, FIRST_PERIOD_EXTENSION, SECOND_PERIOD_EXTENSION, THIRD_PERIOD_EXTENSION, FOURTH_PERIOD_EXTENSION, FIFTH_PERIOD_EXTENSION};
		}
		else
		{
			// Every constant, EMPTY and all federations included, in declaration order.
			return Period.values();
		}
	}

	/**
	 * Example: KNVB with no flags, onlyPlayable false and withOptional false keeps only FIRST_HALF
	 * and SECOND_HALF, since START, BREAK and END are optional. fairplay comes last here, unlike
	 * in getAllPeriods.
	 */
	public static Period[] filter(boolean extended, boolean penaltyShootOut, boolean onlyPlayable, boolean withOptional, String fairplay)
	{
		List<Period> periods = new ArrayList<Period>();
		for (Period p : getAllPeriods(fairplay, extended, penaltyShootOut))
		{
			if ((!onlyPlayable || p.playable) && (!p.optional || withOptional))
			{
				periods.add(p);
			}
		}
		return periods.toArray(new Period[periods.size()]);
	}

	public int getSportlinkCode()
	{
		return sportlinkCode;
	}

	public int getTextId()
	{
		return textId;
	}

	public boolean isPlayable()
	{
		return playable;
	}

	/**
	 * The float cast keeps the quarter's fraction before scaling: a net time of 42 gives 10.5 * 60
	 * = 630, where integer division would give 600. KNZB's PENALTY_SHOOTOUT is playable and not an
	 * extension, so it gets the quarter value too.
	 */
	public int getPlayingTime(String fairplay)
	{
		// Only KNZB and NBB: extension periods take 300, other playable periods a quarter of the net playing time times 60
		return (Util.isKNZB(fairplay) || Util.isNBB(fairplay)) && isPlayable()
			? (this == FIRST_PERIOD_EXTENSION || this == SECOND_PERIOD_EXTENSION
				|| this == THIRD_PERIOD_EXTENSION || this == FOURTH_PERIOD_EXTENSION || this == FIFTH_PERIOD_EXTENSION
				?
				 300
				: (int) ((float) DWFManager.getNetPlayingTime() / 4 * 60))
			: 0;
	}

	public boolean isLast()
	{
		return last;
	}

	/**
	 * Usable as a Comparator body. Null sorts after any period, two nulls are equal, and otherwise
	 * ordinal decides, not sportlinkCode: FIRST_QUARTER (61) sorts before END (14).
	 */
	public static int compare(Period p1, Period p2)
	{
		return p1 == null && p2 != null
			? 1
			: p1 != null && p2 == null
				? -1
				: p1 != null && p2 != null
					? (p1.ordinal() < p2.ordinal()
						? -1
						: (p1.ordinal() > p2.ordinal()
							? 1
							: 0))
					: 0;
	}
}
