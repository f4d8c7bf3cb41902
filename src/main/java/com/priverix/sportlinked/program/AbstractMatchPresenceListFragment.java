/*
 * Presence list for one match, built on the generic presence list. The match and the user's own
 * member entry are read from the fragment arguments. After a refresh, the user's side of the match
 * becomes the team. That team's competition data is then loaded, and if the user is its team
 * manager, the manager flag is set and another refresh is requested. The members shown are that
 * team's members, with staff hidden or shown by a global preference that the options menu toggles.
 * Locking marks every member of the team as locked.
 */
package com.priverix.sportlinked.program;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForTeam;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.PresencePerson;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberPresence;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMatchPresenceListFragment extends AbstractPresenceListFragment {

    /**
     * Becomes true only when the loaded team data names the user as team manager; this class never
     * sets it back to false.
     */
    private boolean teamManager;
    protected TeamMemberPresence userMember;
    protected ProgramItemMatch match;
    protected Team team;

    @Override
    public void setArguments(final Bundle args) {
        super.setArguments(args);
        match = ProgramItemMatch.fromBundle(args);
        userMember = (TeamMemberPresence) TeamMemberPresence.fromBundle(args);
    }

    @Override
    protected PresencePerson getUserPresencePerson(final Activity activity) {
        return userMember;
    }

    @Override
    protected String getFunction(final PresencePerson presencePerson) {
        // Returns an empty string when the member has no function; otherwise it looks up the
        // function's label for the member's union id and lowercases it. Every person passed in
        // must be a TeamMemberPresence.
        return ((TeamMemberPresence) presencePerson).getFunction() == null ? "" : getActivity().getString(((TeamMemberPresence) presencePerson).getFunction().getTextId(((TeamMemberPresence) presencePerson).getUnionId())).toLowerCase();
    }

    @Override
    public void initUIAfterRefresh() {
        super.initUIAfterRefresh();
        final Activity activity = getActivity();
        getUser().getOrLoadCompetitionData(activity, true, new Async.BaseCacheListener<CompetitionDataForUser>() {
            @Override
            public void done(final CompetitionDataForUser user) {
                // Whichever side the user owns becomes the team; if the home team is not the
                // user's own, the away team is used without checking it.
                team = new Team(user.isOwnTeam(match.getHomeTeam().getTeamId()) ? match.getHomeTeam() : match.getAwayTeam());
                Cache.getOrLoad(Cache.CacheType.CompetitionDataForTeam, activity, true, false, new Async.BaseCacheListener<CompetitionDataForTeam>() {
                    @Override
                    public void done(final CompetitionDataForTeam team) {
                        if (team.isTeamManager(userMember)) {
                            AbstractMatchPresenceListFragment.this.teamManager = true;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Refreshes again on the UI thread so the list is rebuilt with
                                    // manager rights.
                                    refresh(true);
                                }
                            });
                        }
                    }
                }, team);
            }
        });
    }

    @Override
    protected int getConfirmPresenceLockMessage() {
        return R.string.confirm_presence_lock_message;
    }

    @Override
    protected int getPresenceLockInfoMessage() {
        return R.string.presence_lock_info_message;
    }

    @Override
    protected void lock() {
        for (TeamMember teamMember : team) {
            ((TeamMemberPresence)teamMember).setLocked();
        }
    }

    @Override
    protected boolean isManager() {
        return teamManager;
    }

    protected boolean shouldShowStaff(final Activity activity) {
        // Defaults to true, so staff are shown until the user turns them off.
        return activity.getSharedPreferences("GLOBAL", Activity.MODE_PRIVATE).getBoolean("presenceShowStaff", true);
    }

    @Override
    protected boolean isLocked(final PresencePerson person) {
        return person.isLocked();
    }

    @Override
    protected List<PresencePerson> getFiltered(final Activity activity) {
        final List<PresencePerson> teamMembers = new ArrayList<PresencePerson>();

        if (team != null) {
            for (final TeamMember teamMember : team) {
                // This amounts to "not staff, or staff allowed": with the preference off, a team
                // of 11 players and 2 staff yields 11 entries.
                if (!teamMember.isStaff() || (teamMember.isStaff() && shouldShowStaff(activity))) {
                    teamMembers.add((TeamMemberPresence) teamMember);
                }
            }
        }

        return teamMembers;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.presence_list_menu, menu);
        menu.findItem(R.id.show_staff).setChecked(shouldShowStaff(getActivity()));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.show_staff:
                // The new state is the opposite of the current check mark, and it is set by hand
                // because Android does not toggle checkable menu items on its own.
                final boolean isChecked = !item.isChecked();
                item.setChecked(isChecked);
                // commit writes the preference synchronously, so the updateUI call right after it
                // already reads the new value through getFiltered.
                getActivity().getSharedPreferences("GLOBAL", Activity.MODE_PRIVATE).edit().putBoolean("presenceShowStaff", isChecked).commit();
                updateUI();
                return true;

            case R.id.details_menu:
                // Consumed here so the selection is not passed on to the superclass.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
