/*
 * Tests voting for the best player of a match, starting from a request-to-vote notification parsed
 * out of a stub home answer. Its bundle opens the vote fragment, and the stub server records every
 * service call so each test can check what the app sent. openVote needs a signed-in user and a
 * started activity, because it opens the fragment on that activity and waits for it to become
 * current. One test votes and checks the payload and the home refresh that follows; the other
 * makes that refresh unreadable and checks that the progress dialog still closes.
 */
package com.priverix.sportlinked.manofthematch;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.HomeFragment;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.ManOfTheMatchRequestToVoteNotification;
import com.priverix.sportlinked.volunteer.VolunteeringTestBase;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Vote for the man of the match. The home card that opens the vote screen is made only for the
 * voetbalnl brand (Notification.from), so the screen is opened here as that card opens it: with the
 * notification's bundle, built from the home message the card would show.
 */
public class ManOfTheMatchVoteTest extends VolunteeringTestBase {

	/**
	 * Shared prefix of the candidate query and the vote insert; sent() matches the prefix plus
	 * service name exactly.
	 */
	private static final String MOTM = "memberportal/external/manofthematch/";

	/**
	 * Builds one candidate array element; the initials are the first character of the first name,
	 * so an empty first name makes substring throw.
	 */
	private static String candidate(String personId, String firstName, String lastName) {
		return element("Persons", prop("PersonId", personId) + prop("Sex", "0") + prop("Initials", firstName.substring(0, 1)) + prop("FirstName", firstName)
				+ prop("Infix", "") + prop("LastName", lastName) + prop("AgeClass", "Senioren") + prop("ShirtNumber", "9") + prop("RoleId", "PLAYER_DEFAULT")
				+ prop("FunctionId", "") + prop("IsCaptain", "false") + prop("IsBasePlayer", "true"));
	}

	private ManOfTheMatchVoteFragment openVote(final NavigationActivity activity) throws Exception {
		// The notification goes through its real constructor on a parsed tml element, so match
		// 4711 and team 12 come from its Attributes sub message; the tests later expect exactly
		// these ids in the requests.
		Navajo home = NavajoFactory.getInstance().createNavajo(new ByteArrayInputStream(("<tml>" + array("MemberPortalNotifications", element("MemberPortalNotifications",
				prop("Type", "MOTM_RTV") + prop("From", "") + prop("Created", "2024-05-01 12:00:00.000") + prop("Expires", "2030-05-01 12:00:00.000")
						+ prop("UnionId", "U1") + "<message name=\"Attributes\">" + prop("MatchId", "4711") + prop("MatchName", "Ajax 1 - PSV 1")
						+ prop("TeamId", "12") + prop("ClubId", "C1") + prop("OwnTeamName", "Ajax 1") + "</message>")) + "</tml>").getBytes("UTF-8")));
		ManOfTheMatchRequestToVoteNotification notification = new ManOfTheMatchRequestToVoteNotification(home.getMessage("MemberPortalNotifications").getElements().get(0));
		// Served before the fragment opens, so the first candidate query already gets these two
		// persons, P7 and P8.
		serve(MOTM + "ProcessQueryManOfTheMatchCandidates", array("Persons", candidate("P7", "Kees", "Kok"), candidate("P8", "Luuk", "Land")));
		ManOfTheMatchVoteFragment vote = new ManOfTheMatchVoteFragment();
		Bundle args = new Bundle();
		// A fresh Bundle receives every key of the notification's bundle, and the fragment reads
		// the match and team from these arguments.
		args.putAll(notification.asBundle());
		vote.setArguments(args);
		activity.openFragment(vote);
		// Waits on the activity's current fragment rather than on vote itself, so the caller gets
		// the fragment only once it is on screen and getView is usable.
		waitFor(() -> current(activity) instanceof ManOfTheMatchVoteFragment);
		return vote;
	}

	/**
	 * Walks all recorded requests and keeps the last one sent to exactly that service, so a later
	 * call overwrites an earlier match; null when none was sent.
	 */
	private static Navajo sent(String service) {
		Navajo found = null;
		for (server.StubServer.Request r : server.getRequests()) {
			if (r.service.equals(service)) {
				found = r.document;
			}
		}
		return found;
	}

	@Test
	public void voteForCandidateThenHomeIsSynced() throws Exception {
		signInPerson("U1", "P1");
		final NavigationActivity activity = start();
		ManOfTheMatchVoteFragment vote = openVote(activity);
		assertTrue(texts(vote.getView()).contains("Ajax 1"));
		RecyclerView candidates = (RecyclerView) vote.getView().findViewById(R.id.list);
		waitForRow(candidates, "Luuk");
		// The candidate query must carry the match id taken from the notification's attributes.
		assertEquals("4711", sent(MOTM + "ProcessQueryManOfTheMatchCandidates").getProperty("Input/MatchId").getValue());

		tap(row(candidates, "Kees"));
		// The confirmation text must name the tapped candidate by full name; after it the screen
		// returns to home.
		assertTrue(confirm().contains("Vote for Kees Kok as player of the match?"));
		waitFor(() -> current(activity) instanceof HomeFragment);
		Navajo voted = sent(MOTM + "ProcessInsertVoteManOfTheMatch");
		// P7 belongs to the tapped row, and team 12 comes from the notification, not from the
		// candidate.
		assertEquals("P7", voted.getProperty("Input/VotedForPersonId").getValue());
		assertEquals("12", voted.getProperty("Input/TeamId").getValue());
		// The union comes from the first insert request in the stream and must be the signed-in
		// union.
		assertEquals("U1", server.getRequests().stream().filter(r -> r.service.endsWith("ProcessInsertVoteManOfTheMatch")).findFirst().get().union);
		// The very last request must be the home refresh, so the vote is followed by a sync and
		// nothing comes after it.
		assertTrue(server.getRequests().get(server.getRequests().size() - 1).service.endsWith("home/ProcessGetHomeContent"));
		waitFor(() -> texts(activity).contains(activity.getString(R.string.motm_vote_success)));
		waitFor(() -> !progressShown());
	}

	/** The vote went through but the home answer cannot be applied: the waiting dialog must still go. */
	@Test
	public void unreadableHomeAfterVoteLeavesNoDialog() throws Exception {
		signInPerson("U1", "P1");
		final NavigationActivity activity = start();
		ManOfTheMatchVoteFragment vote = openVote(activity);
		RecyclerView candidates = (RecyclerView) vote.getView().findViewById(R.id.list);
		tap(waitForRow(candidates, "Kees"));
		// An empty body is served for home after the row tap but before confirming, so only the
		// refresh that follows the vote receives it.
		serve("memberportal/external/home/ProcessGetHomeContent", "");
		confirm();
		// Waits until the vote was sent and home was the last request, so the dialog check below
		// happens after the failed refresh.
		waitFor(() -> sent(MOTM + "ProcessInsertVoteManOfTheMatch") != null && server.getRequests().get(server.getRequests().size() - 1).service.endsWith("home/ProcessGetHomeContent"));
		waitFor(() -> !progressShown());
		// When the home answer cannot be used, the vote screen stays current instead of returning
		// to home.
		assertTrue(current(activity) instanceof ManOfTheMatchVoteFragment);
	}
}
