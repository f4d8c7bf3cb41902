/*
 * Lists the match's substitution events and offers an add-substitute menu item. Officials see
 * substitutions of both teams. Any other user sees only the team DWFManager derives from that user
 * and their competition data, which is loaded asynchronously and triggers a refresh on the UI
 * thread when it arrives.
 */
package com.priverix.sportlinked.dwf;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Team;

import java.util.List;

public class DWFMatchEventsSubstitutesFragment
    extends AbstractDWFMatchEventsFragment {

    /**
     * Competition data of the logged-in person; null until the asynchronous load delivers it.
     */
    private CompetitionDataForUser competitionData;

    @Override
    public int getTitle() {
        return R.string.substitutes_allcaps;
    }

    @Override
    protected int getAddTitleId() {
        return R.string.add_substitute;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.substitute_menu, menu);
    }

    @Override
    protected void updateFiltered(List<DWFMatchEvent> _filtered) {
        _filtered.clear();
        // Officials pass a null team and so get every substitution; others get only their own
        // team's. Such a user is cast to Person here without a type check.
        _filtered.addAll(DWFManager.getMatchEvents(false).filter(MatchEvent.SUBSTITUTE,
                                                                 DWFManager.isOfficial(getUser()) ? null : DWFManager.getTeam((Person)getUser(), competitionData)));
    }

    @Override
    protected MatchEvent getMatchEvent() {
        return MatchEvent.SUBSTITUTE;
    }

    @Override
    protected Team getTeam() {
        // Non-official persons create substitutions for their own team; everyone else gets the
        // superclass team.
        return (!DWFManager.isOfficial(getUser()) && getUser() instanceof Person) ? DWFManager.getTeam((Person)getUser(), competitionData) : super.getTeam();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item, FragmentActivity activity, DWFMatchEventFragment topFragment) {
        boolean result = false;
        switch (item.getItemId()) {
            // Only add_substitute is handled here; other items go to the superclass handler.
            case R.id.add_substitute : {
                openCreateMatchEvent();
                result = true;
                break;
            }
            default : {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void initUIAfterList() {
        // Kept in a final local because the anonymous callback needs the activity to reach the UI
        // thread.
        final FragmentActivity activity = getActivity();
        if (getUser() instanceof Person) {
            ((Person)getUser()).getOrLoadCompetitionData(getActivity(), true, new Async.BaseCacheListener() {
                @Override
                public void done(Object data) {
                    setCompetitionData((CompetitionDataForUser)data);
                }

                public void setCompetitionData(CompetitionDataForUser competitionData) {
                    DWFMatchEventsSubstitutesFragment.this.competitionData = competitionData;
                    // The data may arrive on a background thread; the list is refreshed on the UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                }
            });
        }
        // Runs before competitionData arrives; the callback stores the data and refreshes the
        // view again.
        updateUI();
    }

}
