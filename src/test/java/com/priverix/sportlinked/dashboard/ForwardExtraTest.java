package com.priverix.sportlinked.dashboard;

import android.content.Intent;

import com.priverix.sportlinked.dwf.DWFFragment;
import com.priverix.sportlinked.dwf.DWFPostMatchFragment;
import com.priverix.sportlinked.dwf.DwfTestBase;
import com.priverix.sportlinked.dwf.DwfTestData;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The live console brings the shell back with "forward", as DWFLiveConsoleFragment does. */
public class ForwardExtraTest extends DwfTestBase {

	@Test
	public void forwardExtraTakesTheOpenFormOnToPostMatch() throws Exception {
		DwfTestData.signInClub();
		serve("memberportal/external/user/ProcessQueryFavorites", ShellTestBase.favorites("", "", ""));
		// Post-match shows the form's status answers and the reasons a match ends.
		DwfTestData.Form data = new DwfTestData.Form() {
			@Override
			public String toString() {
				return super.toString().replace("<message name=\"MatchDetails\">", "<message name=\"MatchDetails\">"
						+ selection("FinishReasonStartedMatch", "FINAL") + selection("FinishReasonNotStartedMatch", "-1", "NOSHOW"));
			}
		};
		data.form("TeamProtest", false).form("OfficialTreatment", true).form("Remarks", "").form("TempCancelled", false).form("TempCancelledRemarks", "")
				.form("DisciplineOffsetTime", "");
		for (String name : new String[] {"Status", "DisciplineStatus", "DisciplinePeriod", "EndMatchAfter", "OfficialAuthorized"}) {
			data.formXml.append(selection(name, "-1"));
		}
		DWFFragment form = openForm(data, DwfTestData.matchItem("ClubMatch"));

		// Without the extra the screens stay as they were.
		Intent back = new Intent(activity, NavigationActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		newIntent(back);
		assertTrue(DwfTestData.current(activity) == form);

		newIntent(new Intent(back).putExtra("forward", true));
		waitFor(() -> DwfTestData.current(activity) instanceof DWFPostMatchFragment);
	}

	private void newIntent(Intent intent) {
		// What Android calls on the running shell for a REORDER_TO_FRONT intent.
		activity.onNewIntent(intent);
		waitFor(() -> true);
	}

	/** A selection property with these option values, the first one selected. */
	private static String selection(String name, String... values) {
		StringBuilder b = new StringBuilder("<property name=\"" + name + "\" type=\"selection\">");
		for (String value : values) {
			b.append("<option name=\"").append(value).append("\" value=\"").append(value).append("\" selected=\"").append(value.equals(values[0])).append("\"/>");
		}
		return b.append("</property>").toString();
	}
}
