package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.widget.ImageView;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.dwf.DWFAsync;
import com.priverix.sportlinked.dwf.live.DWFLiveActivity;
import com.priverix.sportlinked.team.TeamAsync;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A team's identity plus an ordered list of its members. The same object is the cache owner for
 * the per-team services. Which TeamMember subclass the list holds depends on the loader used.
 */
public class Team extends ArrayList<TeamMember> implements Favoritable, Searchable, Serializable {

	private static final long serialVersionUID = -3395170563413412871L;

	protected static final String BUNDLE_TAG = "team";

	private String unionId;
	private int teamId;
	private String clubId;
	private String teamName;
	private String sportDescription;
	/**
	 * One of the Person.GENDER_* values.
	 */
	private int gender;

	/**
	 * Members removed since the last load; their delete elements are sent before the others.
	 */
	private List<TeamMember> removed = new ArrayList<TeamMember>();
	private List<TeamMember> quickSearchPlayers = new ArrayList<TeamMember>();
	private List<TeamMember> quickSearchStaff = new ArrayList<TeamMember>();

	private String mongoId;
	private transient Message mongo;

	private boolean playAuthorizationEnabled;

	private transient volatile long lastSaveTime;

	public Team(String unionId, int teamId, String clubId, String teamName, String sportDescription, int gender) {
		this.unionId = unionId;
		this.teamId = teamId;
		this.clubId = clubId;
		this.teamName = teamName;
		this.sportDescription = sportDescription;
		this.gender = gender;
	}

	/**
	 * Copies the identity only. The new team starts without members, removed members or quick
	 * search lists.
	 */
	public Team(Team team) {
		this(team.unionId, team.teamId, team.clubId, team.teamName, team.sportDescription, team.gender);
		this.mongoId = team.mongoId;
		this.mongo = team.mongo;
		this.playAuthorizationEnabled = team.playAuthorizationEnabled;
	}

	@Override
	public String getUnionId() {
		return unionId;
	}

	public int getTeamId() {
		return teamId;
	}

	public String getClubId() {
		return clubId;
	}

	public String getTeamName() {
		return teamName;
	}

	public String getSportDescription() {
		return sportDescription;
	}

	public int getGender() {
		return gender;
	}

	/**
	 * The sport, followed by the gender of the team when it is known.
	 */
	public String getInfo(Context context) {
		String info = sportDescription == null ? "" : sportDescription;
		int genderText;
		switch (gender) {
		case Person.GENDER_MALE:
			genderText = R.string.team_gender_male;
			break;
		case Person.GENDER_FEMALE:
			genderText = R.string.team_gender_female;
			break;
		case Person.GENDER_MIXED:
			genderText = R.string.team_gender_mixed;
			break;
		default:
			return info;
		}
		return info.length() == 0 ? context.getString(genderText) : info + " - " + context.getString(genderText);
	}

	/**
	 * Teams are the same when union and team id match, whatever members they hold. A sub-team from
	 * getPlayers() therefore equals its team.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Team) {
			Team t = (Team) o;
			return teamId == t.teamId && (unionId == null ? t.unionId == null : unionId.equals(t.unionId));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * teamId + (unionId == null ? 0 : unionId.hashCode());
	}

	@Override
	public String getObjectIdForFavorites() {
		return String.valueOf(teamId);
	}

	@Override
	public String getObjectTypeForFavorites() {
		return "TEAM";
	}

	/**
	 * A list put in a Bundle comes back as a plain ArrayList once the Bundle is parcelled, so the
	 * team is wrapped in a holder, as ClubEventGroup does.
	 */
	@Override
	public Bundle asBundle() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_TAG, new TeamHolder(this));
		return bundle;
	}

	/**
	 * Returns null when the bundle holds no team.
	 */
	public static Team fromBundle(Bundle bundle) {
		if (!bundle.containsKey(BUNDLE_TAG)) {
			return null;
		}
		return ((TeamHolder) bundle.getSerializable(BUNDLE_TAG)).getTeam();
	}

	static class TeamHolder implements Serializable {
		private static final long serialVersionUID = 4621047372305520419L;
		private Team team;

		TeamHolder(Team team) {
			this.team = team;
		}

		Team getTeam() {
			return team;
		}
	}

	/**
	 * Shows the logo of the team's club.
	 */
	public void fillImageView(Activity activity, ImageView imageView, boolean loadInBg) {
		new Club(unionId, clubId, teamName, null).fillImageView(activity, imageView, loadInBg);
	}

	@Override
	public String getCacheId() {
		// For example, union "U" and team 12 give "U-12".
		return unionId + "-" + teamId;
	}

	/**
	 * Types not listed start no request. An if chain rather than a switch, because a switch on an
	 * enum compiles to a numbered helper class.
	 */
	@Override
	public void fromServer(Context context, Cache.CacheType type, Async.WebserviceListener listener) {
		if (type == Cache.CacheType.CompetitionDataForTeam) {
			TeamAsync.getCompetitionDataForTeam(context, this, listener);
		} else if (type == Cache.CacheType.Program) {
			TeamAsync.getProgram(context, this, listener);
		} else if (type == Cache.CacheType.TeamWinStatistics) {
			TeamAsync.getWinStatistics(context, this, listener);
		} else if (type == Cache.CacheType.TeamInternalStatistics) {
			TeamAsync.getInternalStatistics(context, this, listener);
		} else if (type == Cache.CacheType.TeamMatchEventStatistics) {
			TeamAsync.getMatchEventStatistics(context, this, listener);
		}
	}

	/**
	 * A removed member is remembered so its delete element is sent on the next save. A member that
	 * was inserted and never saved has nothing to delete on the server.
	 */
	@Override
	public boolean remove(Object o) {
		if (super.remove(o)) {
			if (!((TeamMember) o).isInsert()) {
				removed.add((TeamMember) o);
			}
			return true;
		}
		return false;
	}

	public List<TeamMember> getRemoved() {
		return removed;
	}

	public boolean isPlayAuthorizationEnabled() {
		return playAuthorizationEnabled;
	}

	public void setPlayAuthorizationEnabled(boolean playAuthorizationEnabled) {
		this.playAuthorizationEnabled = playAuthorizationEnabled;
	}

	public String getMongoId() {
		return mongoId;
	}

	public Message getMongo() {
		return mongo;
	}

	public void setMongo(String mongoId, Message mongo) {
		this.mongoId = mongoId;
		this.mongo = mongo;
	}

	/**
	 * Returns the live list, so a pick can be removed from it.
	 */
	public List<TeamMember> getQuickSearch(boolean players) {
		return players ? quickSearchPlayers : quickSearchStaff;
	}

	public void setQuickSearch(Message players, Message staff) {
		quickSearchPlayers.clear();
		quickSearchStaff.clear();
		if (players != null) {
			for (Message element : players.getElements()) {
				quickSearchPlayers.add(new TeamMemberDWFQuickSearch(unionId, element));
			}
		}
		if (staff != null) {
			for (Message element : staff.getElements()) {
				quickSearchStaff.add(new TeamMemberDWFQuickSearch(unionId, element));
			}
		}
	}

	// Sub-teams. Each is a new Team with this identity that shares the member objects.

	public Team getPlayers() {
		Team result = new Team(this);
		for (TeamMember member : this) {
			if (!member.isStaff()) {
				result.add(member);
			}
		}
		return result;
	}

	public Team getStaff() {
		Team result = new Team(this);
		for (TeamMember member : this) {
			if (member.isStaff()) {
				result.add(member);
			}
		}
		return result;
	}

	public Team getBasePlayers() {
		Team result = new Team(this);
		for (TeamMember member : getPlayers()) {
			if (member.isBasePlayer()) {
				result.add(member);
			}
		}
		return result;
	}

	/**
	 * Players who are neither base players nor injured.
	 */
	public Team getSubs() {
		Team result = new Team(this);
		for (TeamMember member : getPlayers()) {
			if (!member.isBasePlayer() && !member.isInjured()) {
				result.add(member);
			}
		}
		return result;
	}

	public Team getInjured() {
		Team result = new Team(this);
		for (TeamMember member : getPlayers()) {
			if (member.isInjured()) {
				result.add(member);
			}
		}
		return result;
	}

	public Team getCoaches() {
		Team result = new Team(this);
		for (TeamMember member : getStaff()) {
			if (member.getFunction() == Function.COACH) {
				result.add(member);
			}
		}
		return result;
	}

	/**
	 * Members that belong to the team; only statistics members know this.
	 */
	public Team getSelection() {
		Team result = new Team(this);
		for (TeamMember member : this) {
			if (member.isTeamPerson()) {
				result.add(member);
			}
		}
		return result;
	}

	public Team getGuests() {
		Team result = new Team(this);
		for (TeamMember member : this) {
			if (!member.isTeamPerson()) {
				result.add(member);
			}
		}
		return result;
	}

	/**
	 * Keeps the first occurrence of every person.
	 */
	public Team unique() {
		Team result = new Team(this);
		Set<String> personIds = new HashSet<String>();
		for (TeamMember member : this) {
			if (member.getPersonId() == null || personIds.add(member.getPersonId())) {
				result.add(member);
			}
		}
		return result;
	}

	/**
	 * Returns null when no member has that person id.
	 */
	public TeamMember getMember(String personId) {
		for (TeamMember member : this) {
			if (member.getPersonId() != null && member.getPersonId().equals(personId)) {
				return member;
			}
		}
		return null;
	}

	/**
	 * Finds a match form member by the index it had in the server's MatchPersons array.
	 */
	public TeamMember getMember(int originalIndex) {
		for (TeamMember member : this) {
			if (member instanceof TeamMemberDWF && ((TeamMemberDWF) member).getOriginalIndex() == originalIndex) {
				return member;
			}
		}
		return null;
	}

	public TeamMemberDWF getCaptain() {
		for (TeamMember member : this) {
			if (member instanceof TeamMemberDWF && ((TeamMemberDWF) member).isCaptain()) {
				return (TeamMemberDWF) member;
			}
		}
		return null;
	}

	/**
	 * The given member becomes the only captain.
	 */
	public void setCaptain(TeamMemberDWF captain) {
		for (TeamMember member : this) {
			if (member instanceof TeamMemberDWF) {
				((TeamMemberDWF) member).setCaptain(false);
			}
		}
		captain.setCaptain(true);
	}

	/**
	 * Counts the base players, only those of the given gender when byGender is set.
	 */
	public int getNrBasePlayers(boolean byGender, int gender) {
		int count = 0;
		for (TeamMember member : getBasePlayers()) {
			if (!byGender || member.getGender() == gender) {
				count++;
			}
		}
		return count;
	}

	/**
	 * True when the member holds this team's highest value for the statistic. A highest value of 0
	 * marks nobody.
	 */
	public boolean isMax(String statistic, TeamMember member) {
		Float value = ((TeamMemberStatisticsBase) member).getStatistics().get(statistic);
		if (value == null || value <= 0) {
			return false;
		}
		for (TeamMember other : this) {
			Float otherValue = ((TeamMemberStatisticsBase) other).getStatistics().get(statistic);
			if (otherValue != null && otherValue > value) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Members whose players pass is still unknown are marked as having one.
	 */
	public void setPlayersPassesOk() {
		for (TeamMember member : this) {
			if (member instanceof TeamMemberDWF && ((TeamMemberDWF) member).hasPlayersPass() == TeamMemberDWF.PLAYERSPASS_UNKNOWN) {
				((TeamMemberDWF) member).setHasPlayersPass(TeamMemberDWF.PLAYERSPASS_PRESENT);
			}
		}
	}

	// Loaders. A null message loads nothing.

	/**
	 * Replaces the members with the match form's persons; the element index is kept as the
	 * member's original index.
	 */
	public void loadFromDWFMessage(Message matchPersons) {
		clear();
		removed.clear();
		if (matchPersons != null) {
			List<Message> elements = matchPersons.getElements();
			for (int i = 0; i < elements.size(); i++) {
				add(new TeamMemberDWF(unionId, elements.get(i), i));
			}
		}
	}

	/**
	 * Adds the lineup members; the caller sorts them.
	 */
	public void loadFromPWFMessage(Message members) {
		if (members != null) {
			for (Message element : members.getElements()) {
				add(new TeamMemberPWF(unionId, element));
			}
		}
	}

	/**
	 * Replaces the members with the server's view of the team, which also forgets the removed
	 * members that have now been deleted.
	 */
	public void loadFromTeamManagerMessage(Message teamPersons) {
		clear();
		removed.clear();
		if (teamPersons != null) {
			for (Message element : teamPersons.getElements()) {
				add(new TeamMemberTeamManager(unionId, element));
			}
		}
	}

	public void loadFromStatisticsMessage(Message persons) {
		if (persons != null) {
			for (Message element : persons.getElements()) {
				add(new TeamMemberMatchEventStatistics(unionId, element));
			}
		}
	}

	public void loadFromInternalStatisticsMessage(Message persons) {
		if (persons != null) {
			for (Message element : persons.getElements()) {
				add(new TeamMemberInternalStatistics(unionId, element));
			}
		}
	}

	/**
	 * Replaces the members with the presence list, sorted as PresenceList sorts.
	 */
	public void loadFromPresenceMessage(Message presenceList) {
		clear();
		if (presenceList != null) {
			for (Message element : presenceList.getElements()) {
				add(new TeamMemberPresence(unionId, element));
			}
		}
		try {
			Collections.sort(this);
		} catch (ArrayIndexOutOfBoundsException e) {
			// a failed sort leaves the list unsorted
		}
	}

	/**
	 * Replaces the members with the car list, sorted as CarList sorts.
	 */
	public void loadFromCarMessage(Message carList) {
		clear();
		if (carList != null) {
			for (Message element : carList.getElements()) {
				add(new TeamMemberCar(unionId, element));
			}
		}
		try {
			Collections.sort(this);
		} catch (ArrayIndexOutOfBoundsException e) {
			// a failed sort leaves the list unsorted
		}
	}

	// Live match form: the state of the members is saved as JSON, like DWFMatchEvents.

	private File getSaveFile(DWFLiveActivity activity) {
		// For example, match 1234 and team 56 give "1234-56.save".
		return new File(activity.getFilesDir(), activity.getMatch().getMatchId() + "-" + teamId + ".save");
	}

	/**
	 * Writes the file at once and uploads it only if no newer save started during the 5 second
	 * wait, so a burst of edits sends one update.
	 */
	public void save(DWFLiveActivity activity) {
		if (activity.isSaveEnabled()) {
			new SaveThread(activity).start();
		}
	}

	private class SaveThread extends Thread {
		private final DWFLiveActivity activity;

		SaveThread(DWFLiveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			long time;
			File teamFile = getSaveFile(activity);
			try {
				synchronized (Team.this) {
					time = Math.max(System.currentTimeMillis(), lastSaveTime + 1);
					lastSaveTime = time;
					JsonWriter writer = new JsonWriter(new FileWriter(teamFile));
					try {
						writeJson(writer);
						writer.flush();
					} finally {
						writer.close();
					}
				}
				sleep(5000);
				if (lastSaveTime == time) {
					DWFAsync.liveUpdateTeam(teamFile, getTeamId(), activity);
				}
			} catch (Exception e) {
				if (Config.DTAP != Config.Dtap.PRODUCTION) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean saveFileExists(DWFLiveActivity activity) {
		return getSaveFile(activity).exists();
	}

	public void load(DWFLiveActivity activity) {
		try {
			readJson(new FileReader(getSaveFile(activity)));
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
	}

	public void load(String teamJson) {
		try {
			readJson(new StringReader(teamJson));
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes {"teamId": .., "members": [{"index": .., "shirtNumber": .., ...}, ...]} for the match
	 * form members.
	 */
	private void writeJson(JsonWriter writer) throws IOException {
		writer.beginObject();
		writer.name("teamId").value(teamId);
		writer.name("members");
		writer.beginArray();
		for (TeamMember member : this) {
			if (member instanceof TeamMemberDWF) {
				TeamMemberDWF dwfMember = (TeamMemberDWF) member;
				writer.beginObject();
				writer.name("index").value(dwfMember.getOriginalIndex());
				writer.name("shirtNumber").value(dwfMember.getShirtNumber());
				writer.name("basePlayer").value(dwfMember.isBasePlayer());
				writer.name("captain").value(dwfMember.isCaptain());
				writer.name("hasPlayed").value(dwfMember.hasPlayed());
				writer.name("playersPass").value(dwfMember.hasPlayersPass());
				writer.name("identification").value(dwfMember.hasIdentification());
				writer.endObject();
			}
		}
		writer.endArray();
		writer.endObject();
	}

	/**
	 * Applies the saved state to the members with the same original index; others are left as
	 * they are.
	 */
	private void readJson(Reader in) throws IOException {
		JsonReader reader = new JsonReader(in);
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				if (!"members".equals(reader.nextName())) {
					reader.skipValue();
					continue;
				}
				reader.beginArray();
				while (reader.hasNext()) {
					readMember(reader);
				}
				reader.endArray();
			}
			reader.endObject();
		} finally {
			reader.close();
		}
	}

	private void readMember(JsonReader reader) throws IOException {
		int index = -1;
		int shirtNumber = -1;
		int playersPass = TeamMemberDWF.PLAYERSPASS_UNKNOWN;
		boolean basePlayer = false, captain = false, hasPlayed = false, identification = false;
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("index".equals(name)) {
				index = reader.nextInt();
			} else if ("shirtNumber".equals(name)) {
				shirtNumber = reader.nextInt();
			} else if ("basePlayer".equals(name)) {
				basePlayer = reader.nextBoolean();
			} else if ("captain".equals(name)) {
				captain = reader.nextBoolean();
			} else if ("hasPlayed".equals(name)) {
				hasPlayed = reader.nextBoolean();
			} else if ("playersPass".equals(name)) {
				playersPass = reader.nextInt();
			} else if ("identification".equals(name)) {
				identification = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		TeamMember member = getMember(index);
		if (member != null) {
			TeamMemberDWF dwfMember = (TeamMemberDWF) member;
			dwfMember.setShirtNumber(shirtNumber);
			dwfMember.setBasePlayer(basePlayer);
			dwfMember.setCaptain(captain);
			dwfMember.setHasPlayed(hasPlayed);
			dwfMember.setHasPlayersPass(playersPass);
			dwfMember.setHasIdentification(identification);
		}
	}

	static class BasePlayersLastComparator implements Comparator {
		final Team team;

		BasePlayersLastComparator(Team team) {
			this.team = team;
		}

		@Override
		public int compare(Object x0, Object x1) {
			// Throws ClassCastException if either argument is not a TeamMember.
			return compareMembers((TeamMember) x0, (TeamMember) x1);
		}

		public int compareMembers(TeamMember t1, TeamMember t2) {
			// Base players sort after all others. Within each group, members sort by ascending shirt
			// number.
			if (t1.isBasePlayer() != t2.isBasePlayer()) {
				return t1.isBasePlayer() ? 1 : -1;
			}
			return t1.getShirtNumber() - t2.getShirtNumber();
		}
	}

}
