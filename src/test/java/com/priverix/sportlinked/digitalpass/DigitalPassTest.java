/*
 * Checks the digital member pass: a pass answer is served, the shell is started, the drawer entry
 * is clicked, and the activity launched by that intent is built with Robolectric. Each pager page
 * is one card. card waits until the page's fragment has hidden its loading view, and back reads
 * the name, age class, person id and label fields, one per line. The first card carries the pass
 * label and each further card one trainer licence, and the dots under the pager follow the page
 * count.
 */
package com.priverix.sportlinked.digitalpass;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.team.TeamResTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The digital member pass and the trainer licences, opened from the drawer. */
public class DigitalPassTest extends TeamResTestBase {

	/**
	 * Service the pass screen queries; the tests check its person id and union.
	 */
	private static final String PASS = "memberportal/external/member/ProcessQueryDigitalPass";

	/**
	 * Builds one TrainerLicense array element; a null gameType leaves out GameTypeDescription, and
	 * the card then shows only the code.
	 */
	private static String license(String code, String gameType) {
		return "<message name=\"TrainerLicense\" type=\"array_element\"><property name=\"LicenseCodeDescription\" value=\"" + code + "\"/>"
				+ (gameType == null ? "" : "<property name=\"GameTypeDescription\" value=\"" + gameType + "\"/>")
				+ "<property name=\"QualificationDate\" value=\"2020-01-15 00:00:00.000\"/><property name=\"QualificationEnds\" value=\"2025-06-30 00:00:00.000\"/></message>";
	}

	/**
	 * label and licenses are raw XML put into the DigitalPass message; empty strings give a pass
	 * with neither.
	 */
	private static String pass(String label, String licenses) {
		return "<message name=\"DigitalPass\"><property name=\"Initials\" value=\"A.\"/><property name=\"FirstName\" value=\"Anna\"/><property name=\"Infix\" value=\"van\"/>"
				+ "<property name=\"LastName\" value=\"Archer\"/><property name=\"AgeClass\" value=\"Seniors\"/><property name=\"Sex\" value=\"F\"/>"
				+ "<property name=\"DateOfBirth\" value=\"1990-04-02 00:00:00.000\"/>" + label + licenses + "</message>";
	}

	/** Opens the pass from the drawer, as the shell starts it. */
	private static DigitalPassActivity openPass() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		drawer(activity, "Digital pass");
		// Robolectric only records the intent the shell started, so it is passed to a new
		// controller to build and show the pass activity.
		return Robolectric.buildActivity(DigitalPassActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	private static ViewPager pager(DigitalPassActivity pass) {
		return pass.findViewById(R.id.pager);
	}

	/** The card on that page (the pager's fragment for it), once its data is shown. */
	private static View card(DigitalPassActivity pass, int page) {
		waitFor(() -> pager(pass).getAdapter() != null);
		pager(pass).setCurrentItem(page);
		// The tag a FragmentPagerAdapter gives its page fragments: "android:switcher:", the pager
		// id, then the position.
		String tag = "android:switcher:" + R.id.pager + ":" + page;
		waitFor(() -> {
			Fragment f = pass.getSupportFragmentManager().findFragmentByTag(tag);
			// The loading view is GONE once the card's data is bound, so text read after this is
			// final.
			return f != null && f.getView() != null && f.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
		});
		return pass.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	private static String back(View card) {
		StringBuilder b = new StringBuilder();
		// On licence cards the label field holds two lines, the licence and its validity period,
		// so back returns six lines there.
		for (int id : new int[] { R.id.first_name, R.id.last_name, R.id.ageclass, R.id.personid, R.id.label }) {
			b.append(((android.widget.TextView) card.findViewById(id)).getText()).append('\n');
		}
		return b.toString();
	}

	@Test
	public void passShowsThePersonItsLabelAndOneCardPerTrainerLicence() throws Exception {
		serve(PASS, pass("<property name=\"DigitalPassLabel\" value=\" Member 2024 \"/>",
				"<message name=\"TrainerLicense\" type=\"array\">" + license("UEFA B", "Field") + license("Youth C", null) + "</message>"));
		DigitalPassActivity pass = openPass();
		View card = card(pass, 0);
		assertEquals("P1", value(request(PASS), "Input/PersonId"));
		assertEquals(UNION, request(PASS).union);
		// The label's surrounding spaces are trimmed on the card.
		assertEquals("Anna\nvan Archer\nSeniors\nP1\nMember 2024\n", back(card));
		// One label card plus two licences gives 3 pages; dot_3 shows and dot_4 stays hidden.
		assertEquals(3, pager(pass).getAdapter().getCount());
		assertEquals(View.VISIBLE, pass.findViewById(R.id.dot_3).getVisibility());
		assertEquals(View.GONE, pass.findViewById(R.id.dot_4).getVisibility());
		// A licence with a game type shows it in parentheses after the code.
		assertEquals("Anna\nvan Archer\nSeniors\nP1\nUEFA B (Field)\n15 jan. 2020 - 30 jun. 2025\n", back(card(pass, 1)));
		assertEquals("Anna\nvan Archer\nSeniors\nP1\nYouth C\n15 jan. 2020 - 30 jun. 2025\n", back(card(pass, 2)));
	}

	@Test
	public void passWithoutLabelOrLicencesIsOneCardWithoutDots() throws Exception {
		serve(PASS, pass("", ""));
		DigitalPassActivity pass = openPass();
		// With no label, the label field shows "-".
		assertEquals("Anna\nvan Archer\nSeniors\nP1\n-\n", back(card(pass, 0)));
		assertEquals(1, pager(pass).getAdapter().getCount());
		// With a single page, even the first dot is hidden.
		assertEquals(View.GONE, pass.findViewById(R.id.dot_1).getVisibility());
	}
}
