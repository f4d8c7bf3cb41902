/*
 * Holds the shared preference file name, its access mode and the key strings under which settings
 * and user identifiers are stored, so every reader and writer uses one spelling per key.
 */
package com.priverix.sportlinked.constants;

import android.content.Context;

public class Prefs
{
	/**
	 * Name of the preference file; values written under another name are not seen by code using
	 * this one.
	 */
	public static final String PREFS = "GLOBAL";
	/**
	 * Context.MODE_PRIVATE limits the file to the calling app.
	 */
	public static final int MODE = Context.MODE_PRIVATE;

	public static final String VERSION_DIALOG_SCOREBOARD  = "versionDialogScoreboard";
	public static final String APP_VERSION = "appVersion";
	/**
	 * Key styles differ: LOGIN_FLOW_COMPLETED and SHOW_UPLOAD_WARNING are upper case, the rest
	 * camelCase. The string, not the constant name, is what is stored, so changing a string leaves
	 * values saved under the old one unread.
	 */
	public static final String LOGIN_FLOW_COMPLETED = "LOGIN_FLOW_COMPLETED";
	public static final String FIRST_TIME_DRAWER = "firstTimeDrawer";
	public static final String UI_HELP_SPINNER = "uiHelpSpinner";
	public static final String OFFICIAL_FUTURE_ONLY = "officialFutureOnly";
	public static final String GCM_REG_ID = "gcmRegId";
	public static final String PUSH_ENABLED = "pushEnabled";
	public static final String SPLASHSCREEN_TIMESTAMP = "splashScreenTimestamp";

	public static final String PRESENCE_SHOW_STAFF = "presenceShowStaff";
	public static final String TEAM_STATISTICS_SHOW_STAFF = "teamStatisticsShowStaff";
	public static final String TEAM_STATISTICS_SHOW_NON_SELECTION = "teamStatisticsShowNonSelection";
	public static final String DESCENDING_CLOCK = "descendingClock";
	public static final String SHOW_UPLOAD_WARNING = "SHOW_UPLOAD_WARNING";
	public static final String STATISTICS_SINCE = "statisticsSince";
	public static final String STATISTICS_SINCE_HELP = "statisticsSinceHelp";

	public static final String REPLICATION = "replication";
	/**
	 * The constant name and the stored key differ: PERSON_ID_IN_CLUB writes under
	 * personInternalId, so a rename must keep the string.
	 */
	public static final String PERSON_ID_IN_CLUB = "personInternalId";
	public static final String USER_ID = "userId";
	public static final String GUEST_USER = "guestUser";
	public static final String USERNAME = "username";
	public static final String PERSON_ID = "personId";
	public static final String UNION_ID = "unionId";
	public static final String CLUB_ID = "clubId";
	public static final String PRIMARY_CLUB_ID = "primaryClubId";
	public static final String PRIMARY_CLUB_NAME = "primaryClubName";
	public static final String PUBLIC_USERID = "publicUserId";

	public static final String RANKING_MODE = "rankingMode";
	public static final String RESULTS_MODE = "resultsMode";
	public static final String HOME_SHOW_TWITTER = "homeShowTwitter";
	public static final String HOME_SHOW_NOTIFICATIONS = "homeShowNotifications";

	public static final String PROGRAM_SHOWMATCHSECRETARY = "programShowMatchSecretary";
	public static final String PROGRAM_SHOWVOLUNTEER = "programShowVolunteer";
	public static final String PROGRAM_SHOWOFFICIAL = "programShowOfficial";
	public static final String PROGRAM_SHOWOFFICIALBLACKOUT = "programShowOfficialBlackOut";
	public static final String PROGRAM_SHOWTRAINING = "programShowTraining";
	public static final String PROGRAM_SHOWCLUBEVENT = "programShowClubEvent";
	public static final String PROGRAM_SHOWTEAMMEMBERMATCH = "programShowTeamMemberMatch";
}
