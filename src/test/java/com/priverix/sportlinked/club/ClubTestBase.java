package com.priverix.sportlinked.club;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priverix.sportlinked.AppTestBase;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Club;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import server.StubServer;

/**
 * Helpers of the club and person tests: the signed-in shell, its drawer, its screens, requests.
 * The screen is a tall phone, so whole lists are laid out.
 */
@Config(qualifiers = "w360dp-h1600dp")
public abstract class ClubTestBase extends AppTestBase {

	protected static final String EMPTY_FAVORITES = "<message name=\"FavoriteTeam\" type=\"array\"/><message name=\"FavoritePerson\" type=\"array\"/>"
			+ "<message name=\"FavoriteClub\" type=\"array\"/>";

	/** The shell as a signed-in person of union Generic sees it; favourites are served before. */
	protected static NavigationActivity startApp(String personId) throws Exception {
		signInPerson("Generic", personId);
		return Robolectric.buildActivity(NavigationActivity.class).setup().get();
	}



	/** Every tab of the club page answered, so the page shows whole. */
	protected static void serveClub() {
		serve("memberportal/external/club/ProcessQueryContactData", ClubData.CONTACT);
		serve("memberportal/external/club/ProcessQuerySports", ClubData.SPORTS);
		serve("memberportal/external/club/ProcessQueryTeams", ClubData.TEAMS);
		serve("memberportal/external/club/ProcessQueryNewsFeeds", ClubData.NEWS_FEEDS);
		serve("memberportal/external/club/ProcessQueryProgram", ClubData.PROGRAM);
		serve("memberportal/external/club/ProcessQueryWinStatistics", ClubData.WIN_STATISTICS);
		serve("memberportal/external/club/ProcessQueryClubEventPresenceList", ClubData.PRESENCE);
		String avatar = server.getUrl() + "/files/avatar.png";
		server.putFile("tweets.json", ("[" + ClubData.tweet(7, "Sat Mar 02 14:05:00 +0000 2019", "Great win for VV Example 1 #clubapp", "VV Example", avatar) + ","
				+ ClubData.tweet(8, "Sun Mar 03 09:30:00 +0000 2019", "Other club news", "Other Club", avatar) + "]").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		try {
			server.putFile("files/avatar.png", Base64.getDecoder().decode(png(4, 4)));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The match details screen's own services, answered with little, for tests that only open it. */
	protected static void serveMatchDetails() {
		serve("memberportal/external/match/ProcessQueryOfficials", "<message name=\"Officials\"><message name=\"OrderedOfficials\" type=\"array\"/></message>");
		serve("memberportal/external/match/ProcessQueryMatchFacility", "<message name=\"Facility\"><property name=\"Name\" value=\"Sportpark Noord\"/>"
				+ "<message name=\"Address\"><property name=\"StreetName\" value=\"Parklaan\"/><property name=\"AddressNumber\" value=\"1\"/>"
				+ "<property name=\"AddressNumberAppendix\"/><property name=\"City\" value=\"Utrecht\"/><property name=\"ZipCode\" value=\"3511 AB\"/></message>"
				+ "<message name=\"Communication\"><property name=\"Telephone\" value=\"030-7654321\"/></message></message>");
	}

	/** A team page's own services, answered with an empty team, for tests that only open it. */
	protected static void serveTeamPage() {
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForTeam", "<message name=\"Team\"><message name=\"UnboundMatches\">"
				+ "<message name=\"Match\" type=\"array\"/></message><message name=\"TeamManager\" type=\"array\"/><message name=\"Pools\" type=\"array\"/></message>");
		serve("memberportal/external/team/ProcessQueryWinStatistics", "<message name=\"WinStatistics\"><message name=\"EasyOpponents\"><message name=\"Opponents\" type=\"array\"/>"
				+ "</message><message name=\"HardOpponents\"><message name=\"Opponents\" type=\"array\"/></message><message name=\"MatchWinStatistics\">"
				+ "<property name=\"TotalMatches\" value=\"0\"/><property name=\"FirstMatch\" value=\"2015-08-30 14:00:00.000\"/></message></message>");
		serve("memberportal/external/team/ProcessQueryMatchEventStatistics", "<message name=\"MatchEventStatistics\"><message name=\"Person\" type=\"array\"/>"
				+ "<message name=\"Pool\" type=\"array\"/></message>");
	}

	/** Opens the page of club C1 "VV Example" the way its rows open it (ClubViewHolder). */
	protected static ClubFragment openClub(NavigationActivity activity) {
		ClubFragment page = new ClubFragment();
		page.setArguments(new Club("Generic", "C1", "VV Example", "Utrecht").asBundle());
		activity.openFragment(page);
		return waitForScreen(activity, ClubFragment.class);
	}

	/** A tab of the club page, found by its class. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T tab(ClubFragment page, Class<T> type) {
		for (Fragment f : page.getSubFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError(type.getSimpleName());
	}

	/** Clicks the drawer row with this title. */
	protected static void drawer(NavigationActivity activity, String title) {
		ListView list = (ListView) activity.findViewById(R.id.drawer_list);
		waitFor(() -> position(list, title) >= 0);
		int position = position(list, title);
		list.performItemClick(null, position, position);
		waitFor(() -> true);
	}

	/** The drawer row with this title, or -1. */
	protected static int position(NavigationActivity activity, String title) {
		return position((ListView) activity.findViewById(R.id.drawer_list), title);
	}

	private static int position(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.name);
			if (name != null && title.contentEquals(name.getText())) {
				return i;
			}
		}
		return -1;
	}

	/** The screen in the main column. */
	protected static Fragment screen(NavigationActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Waits until the main column shows a screen of this class. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T waitForScreen(NavigationActivity activity, Class<T> type) {
		waitFor(() -> type.isInstance(screen(activity)) && screen(activity).getView() != null);
		return (T) screen(activity);
	}

	/** The requests sent to the service, in order. */
	protected static java.util.List<StubServer.Request> requests(String service) {
		java.util.List<StubServer.Request> list = new java.util.ArrayList<>();
		for (StubServer.Request r : server.getRequests()) {
			if (r.service.equals(service)) {
				list.add(r);
			}
		}
		return list;
	}

	/** The last request sent to the service, or null. */
	protected static StubServer.Request request(String service) {
		StubServer.Request last = null;
		for (StubServer.Request r : server.getRequests()) {
			if (r.service.equals(service)) {
				last = r;
			}
		}
		return last;
	}

	protected static String value(StubServer.Request request, String path) {
		return request.document.getProperty(path) == null ? null : request.document.getProperty(path).getValue();
	}

	/** A PNG of this size, base64 encoded as a Navajo binary value. */
	protected static String png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
