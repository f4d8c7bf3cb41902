/*
 * Drives the personal data screen, reached from the contact tab of the signed-in person's own
 * page, against a stubbed server. The tests cover three things: the person's data filling the
 * form, street and city filled in from a zip code lookup, and saving with a privacy level that
 * must first be chosen. A photo can be picked only inside an allowed period. Each test serves
 * favourites, the person page services and a ProcessQueryPerson answer built by me, then signs in
 * as P1 and opens the form with openMyData. The requests the app sends are read back from the stub
 * server and checked field by field.
 */
package com.priverix.sportlinked.person;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Person;

import com.priverix.sportlinked.setup.QuietSpinnerShadow;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Base64;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing my personal data and photo, from the contact tab of my own page. Spinners tell of a
 * selection as Android does (the setup tests' shadow).
 */
@Config(shadows = {QuietSpinnerShadow.class, QuietSpinnerShadow.AppCompat.class})
public class PersonalDataTest extends PersonTestBase {

	/** My data as ProcessQueryPerson answers it; photoSettings is a PersonPhotoSettings message or empty. */
	static String me(String relation, String privacyOwnerSet, String street, String city, String photoSettings) {
		// The five arguments are spliced into XML attribute values as they are, so they must not
		// hold quotes or angle brackets. The country selection always has NL selected, and the zip
		// code lookup and the update are expected to send that back as the country code.
		return "<message name=\"Person\"><property name=\"PersonId\" value=\"P1\"/><property name=\"MemberChangeAllowed\" value=\"true\"/>"
				+ "<property name=\"RelationType\" value=\"" + relation + "\"/><property name=\"PrivacyLevel\" value=\"NORMAL\"/><property name=\"PrivacyLevelOwnerSet\" value=\""
				+ privacyOwnerSet + "\"/><property name=\"FirstName\" value=\"Anna\"/><property name=\"LastName\" value=\"Archer\"/><property name=\"Infix\"/>"
				+ "<property name=\"Initials\" value=\"A.\"/><property name=\"Gender\" value=\"V\"/><property name=\"DateOfBirth\" value=\"1990-04-09 00:00:00.000\"/>"
				+ "<message name=\"Address\"><property name=\"StreetName\" value=\"" + street + "\"/><property name=\"AddressNumber\" value=\"7\"/><property name=\"AddressNumberAppendix\"/>"
				+ "<property name=\"City\" value=\"" + city + "\"/><property name=\"ZipCode\" value=\"3511AA\"/><property name=\"CountryCode\" type=\"selection\">"
				+ "<option name=\"Nederland\" value=\"NL\" selected=\"true\"/><option name=\"Belgie\" value=\"BE\" selected=\"false\"/></property></message>"
				+ "<message name=\"Communication\"><property name=\"Email\" value=\"anna@mail.example\"/><property name=\"Mobile\" value=\"06-1\"/><property name=\"Telephone\"/></message>"
				+ photoSettings + "</message>";
	}

	// ANNA has the same union and person id as the signed-in P1, so her page is my own page, and
	// its contact tab offers the edit button.
	static final Person ANNA = new Person("U1", "P1", Person.GENDER_FEMALE, "A.", "Anna", null, "Archer", "Seniors");

	/** Opens my data from the contact tab of my own page. */
	static PersonalDataFragment openMyData(NavigationActivity activity) {
		// Opens the page the same way openBob does, but with Anna's bundle.
		PersonFragment page = new PersonFragment();
		page.setArguments(ANNA.asBundle());
		activity.openFragment(page);
		// contactTab comes from PersonContactTest; its view is taken as soon as the page is on
		// screen, so the tab must already be built by then.
		View contact = PersonContactTest.contactTab(waitForScreen(activity, PersonFragment.class)).getView();
		contact.findViewById(R.id.edit_my_data).performClick();
		PersonalDataFragment data = waitForScreen(activity, PersonalDataFragment.class);
		// The save button becomes enabled once ProcessQueryPerson has answered and the form is
		// filled; reading fields before that could see empty text.
		waitFor(() -> data.findViewById(R.id.save).isEnabled());
		return data;
	}

	// Casts to TextView, so any id used here must be a TextView; EditText extends TextView, so
	// form fields work too.
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void editMyDataLookUpTheZipCodeAndSave() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		servePersonPage("");
		serve(MEMBER + "ProcessQueryPerson", me("KERNELMEMBER", "true", "Dorpsstraat", "Utrecht", ""));
		NavigationActivity activity = startAsP1();
		PersonalDataFragment data = openMyData(activity);
		View view = data.getView();
		assertEquals("Anna", text(view, R.id.first_name));
		assertEquals("Dorpsstraat", text(view, R.id.street_name));
		assertEquals("anna@mail.example", text(view, R.id.email));
		// The birth date served by me is split over separate day, month and year fields, each zero
		// padded, and joined here in day-month-year order.
		assertEquals("09-04-1990", text(view, R.id.day) + "-" + text(view, R.id.month) + "-" + text(view, R.id.year));

		// I moved: a new zip code fills in street and city.
		serve(MEMBER + "ProcessQueryAddressFromZipCode", "<message name=\"Result\"><property name=\"StreetName\" value=\"Kerkweg\"/><property name=\"City\" value=\"Zeist\"/></message>");
		((EditText) view.findViewById(R.id.street_name)).setText("");
		((EditText) view.findViewById(R.id.city)).setText("");
		((EditText) view.findViewById(R.id.house_number)).setText("12");
		// Street and city were cleared first, so waiting for the new city proves the lookup filled
		// them. Focus enters the zip code before it is typed and leaves it at the next focus
		// change, and the test relies on the lookup starting when focus leaves.
		view.findViewById(R.id.zipcode).requestFocus();
		((EditText) view.findViewById(R.id.zipcode)).setText("3701AB");
		view.findViewById(R.id.email).requestFocus();
		// The lookup answer was served before the focus moved, so it is already waiting when the
		// request arrives.
		waitFor(() -> "Zeist".equals(text(view, R.id.city)));
		assertEquals("Kerkweg", text(view, R.id.street_name));
		// The lookup carries the typed zip code and the form's selected country, NL, and is sent
		// without a union; the update below is sent for U1.
		StubServer.Request lookup = request(MEMBER + "ProcessQueryAddressFromZipCode");
		assertEquals("3701AB", value(lookup, "Input/ZipCode"));
		assertEquals("NL", value(lookup, "Input/CountryCode"));
		assertEquals(null, lookup.union);

		((EditText) view.findViewById(R.id.email)).setText("anna@new.example");
		// An empty answer is enough for the save to count as done; the wait needs both the request
		// and the success message on screen.
		serve(MEMBER + "ProcessUpdatePerson", "");
		view.findViewById(R.id.save).performClick();
		waitFor(() -> request(MEMBER + "ProcessUpdatePerson") != null && texts(activity).contains(activity.getString(R.string.published_success)));
		StubServer.Request update = request(MEMBER + "ProcessUpdatePerson");
		assertEquals("U1", update.union);
		assertEquals("Kerkweg", value(update, "Person/Address/StreetName"));
		assertEquals("12", value(update, "Person/Address/AddressNumber"));
		assertEquals("3701AB", value(update, "Person/Address/ZipCode"));
		assertEquals("Zeist", value(update, "Person/Address/City"));
		assertEquals("NL", value(update, "Person/Address/CountryCode"));
		assertEquals("anna@new.example", value(update, "Person/Communication/Email"));
		// The privacy level goes back unchanged as NORMAL because PrivacyLevelOwnerSet was true;
		// the next test serves false to show the choice becomes required.
		assertEquals("NORMAL", value(update, "Person/PrivacyLevel"));
		// Name and birth date are the club's to manage: not sent.
		assertEquals(null, update.document.getProperty("Person/FirstName"));
	}

	@Test
	public void privacyLevelMustBeChosenBeforeSaving() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		servePersonPage("");
		// PrivacyLevelOwnerSet is false here, so saving is refused with the mandatory message
		// until a level card is tapped.
		serve(MEMBER + "ProcessQueryPerson", me("KERNELMEMBER", "false", "Dorpsstraat", "Utrecht", ""));
		NavigationActivity activity = startAsP1();
		View view = openMyData(activity).getView();
		((EditText) view.findViewById(R.id.house_number)).setText("12");
		((EditText) view.findViewById(R.id.mobile)).setText("06-2");
		view.findViewById(R.id.save).performClick();
		waitFor(() -> texts(activity).contains(activity.getString(R.string.privacy_level_is_mandatory)));
		// request gives null for a service never called, which proves the refused save sent
		// nothing.
		assertEquals(null, request(MEMBER + "ProcessUpdatePerson"));

		// Tapping a card keeps what was typed before it.
		view.findViewById(R.id.privacy_level_limited_container).performClick();
		// Tapping the limited card must not reload the form from the served data; the typed house
		// number is still there.
		assertEquals("12", text(view, R.id.house_number));
		view.findViewById(R.id.save).performClick();
		waitFor(() -> request(MEMBER + "ProcessUpdatePerson") != null);
		StubServer.Request update = request(MEMBER + "ProcessUpdatePerson");
		// After the card is tapped, LIMITED is sent, PrivacyLevelOwnerSet is now true, and both
		// typed values go along with them.
		assertEquals("LIMITED", value(update, "Person/PrivacyLevel"));
		assertEquals("true", value(update, "Person/PrivacyLevelOwnerSet"));
		assertEquals("12", value(update, "Person/Address/AddressNumber"));
		assertEquals("06-2", value(update, "Person/Communication/Mobile"));
	}

	// Builds the PersonPhotoSettings message that me places inside Person; the boolean is written
	// as the text true or false.
	static String photoSettings(String begin, String end, boolean allowed) {
		return "<message name=\"PersonPhotoSettings\"><property name=\"Begin\" value=\"" + begin + "\"/><property name=\"End\" value=\"" + end
				+ "\"/><property name=\"IsChangeAllowed\" value=\"" + allowed + "\"/></message>";
	}

	@Test
	public void photoIsPickedOnlyWithinTheAllowedPeriod() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		servePersonPage("");
		// The period lies ahead and change is not allowed. Tapping the photo only shows a message
		// naming the period's begin and end days in the app's long format, and no picker is
		// started.
		serve(MEMBER + "ProcessQueryPerson", me("KERNELMEMBER", "true", "Dorpsstraat", "Utrecht", photoSettings("2030-01-01 00:00:00.000", "2030-02-01 00:00:00.000", false)));
		NavigationActivity activity = startAsP1();
		PersonalDataFragment data = openMyData(activity);
		View view = data.getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.photo_container).getVisibility());
		view.findViewById(R.id.person_photo).performClick();
		waitFor(() -> texts(activity).contains(activity.getString(R.string.upload_only_available_in_period, "1 januari 2030", "1 februari 2030")));
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

		// Within the period: pick a picture from the gallery; it goes to the preview to be uploaded.
		serve(MEMBER + "ProcessQueryPerson", me("KERNELMEMBER", "true", "Dorpsstraat", "Utrecht", photoSettings("2020-01-01 00:00:00.000", "2040-01-01 00:00:00.000", true)));
		// Registers a gallery that resolves ACTION_PICK on the external images URI, so the app's
		// pick intent finds a handler.
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery.example";
		gallery.activityInfo.name = "Gallery";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
		// Leaves and reopens the form so that it loads the newly served answer, with a period
		// around now and change allowed; the wait below checks that a new fragment instance was
		// made.
		activity.onBackPressed();
		waitForScreen(activity, PersonFragment.class);
		View contact = PersonContactTest.contactTab((PersonFragment) screen(activity)).getView();
		contact.findViewById(R.id.edit_my_data).performClick();
		PersonalDataFragment again = waitForScreen(activity, PersonalDataFragment.class);
		waitFor(() -> again != data && again.findViewById(R.id.save).isEnabled());
		again.findViewById(R.id.person_photo).performClick();
		// The started intent wraps the pick intent in EXTRA_INTENT, and the inner intent is aimed
		// at the registered gallery package.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		Intent chosen = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, chosen.getAction());
		assertEquals("gallery.example", chosen.getPackage());
		File picture = new File(activity.getCacheDir(), "picked.png");
		// png(800, 600) gives Base64 text that is decoded into a file in the cache directory; that
		// file's URI goes back as the pick result.
		java.nio.file.Files.write(picture.toPath(), Base64.getDecoder().decode(png(800, 600)));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		PersonPhotoPreviewFragment preview = waitForScreen(activity, PersonPhotoPreviewFragment.class);
		Bitmap photo = preview.getArguments().getParcelable("bitmap");
		// The 800 by 600 picture reaches the preview as a 400 by 400 bitmap under the "bitmap"
		// argument, next to the person bundle that says whose photo is uploaded.
		assertEquals(400, photo.getWidth());
		assertEquals(400, photo.getHeight());
		assertEquals("P1", Person.fromBundle(preview.getArguments()).getPersonId());
	}
}
