/*
 * Drives the club page inside the signed-in shell under Robolectric. Each test answers the backend
 * services with canned XML and reaches a ClubFragment in one of several ways: a favourite row, a
 * drawer entry, the favourite search, or opening it directly. It then checks what the header, star
 * and tabs show and which requests the page sent. The star tests follow one favourite through
 * three things at once: the two star views' visibility, the request the stub server recorded, and
 * the Favorites cache for the page's user.
 */
package com.priverix.sportlinked.club;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.favorites.FavoritesFragment;
import com.priverix.sportlinked.favorites.FavoritesSearchFragment;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.Favorites;
import com.priverix.sportlinked.model.User;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The club page, opened from the user's rows, with its header and favourite star. */
public class ClubPageTest extends ClubTestBase {

	/**
	 * A favourites answer with empty team and person arrays and one club element, C1 of union
	 * Generic. It is served both for the favourites query and as the insert answer, so after the
	 * star is set the cache holds exactly one club.
	 */
	static final String FAVORITE_CLUB = "<message name=\"FavoriteTeam\" type=\"array\"/><message name=\"FavoritePerson\" type=\"array\"/>"
			+ "<message name=\"FavoriteClub\" type=\"array\"><message name=\"FavoriteClub\" type=\"array_element\"><property name=\"UnionId\" value=\"Generic\"/>"
			+ "<property name=\"ClubId\" value=\"C1\"/><property name=\"ClubName\" value=\"VV Example\"/><property name=\"City\" value=\"Utrecht\"/></message></message>";

	@Test
	public void clubPageFromFavouriteRowShowsNameCityLogo() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", FAVORITE_CLUB);
		serveClub();
		// The logo answer is a 30 by 20 PNG built at run time. The later wait checks for width 30,
		// which tells this served logo apart from any other drawable the image view may show
		// first.
		serve("memberportal/external/image/ProcessQueryClubLogo", "<message name=\"Binary\"><property name=\"Binary\" type=\"binary\" value=\"" + png(30, 20) + "\"/></message>");
		NavigationActivity activity = startApp("P1");

		drawer(activity, activity.getString(R.string.favorites));
		FavoritesFragment favorites = waitForScreen(activity, FavoritesFragment.class);
		// Index 2 of the three tabs is the clubs tab (0 persons, 1 teams, 2 clubs). Selecting it
		// before the tabs exist would throw on a null tab.
		waitFor(() -> ((TabLayout) favorites.findViewById(R.id.indicator)).getTabCount() == 3);
		((TabLayout) favorites.findViewById(R.id.indicator)).getTabAt(2).select();
		// This expects the favourites fragment's child fragments to be held in tab order, so the
		// third one owns the clubs list.
		RecyclerView clubs = (RecyclerView) favorites.getChildFragmentManager().getFragments().get(2).getView().findViewById(R.id.list);
		// The list fills only after the favourites answer is parsed. Waiting for the name as well
		// avoids clicking a row that is still empty.
		waitFor(() -> clubs.getChildCount() > 0 && texts(clubs).contains("VV Example"));
		// The clubs list holds the single served club, so its first child is VV Example.
		clubs.getChildAt(0).performClick();

		ClubFragment page = waitForScreen(activity, ClubFragment.class);
		assertEquals("VV Example", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("Utrecht", ((TextView) page.findViewById(R.id.details)).getText().toString());
		ImageView logo = (ImageView) page.findViewById(R.id.image);
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 30);
		// The club id reaches the logo request from the favourite row's data, not from a separate
		// club query.
		assertEquals("C1", value(requests("memberportal/external/image/ProcessQueryClubLogo").get(0), "Input/ClubId"));
		// The expected Club has null name and city while the page shows both. This therefore
		// expects Club equality to go by union and club id only.
		assertEquals(new Club("Generic", "C1", null, null), page.getFavoritable());
	}

	/**
	 * Native graphics mode lets text layout measure real widths, which the line-count check on the
	 * title below relies on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void starAddsAndRemovesTheClubAsFavourite() throws Exception {
		// With no favourites served, the star has to start in its off state.
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P1");
		ClubFragment page = new ClubFragment();
		page.setArguments(new Club("Generic", "C1", "VV Example", "Utrecht").asBundle());
		activity.openFragment(page);
		waitForScreen(activity, ClubFragment.class);
		View off = page.findViewById(R.id.favorite_off);
		View on = page.findViewById(R.id.favorite_on);
		// The star's state arrives only after the favourites load, so both views are awaited
		// together rather than read at once.
		waitFor(() -> off.getVisibility() == View.VISIBLE && on.getVisibility() == View.GONE);

		// Served just before the click: the insert answer is the new favourites list, and the app
		// is expected to store it in the cache with one club.
		serve("memberportal/external/user/ProcessInsertFavorite", FAVORITE_CLUB);
		off.performClick();
		// All three conditions are awaited together: the request was sent, the star turned on, and
		// the cache holds one club. Any one of them alone could pass before the others settle.
		waitFor(() -> request("memberportal/external/user/ProcessInsertFavorite") != null && on.getVisibility() == View.VISIBLE
				&& ((Favorites) Cache.fromCache(Cache.CacheType.Favorites, page.getUser())).getFavoriteClubs().size() == 1);
		StubServer.Request insert = request("memberportal/external/user/ProcessInsertFavorite");
		// The request is sent for the club's union, Generic here, as the stub server recorded it.
		assertEquals("Generic", insert.union);
		assertEquals("CLUB", value(insert, "Input/ObjectType"));
		assertEquals("C1", value(insert, "Input/ObjectId"));
		assertEquals(View.GONE, off.getVisibility());
		// With the star shown beside it, the club name has to wrap to at most two lines.
		assertTrue(lines(page.getView(), R.id.title) <= 2);
		// The favourite's visit counts, so the drawer lists it.
		waitFor(() -> position(activity, "VV Example") >= 0);

		// The delete answer is the empty favourites list, so the cache should drop back to no
		// clubs.
		serve("memberportal/external/user/ProcessDeleteFavorite", EMPTY_FAVORITES);
		on.performClick();
		waitFor(() -> request("memberportal/external/user/ProcessDeleteFavorite") != null && off.getVisibility() == View.VISIBLE
				&& ((Favorites) Cache.fromCache(Cache.CacheType.Favorites, page.getUser())).getFavoriteClubs().isEmpty());
		// Removal sends the same club id that the insert sent.
		assertEquals("C1", value(request("memberportal/external/user/ProcessDeleteFavorite"), "Input/ObjectId"));
		assertEquals(View.GONE, on.getVisibility());
	}

	@Test
	public void ownClubEntryOfAClubPersonOpensTheNamedClubPage() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		// The club query is the only source of the club's name and city here, because the drawer
		// entry knows just the stored club id.
		serve("memberportal/external/user/ProcessQueryClubs", "<message name=\"Club\" type=\"array\"><message name=\"Club\" type=\"array_element\">"
				+ "<property name=\"ClubId\" value=\"C1\"/><property name=\"ClubName\" value=\"VV Example\"/><property name=\"City\" value=\"Utrecht\"/></message></message>");
		serveClub();
		// The preference keys are written after signInPerson and before the activity is built.
		// resetUser follows the write so the shell reads the club person from the changed
		// preferences.
		signInPerson("Generic", "P1");
		// A club person: the login answer held the person's club.
		RuntimeEnvironment.getApplication().getSharedPreferences("GLOBAL", 0).edit().putString("clubId", "C1").putString("personInternalId", "77").commit();
		User.resetUser();
		// Built directly instead of through startApp, which would call signInPerson again.
		NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();

		drawer(activity, activity.getString(R.string.club_details));
		ClubFragment page = waitForScreen(activity, ClubFragment.class);
		assertEquals("VV Example", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("Utrecht", ((TextView) page.findViewById(R.id.details)).getText().toString());
		// The club query is keyed by the clubId written into the preferences above.
		assertEquals("C1", value(request("memberportal/external/user/ProcessQueryClubs"), "Input/ClubId"));
		// The contact e-mail comes from the served club contact data, which shows the page's tabs
		// loaded for C1.
		waitFor(() -> texts(page.getView()).contains("info@vvexample.example"));
	}

	@Test
	public void leavingThePageBeforeItsTabsDataArriveKeepsTheAppRunning() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P1");
		// Opens the club page and leaves it before its tab services answer. The answers that
		// arrive later must not bring the page back or stop the app.
		leaveBeforeTheAnswers(activity, () -> openClub(activity), () -> !(screen(activity) instanceof ClubFragment));
		assertFalse(screen(activity) instanceof ClubFragment);
	}

	@Test
	public void clubTabShowsContactLocationOnTheMapAndSports() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P1");
		ClubGeneralFragment general = tab(openClub(activity), ClubGeneralFragment.class);
		// Waiting for the last sport's text gives the contact, location and sports parts time to
		// fill before they are read.
		waitFor(() -> general.getView() != null && texts(general.getView()).contains("Zaalvoetbal"));

		// The general tab keeps its parts as child fragments tagged with their class's toString.
		View contact = general.getChildFragmentManager().findFragmentByTag(ClubContactFragment.class.toString()).getView();
		// Each view's text is followed by a newline. The club name is shown in capitals and the
		// founding date in long Dutch form.
		assertEquals("VV EXAMPLE\ninfo@vvexample.example\nwww.vvexample.example\n030-1234567\n" + activity.getString(R.string.club_founded) + "\n1 mei 1920\n", texts(contact));
		View location = general.getChildFragmentManager().findFragmentByTag(ClubLocationFragment.class.toString()).getView();
		assertTrue(location.findViewById(R.id.maps) instanceof MapView);
		assertEquals("Sportpark Noord\nParklaan 1\n3511 AB Utrecht\n030-7654321\n" + activity.getString(R.string.ui_navigate) + "\n", texts(location));
		View sports = general.getChildFragmentManager().findFragmentByTag(ClubSportFragment.class.toString()).getView();
		// Sports are compared as sets because their order on screen is not asserted.
		assertEquals(new HashSet<>(Arrays.asList("Voetbal", "Zaalvoetbal")), new HashSet<>(Arrays.asList(texts(sports.findViewById(R.id.sports)).split("\n"))));

		location.findViewById(R.id.navigate).performClick();
		// The navigation query joins the facility street and city with plus signs; the zip code is
		// not part of it.
		assertEquals("google.navigation:q=Parklaan+1+Utrecht", shadowOf(activity).getNextStartedActivity().getData().toString());
		location.findViewById(R.id.maps).performClick();
		// A tap on the map opens a geo URI with the same query and position 0,0, so the receiving
		// app searches by address.
		assertEquals("geo:0,0?q=Parklaan+1+Utrecht", shadowOf(activity).getNextStartedActivity().getData().toString());
		// The facility phone number is offered to the dialler with ACTION_DIAL, which does not
		// place the call.
		location.findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:030-7654321", dial.getData().toString());
	}

	@Test
	public void clubTabWithoutFacilityAddressAndZipCodeShowsNoNull() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		// Each replace removes one property from the served contact data. The strings must match
		// the data exactly, or the property stays and the case is not tested.
		serve("memberportal/external/club/ProcessQueryContactData", ClubData.CONTACT.replace("<property name=\"FacilityAddress\" value=\"Parklaan 1\"/>", "")
				.replace("<property name=\"FacilityZipCode\" value=\"3511 AB\"/>", ""));
		NavigationActivity activity = startApp("P1");
		ClubGeneralFragment general = tab(openClub(activity), ClubGeneralFragment.class);
		waitFor(() -> general.getView() != null && texts(general.getView()).contains("Zaalvoetbal"));

		View location = general.getChildFragmentManager().findFragmentByTag(ClubLocationFragment.class.toString()).getView();
		waitFor(() -> texts(location).contains("Sportpark Noord"));
		assertTrue(texts(location), texts(location).contains("Utrecht"));
		// A missing address or zip code must leave the field out rather than print the word null.
		assertFalse(texts(location), texts(location).contains("null"));
		location.findViewById(R.id.navigate).performClick();
		// With no street address there is nothing to navigate to, so the tap starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void newsTabShowsTheTweetsItsFollowStringFinds() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P1");
		ClubFragment page = openClub(activity);
		ClubNewsFragment news = tab(page, ClubNewsFragment.class);
		RecyclerView list = (RecyclerView) news.getView().findViewById(R.id.list);
		// Two tweets are served, but the list must hold exactly one row: the VV Example tweet.
		waitFor(() -> list.getChildCount() == 1 && texts(list).contains("Great win for VV Example 1 #clubapp"));
		// A news row starts with the author's name before the tweet text.
		assertTrue(texts(list).startsWith("VV Example\n"));
		assertFalse(texts(list).contains("Other club news"));
		// The news feed query is made for the open club, C1.
		assertEquals("C1", value(request("memberportal/external/club/ProcessQueryNewsFeeds"), "Input/ClubId"));
	}

	@Test
	public void aRefusedFavouriteShowsWhyAndPutsTheStarBack() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P1");
		ClubFragment page = openClub(activity);
		View off = page.findViewById(R.id.favorite_off);
		View on = page.findViewById(R.id.favorite_on);
		waitFor(() -> off.getVisibility() == View.VISIBLE);

		// The insert is answered with a condition error instead of a favourites list. Its
		// description is what the user should see.
		serve("memberportal/external/user/ProcessInsertFavorite", "<message name=\"ConditionErrors\" type=\"array\"><message name=\"ConditionErrors\" type=\"array_element\">"
				+ "<property name=\"Id\" value=\"MAX_FAVORITES\"/><property name=\"Description\" value=\"You follow too many clubs\"/></message></message>");
		off.performClick();
		// The star turns at once, and turns back when the server refuses.
		assertEquals(View.VISIBLE, on.getVisibility());
		// The error text and the star turning back are awaited together, since both follow the
		// same refused answer.
		waitFor(() -> texts(activity).contains("You follow too many clubs") && off.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, on.getVisibility());
		// A refused insert leaves the cached favourites as they were, with no club.
		assertTrue(((Favorites) Cache.fromCache(Cache.CacheType.Favorites, page.getUser())).getFavoriteClubs().isEmpty());
	}

	@Test
	public void clubFoundByTheFavouriteSearchOpensItsPage() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serve("memberportal/external/user/ProcessSearchFavorites", "<message name=\"SearchResults\" type=\"array\"><message name=\"SearchResults\" type=\"array_element\">"
				+ "<property name=\"UnionId\" value=\"Generic\"/><property name=\"ClubId\" value=\"C1\"/><property name=\"ClubName\" value=\"VV Example\"/>"
				+ "<property name=\"City\" value=\"Utrecht\"/></message></message>");
		serveClub();
		NavigationActivity activity = startApp("P1");
		drawer(activity, activity.getString(R.string.favorites));
		FavoritesFragment favorites = waitForScreen(activity, FavoritesFragment.class);
		waitFor(() -> ((TabLayout) favorites.findViewById(R.id.indicator)).getTabCount() == 3);
		((TabLayout) favorites.findViewById(R.id.indicator)).getTabAt(2).select();
		// A wait whose condition is always true lets pending main-looper work run, so the options
		// menu for the selected tab exists before it is used.
		waitFor(() -> true);
		// The menu item with id 1 is the action that opens the favourite search here.
		shadowOf(activity).getOptionsMenu().performIdentifierAction(1, 0);
		FavoritesSearchFragment search = waitForScreen(activity, FavoritesSearchFragment.class);
		((EditText) search.findViewById(R.id.query)).setText("example");
		search.findViewById(R.id.search).performClick();
		RecyclerView results = (RecyclerView) search.findViewById(R.id.list);
		waitFor(() -> texts(results).contains("VV Example"));
		// The search kind follows the tab shown when it was opened, so selecting the clubs tab
		// sends CLUB.
		assertEquals("CLUB", value(request("memberportal/external/user/ProcessSearchFavorites"), "Input/ObjectType"));
		// Uses the row lookup that ClubTabsTest shares with this test.
		ClubTabsTest.row(results, "VV Example").performClick();

		ClubFragment page = waitForScreen(activity, ClubFragment.class);
		assertEquals("VV Example", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("Utrecht", ((TextView) page.findViewById(R.id.details)).getText().toString());
	}
}
