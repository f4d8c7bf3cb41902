/*
 * Shows both teams' logos and names with an editable total time penalty for each team, and writes
 * every edit straight into DWFManager before asking the parent DWFMatchEventFragment to refresh.
 * It reuses the event-list base fragment but hides the list and the extra-time and shoot-out
 * fields, so only the two total fields remain. For a Person user, competition data is loaded
 * asynchronously and the user's own team names are highlighted. Each field is filled from
 * DWFManager before its text watcher is attached, so the initial setText does not write back.
 */
package com.priverix.sportlinked.dwf;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.util.Util;

import java.util.List;

public class DWFMatchEventsTimePenaltyFragment extends AbstractDWFMatchEventsFragment {
    @Override
    public int getTitle() {
        return R.string.timepenalty_allcaps;
    }

    @Override
    protected int getAddTitleId() {
        // Zero is returned instead of a string resource id, so there is no add title.
        return 0;
    }

    @Override
    protected MatchEvent getMatchEvent() {
        // No single MatchEvent type belongs to this screen, because penalties are entered here as
        // team totals rather than as events.
        return null;
    }

    @Override
    public void initUIAfterList() {
        DWFManager.getHomeTeam().fillImageView(getActivity(), (ImageView) findViewById(R.id.home_logo), false);
        DWFManager.getAwayTeam().fillImageView(getActivity(), (ImageView) findViewById(R.id.away_logo), false);

        ((TextView) findViewById(R.id.home)).setText(DWFManager.getHomeTeam().getTeamName());
        ((TextView) findViewById(R.id.away)).setText(DWFManager.getAwayTeam().getTeamName());

        // Competition data is only loaded for Person users, so for any other user neither team
        // name gets highlighted.
        if (getUser() instanceof Person) {
            ((Person) getUser()).getOrLoadCompetitionData(getActivity(), true, new Async.BaseCacheListener() {
                @Override
                public void done(Object object) {
                    // The cached or loaded result is cast and stored. A null result makes both
                    // highlight calls below receive false.
                    setCompetitionData((CompetitionDataForUser) object);
                }

                public void setCompetitionData(CompetitionDataForUser competitionDataForUser) {
                    // The data is stored on the outer fragment's field rather than in a local, so
                    // it outlives this callback.
                    DWFMatchEventsTimePenaltyFragment.this.competitionDataForUser = competitionDataForUser;
                    // A name is highlighted only when data is loaded and that team's id is one of
                    // the user's own teams. Both names can be highlighted at once.
                    Util.highlight(DWFMatchEventsTimePenaltyFragment.this.competitionDataForUser != null && DWFMatchEventsTimePenaltyFragment.this.competitionDataForUser.isOwnTeam(DWFManager.getHomeTeam().getTeamId()), (TextView) findViewById(R.id.home), getResources());
                    Util.highlight(DWFMatchEventsTimePenaltyFragment.this.competitionDataForUser != null && DWFMatchEventsTimePenaltyFragment.this.competitionDataForUser.isOwnTeam(DWFManager.getAwayTeam().getTeamId()), (TextView) findViewById(R.id.away), getResources());
                }
            });
        }

        ((EditText) findViewById(R.id.home_score_edit)).setText(String.valueOf(DWFManager.getTotalTimePenalty(true)));
        ((EditText) findViewById(R.id.away_score_edit)).setText(String.valueOf(DWFManager.getTotalTimePenalty(false)));

        ((EditText) findViewById(R.id.home_score_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The value falls back to 0 when the text is empty, not numeric or out of int
                // range. For example, "" throws NumberFormatException and 0 is stored, so clearing
                // the field mid-edit sets the total to zero.
                int totalTimePenalty = 0;
                try {
                    totalTimePenalty = Integer.parseInt(s.toString());
                } catch (Exception e) {}

                // true selects the home team. Every keystroke writes through and refreshes the
                // parent, which must be a DWFMatchEventFragment or the cast throws.
                DWFManager.setTotalTimePenalty(true, totalTimePenalty);
                ((DWFMatchEventFragment) getParentFragment()).updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Both fields share this listener. A field that loses focus while empty is set to "0",
        // which fires its text watcher again and stores 0.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && ((EditText) v).getText().length() == 0) {
                    ((EditText) v).setText(String.valueOf(0));
                }
            }
        };
        findViewById(R.id.home_score_edit).setOnFocusChangeListener(onFocusChangeListener);
        findViewById(R.id.away_score_edit).setOnFocusChangeListener(onFocusChangeListener);

        ((EditText) findViewById(R.id.away_score_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The away field uses the same zero fallback as the home field.
                int totalTimePenalty = 0;
                try {
                    totalTimePenalty = Integer.parseInt(s.toString());
                } catch (Exception e) {
                }

                // false selects the away team.
                DWFManager.setTotalTimePenalty(false, totalTimePenalty);
                ((DWFMatchEventFragment) getParentFragment()).updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The view is refreshed once the fields and all listeners are in place.
        updateUI();
    }

    @Override
    protected void updateFiltered(List<DWFMatchEvent> your_list) {
        // Only the score container with the two total fields stays visible. The given list is
        // ignored, and the extra-time inputs, shoot-out inputs and event list are hidden.
        findViewById(R.id.score_container).setVisibility(View.VISIBLE);
        findViewById(R.id.away_score_penalties_edit).setVisibility(View.GONE);
        findViewById(R.id.home_score_penalties_edit).setVisibility(View.GONE);
        findViewById(R.id.away_score_extra_time_edit).setVisibility(View.GONE);
        findViewById(R.id.home_score_extra_time_edit).setVisibility(View.GONE);
        findViewById(R.id.items).setVisibility(View.GONE);
    }
}
