/*
 * Team picker for goals that adds an own-goal checkbox to the team selection, switching the shared
 * event's type between GOAL and OWN_GOAL.
 */
package com.priverix.sportlinked.dwf;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.MatchEvent;

public class DWFMatchEventCreateSelectTeamGoalFragment extends DWFMatchEventCreateSelectTeamFragment {

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_event_select_team_goal;
    }

    @Override
    public int getTitle() {
        return R.string.team_allcaps;
    }

    @Override
    public void initUI() {
        super.initUI();

        ((CheckBox) findViewById(R.id.own_goal)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking always resets the type to GOAL, so the box only toggles between these
                // two types.
                getDWFMatchEvent().setMatchEvent(isChecked ? MatchEvent.OWN_GOAL : MatchEvent.GOAL);
            }
        });
    }

    @Override
    public void updateUI() {
        // super.updateUI() highlights the team first, then the box is synced with the event. When
        // setChecked changes the state it fires the listener above, which writes back OWN_GOAL
        // when checked or GOAL otherwise.
        super.updateUI();

        ((CheckBox) findViewById(R.id.own_goal)).setChecked(getDWFMatchEvent().getMatchEvent() == MatchEvent.OWN_GOAL);
    }
}
