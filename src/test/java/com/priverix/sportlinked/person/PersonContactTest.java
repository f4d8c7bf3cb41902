/*
 * Tests the contact tab of a person's page in three cases. For a team mate it lists phone, mobile
 * and mail, and its rows start dial, mail and address-book intents; on the user's own page it
 * offers to edit the data instead; for a person who shares no team, no contact tab is made and no
 * contact data is queried. contactTab waits until the tab's mail row is visible, which shows the
 * data has been bound, then returns that sub fragment. Started intents are read from the
 * Robolectric shadow activity in the order they were started.
 */
package com.priverix.sportlinked.person;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Contacting a person from the contact tab of the person's page. */
public class PersonContactTest extends PersonTestBase {

	/** The contact tab of a person's page, once it shows the contact data. */
	static PersonContactFragment contactTab(PersonFragment page) {
		// Polls the page's sub fragments, because the tab appears and fills in later; the mail row
		// turning visible is the ready signal.
		waitFor(() -> {
			for (android.support.v4.app.Fragment f : page.getSubFragments()) {
				if (f instanceof PersonContactFragment && f.getView() != null && f.getView().findViewById(R.id.list_item_email).getVisibility() == View.VISIBLE) {
					return true;
				}
			}
			return false;
		});
		for (android.support.v4.app.Fragment f : page.getSubFragments()) {
			if (f instanceof PersonContactFragment) {
				return (PersonContactFragment) f;
			}
		}
		// Null only if no contact tab is among the sub fragments after the wait.
		return null;
	}

	@Test
	public void callTextMailAndAddToContactsATeamMate() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		servePersonPage("");
		NavigationActivity activity = startAsP1();
		View contact = contactTab(openBob(activity)).getView();
		assertEquals(activity.getString(R.string.ui_label_phone) + "\n030-1111111\n" + activity.getString(R.string.ui_label_mobile) + "\n06-12345678\n"
				+ activity.getString(R.string.ui_label_email) + "\nbob@mail.example\n" + activity.getString(R.string.ui_add_to_address_book) + "\n", texts(contact));
		// The contact query is for the opened person, P2.
		assertEquals("P2", value(request(MEMBER + "ProcessQueryContactData"), "Input/PersonId"));

		contact.findViewById(R.id.list_item_mobile).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		// The mobile row starts a dial intent whose tel Uri holds the number as shown, dashes
		// kept.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:06-12345678", call.getData().toString());
		contact.findViewById(R.id.list_item_phone).performClick();
		assertEquals("tel:030-1111111", shadowOf(activity).getNextStartedActivity().getData().toString());

		// The mail goes to Bob's address.
		contact.findViewById(R.id.list_item_email).performClick();
		// The started intent carries the mail intent as EXTRA_INTENT, the way a chooser intent
		// holds its target.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:bob@mail.example", String.valueOf(mail.getData()));

		// To the address book, with our common team as his company and his picture.
		contact.findViewById(R.id.add_to_address_book).performClick();
		// The insert intent is not started at once, so the test waits until some activity has been
		// started before taking it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Bob Baker", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("06-12345678", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		// Mobile goes in as the primary phone and the landline as the secondary one.
		assertEquals("030-1111111", insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
		assertEquals("bob@mail.example", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("Eagles 1", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		ArrayList<ContentValues> data = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
		// The first DATA row must be a photo row with picture bytes present.
		assertEquals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, data.get(0).getAsString(ContactsContract.Contacts.Data.MIMETYPE));
		assertNotNull(data.get(0).getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO));
	}

	@Test
	public void myOwnContactTabOffersToEditMyData() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		servePersonPage("");
		NavigationActivity activity = startAsP1();
		PersonFragment page = new PersonFragment();
		// P1 in union U1 is the user signed in by startAsP1, so this page is the user's own.
		page.setArguments(new com.priverix.sportlinked.model.Person("U1", "P1", 2, "A.", "Anna", null, "Archer", "Seniors").asBundle());
		activity.openFragment(page);
		View contact = contactTab(waitForScreen(activity, PersonFragment.class)).getView();
		assertEquals(View.VISIBLE, contact.findViewById(R.id.edit_my_data).getVisibility());
		// Adding to the address book is hidden on the user's own page.
		assertEquals(View.GONE, contact.findViewById(R.id.add_to_address_book).getVisibility());
	}

	@Test
	public void noContactTabForSomeoneOutsideMyTeams() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		servePersonPage("");
		NavigationActivity activity = startAsP1();
		// My own teams are known once the drawer lists them.
		waitFor(() -> position(activity, "Eagles 1") >= 0);
		// This person's only team is Owls 1, team 102, which is not one of the user's teams.
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForUser", "<message name=\"Teams\" type=\"array\"><message name=\"Teams\" type=\"array_element\">"
				+ "<message name=\"Team\"><property name=\"TeamId\" value=\"102\"/><property name=\"ClubId\" value=\"CL5\"/><property name=\"TeamName\" value=\"Owls 1\"/>"
				+ "<property name=\"SportDescription\" value=\"Korfball\"/><property name=\"Gender\" value=\"Mixed\"/><message name=\"TeamManager\" type=\"array\"/>"
				+ "<message name=\"UnboundMatches\"><message name=\"Match\" type=\"array\"/></message><message name=\"Pools\" type=\"array\"/></message></message></message>");
		PersonFragment page = openBob(activity);
		// Only the teams tab may appear.
		waitFor(() -> PersonPageTest.tabs(page).equals(activity.getString(R.string.teams_allcaps) + "\n"));
		// Extra rounds give a late contact tab or contact query the chance to appear before the
		// checks that neither did.
		for (int i = 0; i < 10; i++) {
			waitFor(() -> true);
		}
		for (android.support.v4.app.Fragment f : page.getSubFragments()) {
			assertFalse(f instanceof PersonContactFragment);
		}
		// Contact data must never have been requested.
		assertEquals(null, request(MEMBER + "ProcessQueryContactData"));
	}
}
