/*
 * Presence-list variant of the match list fragment: it supplies the title and the presence calls
 * that its base class uses. Fetched documents are cached for this team and match before the team
 * is reloaded from their PresenceList message.
 */
package com.priverix.sportlinked.program;

import android.app.Activity;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.PresencePerson;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamForMatch;
import com.priverix.sportlinked.model.TeamMemberPresence;

public class PresenceListFragment extends AbstractMatchPresenceListFragment {

	@Override
	public int getTitle() {
		return R.string.presence_list;
	}

	@Override
	protected void loadList(final Navajo nav) {
		// The response is cached before it is parsed, keyed on the current team and match pair.
		Cache.save(Cache.CacheType.PresenceList, nav, new TeamForMatch(this.team, this.match), getActivity());
		// Reads the PresenceList message that updatePresenceList also sends under that name.
		this.team.loadFromPresenceMessage(nav.getMessage("PresenceList"));
	}

	@Override
	protected void asyncUpdateList(final Activity act, final PresencePerson p, final Async.WebserviceListener listener) {
		// With a null p the whole team is sent, and an empty team sends nothing.
		Team filterdTeam = this.team;
		if (p != null) {
			// p is added to a new Team built from this.team rather than to this.team itself.
			filterdTeam = new Team(this.team);
			filterdTeam.add((TeamMemberPresence) p);
		}
		PresenceAsync.updatePresenceList(act, (Person) getUser(), this.match, filterdTeam, listener);
	}

	@Override
	protected void asyncGetList(final Activity act, final Async.WebserviceListener listener) {
		// With no team loaded, no request is made and the listener is not used.
		if (this.team != null) {
			PresenceAsync.getPresenceList(act, new TeamForMatch(this.team, this.match), listener);
		}
	}
}
