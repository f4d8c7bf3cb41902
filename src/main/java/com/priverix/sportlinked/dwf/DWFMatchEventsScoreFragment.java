/*
 * Shows and edits the end score of a match, switching between a manual view with score fields and
 * a list of goal and own-goal events. initUIAfterList fills the fields from DWFManager, then
 * attaches text watchers that write each edit back through setManualGoals, setExtraTimeScore or
 * setPenaltyScore and refresh the parent fragment. The goal count type decides the starting view
 * and whether fields can be edited. The switch-view menu item, offered only with automatic
 * counting and penalties, prefills the manual fields from the automatic goal counts.
 * updateFiltered refreshes the goal list and shows or hides the extra-time and penalty fields to
 * match what the match allows.
 */
package com.priverix.sportlinked.dwf;

import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class DWFMatchEventsScoreFragment
    extends AbstractDWFMatchEventsFragment {

    public enum ScorePeriod {
        REGULAR_TIME,
        EXTENDED_TIME,
        PENALTIES;
    }

    private MenuItem addGoalItem;
    /**
     * True shows the score fields and hides the event list; false does the reverse.
     */
    private boolean manualView = true;

    @Override
    public int getTitle() {
        return R.string.endscore_allcaps;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.goal_menu, menu);
        addGoalItem = menu.findItem(R.id.add_goal);
        // Adding goals is offered only when goals are counted automatically from events.
        addGoalItem.setVisible(DWFManager.getGoalCountType() == DWFManager.GoalCountType.AUTO);
        // Switching views needs automatic counting and a match that allows penalties.
        menu.findItem(R.id.switch_view).setVisible(DWFManager.getGoalCountType() == DWFManager.GoalCountType.AUTO && DWFManager.allowsPenalties());
    }

    @Override
    public final void updateFiltered(List<DWFMatchEvent> _filtered) {
        // Besides refreshing the goal list, this applies manualView and the match's extra-time and
        // penalty settings to the visibility of the fields.
        _filtered.clear();
        _filtered.addAll(DWFManager.getMatchEvents(false).filter(MatchEvent.GOAL, MatchEvent.OWN_GOAL));
        findViewById(R.id.score_container).setVisibility(manualView ? View.VISIBLE : View.GONE);
        ((EditText)findViewById(R.id.away_score_penalties_edit)).setHint(Util.isKNKV(DWFManager.getMatch()) ? R.string.penalty_hint_knkv : R.string.penalty_hint);
        ((EditText)findViewById(R.id.home_score_penalties_edit)).setHint(Util.isKNKV(DWFManager.getMatch()) ? R.string.penalty_hint_knkv : R.string.penalty_hint);
        findViewById(R.id.away_score_penalties_edit).setVisibility(DWFManager.allowsPenalties() ? View.VISIBLE : View.GONE);
        findViewById(R.id.home_score_penalties_edit).setVisibility(DWFManager.allowsPenalties() ? View.VISIBLE : View.GONE);
        findViewById(R.id.away_score_extra_time_edit).setVisibility(DWFManager.hasExtraTime() ? View.VISIBLE : View.GONE);
        findViewById(R.id.home_score_extra_time_edit).setVisibility(DWFManager.hasExtraTime() ? View.VISIBLE : View.GONE);
        findViewById(R.id.items).setVisibility(manualView ? View.GONE : View.VISIBLE);
    }

    @Override
    protected MatchEvent getMatchEvent() {
        return MatchEvent.GOAL;
    }

    @Override
    protected int getAddTitleId() {
        return R.string.add_goal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item, FragmentActivity activity, DWFMatchEventFragment topFragment) {
        // Starts true, so both handled items report the click as consumed; only the default case
        // takes the superclass's answer.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.add_goal : {
                openCreateMatchEvent();
                break;
            }
            case R.id.switch_view : {
                // When switching to the manual view, the fields are prefilled from the automatic
                // counts; the watchers attached in initUIAfterList then pass the new text on to
                // DWFManager.
                manualView = !manualView;
                if (manualView) {
                    ((EditText)findViewById(R.id.home_score_edit)).setText(String.valueOf(DWFManager.getAutomaticGoalsRegular(true)));
                    ((EditText)findViewById(R.id.home_score_extra_time_edit)).setText(String.valueOf(DWFManager.getAutomaticGoals(true)));
                    ((EditText)findViewById(R.id.away_score_edit)).setText(String.valueOf(DWFManager.getAutomaticGoalsRegular(false)));
                    ((EditText)findViewById(R.id.away_score_extra_time_edit)).setText(String.valueOf(DWFManager.getAutomaticGoals(false)));
                }
                updateUI();
                break;
            }
            default : {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Highlights a team name only when competitionDataForUser is loaded and marks that team as the
     * user's own; until then neither name is highlighted.
     */
    private void updateTeamViews() {
        DWFManager.getHomeTeam().fillImageView(getActivity(), (ImageView)findViewById(R.id.home_logo), false);
        DWFManager.getAwayTeam().fillImageView(getActivity(), (ImageView)findViewById(R.id.away_logo), false);
        ((TextView)findViewById(R.id.home)).setText(DWFManager.getHomeTeam().getTeamName());
        Util.highlight(competitionDataForUser != null && competitionDataForUser.isOwnTeam(DWFManager.getHomeTeam().getTeamId()), (TextView)findViewById(R.id.home), getResources());
        ((TextView)findViewById(R.id.away)).setText(DWFManager.getAwayTeam().getTeamName());
        Util.highlight(competitionDataForUser != null && competitionDataForUser.isOwnTeam(DWFManager.getAwayTeam().getTeamId()), (TextView)findViewById(R.id.away), getResources());
    }

    @Override
    public void initUIAfterList() {
        // The starting view follows the goal count type: manual counting opens the score fields,
        // automatic counting opens the event list.
        manualView = DWFManager.getGoalCountType() == DWFManager.GoalCountType.MANUAL;
        if (getUser() instanceof Person) {
            ((Person)getUser()).getOrLoadCompetitionData(getActivity(), true, new Async.BaseCacheListener() {
                @Override
                public void done(Object data) {
                    // Only stores the data; the highlights use it on the next updateTeamViews
                    // call.
                    setCompetitionData((CompetitionDataForUser)data);
                }

                public void setCompetitionData(CompetitionDataForUser competitionData) {
                    DWFMatchEventsScoreFragment.this.competitionDataForUser = competitionData;
                }
            });
        }
        updateTeamViews();
        // fill the text views
        ((EditText)findViewById(R.id.home_score_edit)).setText(String.valueOf(DWFManager.getGoals(true)));
        // Score fields can be typed into only with manual counting; the penalty fields are not
        // disabled here.
        findViewById(R.id.home_score_edit).setEnabled(DWFManager.getGoalCountType() == DWFManager.GoalCountType.MANUAL);
        findViewById(R.id.home_score_extra_time_edit).setEnabled(DWFManager.getGoalCountType() == DWFManager.GoalCountType.MANUAL);
        ((EditText)findViewById(R.id.away_score_edit)).setText(String.valueOf(DWFManager.getGoals(false)));
        findViewById(R.id.away_score_edit).setEnabled(DWFManager.getGoalCountType() == DWFManager.GoalCountType.MANUAL);
        findViewById(R.id.away_score_extra_time_edit).setEnabled(DWFManager.getGoalCountType() == DWFManager.GoalCountType.MANUAL);
        // A negative stored score means none was set, and the field is left empty; the watchers
        // store -1 when the text is not a number.
        if (DWFManager.getExtraTimeScore(true) >= 0) {
            ((EditText)findViewById(R.id.home_score_extra_time_edit)).setText(String.valueOf(DWFManager.getExtraTimeScore(true)));
        }
        if (DWFManager.getExtraTimeScore(false) >= 0) {
            ((EditText)findViewById(R.id.away_score_extra_time_edit)).setText(String.valueOf(DWFManager.getExtraTimeScore(false)));
        }
        if (DWFManager.getPenaltyScore(true) >= 0) {
            ((EditText)findViewById(R.id.home_score_penalties_edit)).setText(String.valueOf(DWFManager.getPenaltyScore(true)));
        }
        if (DWFManager.getPenaltyScore(false) >= 0) {
            ((EditText)findViewById(R.id.away_score_penalties_edit)).setText(String.valueOf(DWFManager.getPenaltyScore(false)));
        }

        ((EditText)findViewById(R.id.home_score_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is empty or not a number counts as 0: clearing the field sets the home
                // goals to 0.
                int result = 0;
                try {
                    result = Integer.parseInt(s.toString());
                } catch (Exception e) {
                }
                DWFManager.setManualGoals(true, result);
                ((DWFMatchEventFragment)getParentFragment()).updateUI();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((EditText)findViewById(R.id.home_score_extra_time_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the goal fields, unparsable text here stores -1, meaning no extra-time
                // score, instead of 0.
                try {
                    DWFManager.setExtraTimeScore(true, Integer.parseInt(s.toString()));
                } catch (Exception e) {
                    DWFManager.setExtraTimeScore(true, -1);
                }
                ((DWFMatchEventFragment)getParentFragment()).updateUI();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((EditText)findViewById(R.id.home_score_penalties_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unparsable or empty text stores -1, meaning no penalty score.
                try {
                    DWFManager.setPenaltyScore(true, Integer.parseInt(s.toString()));
                } catch (Exception e) {
                    DWFManager.setPenaltyScore(true, -1);
                }
                ((DWFMatchEventFragment)getParentFragment()).updateUI();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Refills an emptied regular score field with "0" when it loses focus, so the field
        // matches the 0 already stored by its watcher.
        View.OnFocusChangeListener resetZeroListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && ((EditText)v).getText().length() == 0) {
                    ((EditText)v).setText(String.valueOf(0));
                }
            }
        };
        findViewById(R.id.home_score_edit).setOnFocusChangeListener(resetZeroListener);
        findViewById(R.id.away_score_edit).setOnFocusChangeListener(resetZeroListener);

        ((EditText)findViewById(R.id.away_score_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the home field: unparsable or empty text counts as 0 away goals.
                int result = 0;
                try {
                    result = Integer.parseInt(s.toString());
                } catch (Exception e) {
                }
                DWFManager.setManualGoals(false, result);
                ((DWFMatchEventFragment)getParentFragment()).updateUI();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((EditText)findViewById(R.id.away_score_extra_time_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unparsable or empty text stores -1, meaning no away extra-time score.
                try {
                    DWFManager.setExtraTimeScore(false, Integer.parseInt(s.toString()));
                } catch (Exception e) {
                    DWFManager.setExtraTimeScore(false, -1);
                }
                ((DWFMatchEventFragment)getParentFragment()).updateUI();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((EditText)findViewById(R.id.away_score_penalties_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unparsable or empty text stores -1, meaning no away penalty score.
                try {
                    DWFManager.setPenaltyScore(false, Integer.parseInt(s.toString()));
                } catch (Exception e) {
                    DWFManager.setPenaltyScore(false, -1);
                }
                ((DWFMatchEventFragment)getParentFragment()).updateUI();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Applies view visibility and the goal list once all fields and listeners are in place.
        updateUI();
    }
}
