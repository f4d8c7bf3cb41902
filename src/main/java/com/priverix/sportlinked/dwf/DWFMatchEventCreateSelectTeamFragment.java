/*
 * Lets the user pick the home or away team for the event being created, showing both team names
 * and logos from DWFManager. One click listener serves both team buttons; it stores the chosen
 * team on the shared event and moves on with next(). updateUI highlights whichever team the event
 * currently holds.
 */
package com.priverix.sportlinked.dwf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.Util;

public class DWFMatchEventCreateSelectTeamFragment extends AbstractDWFMatchEventCreateChildFragment {

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_event_select_team;
    }

    @Override
    public int getTitle() {
        return R.string.team_allcaps;
    }


    @Override
    public void initUI() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's id decides the side: the home button yields getTeam(true),
                // and any other view yields getTeam(false).
                Team team = DWFManager.getTeam(v.getId() == R.id.select_players_home);

                // Members are cleared only when the team actually changes, compared by reference.
                // Tapping the team that is already chosen keeps the selected players.
                if (getDWFMatchEvent().getTeam() != team) {
                    getDWFMatchEvent().setTeam(team);
                    getDWFMatchEvent().setMember(null);
                    getDWFMatchEvent().setOtherMember(null);
                }

                next();
            }
        };

        ((TextView) findViewById(R.id.home)).setText(DWFManager.getHomeTeam().getTeamName());
        ((TextView) findViewById(R.id.away)).setText(DWFManager.getAwayTeam().getTeamName());
        DWFManager.getHomeTeam().fillImageView(getActivity(), ((ImageView) findViewById(R.id.home_logo)), false);
        DWFManager.getAwayTeam().fillImageView(getActivity(), ((ImageView) findViewById(R.id.away_logo)), false);

        findViewById(R.id.select_players_home).setOnClickListener(listener);
        findViewById(R.id.select_players_away).setOnClickListener(listener);
    }

    @Override
    public void updateUI() {
        Activity activity = getActivity();

        // getActivity() can be null when the fragment is detached; the highlight needs the
        // activity's resources, so it is skipped then.
        if (activity != null) {
            // Each label is highlighted only if the event's team is that exact side's object, so
            // with no team set neither label is highlighted.
            Util.highlight(getDWFMatchEvent().getTeam() == DWFManager.getTeam(true), ((TextView) findViewById(R.id.home)), activity.getResources());
            Util.highlight(getDWFMatchEvent().getTeam() == DWFManager.getTeam(false), ((TextView) findViewById(R.id.away)), activity.getResources());
        }
    }
}
