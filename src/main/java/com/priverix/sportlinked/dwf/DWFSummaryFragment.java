/*
 * Summarizes the current DWF match: goal scores, shoot-out scores and per-team counts of yellow,
 * red, substitution, team-penalty and two-minute events, all read from DWFManager.
 * initUIAfterActionBar shows or hides the count rows by Util's match-type checks and the manager's
 * settings, keeps the soft keyboard hidden, then calls updateUI. updateUI can be called again at
 * any time to recount from the current event list. The class is abstract, so subclasses provide
 * the remaining fragment parts.
 */
package com.priverix.sportlinked.dwf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.util.Util;

import de.keyboardsurfer.android.widget.crouton.Style;

public abstract class DWFSummaryFragment extends DWFBaseFragment  {

    @Override
    public void initUIAfterActionBar() {
        // The substitutions row shows only for non-NBB matches that allow base players.
        findViewById(R.id.subs_container).setVisibility(!Util.isNBB(DWFManager.getMatch()) && DWFManager.allowsBasePlayers() ? View.VISIBLE : View.GONE);
        // The two-minute and team-penalty rows show only for NHV matches.
        findViewById(R.id.two_minutes_container).setVisibility(Util.isNHV(DWFManager.getMatch()) ? View.VISIBLE: View.GONE);
        findViewById(R.id.team_penalty_container).setVisibility(Util.isNHV(DWFManager.getMatch()) ? View.VISIBLE: View.GONE);
        // The yellow row is hidden for KNBSB and NBB. For KNVB it shows only if yellow cards or
        // time penalties are enabled, and for every other match it shows.
        findViewById(R.id.yellow_container).setVisibility(
                !Util.isKNBSB(DWFManager.getMatch()) && !Util.isNBB(DWFManager.getMatch()) ?
                Util.isKNVB(DWFManager.getMatch()) ? !DWFManager.isYellowCardsEnabled() && !DWFManager.isTimePenaltiesEnabled() ? View.GONE : View.VISIBLE :
                View.VISIBLE : View.GONE);
        // The window's soft input mode is set to always hidden, which affects the whole activity
        // window and not just this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        updateUI();
    }

    /**
     * Starts from the goal counts. With extra time, the extension markers appear when either
     * extra-time score is at least 0, and in MANUAL mode a positive extra-time score replaces that
     * side's goals. Example: goals 2-1 and extra time 3-0 show 3-1, because 0 is not above 0.
     */
    private void updateScores() {
        int homeScore = DWFManager.getGoals(true);
        int awayScore = DWFManager.getGoals(false);

        final View extensionHome = findViewById(R.id.home_extension_nv);
        extensionHome.setVisibility(View.GONE);
        if (DWFManager.hasExtraTime()) {
            int extraTimeHome = DWFManager.getExtraTimeScore(true);
            int extraTimeAway = DWFManager.getExtraTimeScore(false);
            if (extraTimeHome >= 0 || extraTimeAway >= 0) {
                extensionHome.setVisibility(View.VISIBLE);
            }

            if ((DWFManager.getGoalCountType() == DWFManager.GoalCountType.MANUAL)) {
                homeScore = extraTimeHome > 0 ? extraTimeHome : homeScore;
                awayScore = extraTimeAway > 0 ? extraTimeAway : awayScore;
            }
        }

        final View extensionAway = findViewById(R.id.away_extension_nv);
        // The away marker copies the home marker's visibility, so the two always show or hide
        // together.
        extensionAway.setVisibility(extensionHome.getVisibility());

        ((TextView) findViewById(R.id.home_score)).setText(homeScore + "");
        ((TextView) findViewById(R.id.away_score)).setText(awayScore + "");
    }

    public void updateUI() {
        updateScores();

        // Shoot-out scores show only if penalties are allowed and either side is at least 0. A
        // negative side shows as 0 through Math.max, so -1 and 4 display as 0 and 4.
        final boolean penalties = DWFManager.allowsPenalties() && (DWFManager.getPenaltyScore(true) >= 0 || DWFManager.getPenaltyScore(false) >= 0);
        findViewById(R.id.home_score_penalties).setVisibility(penalties ? View.VISIBLE : View.GONE);
        findViewById(R.id.away_score_penalties).setVisibility(penalties ? View.VISIBLE : View.GONE);
        if (penalties) {
            ((TextView) findViewById(R.id.home_score_penalties)).setText(String.valueOf(Math.max(DWFManager.getPenaltyScore(true), 0)));
            ((TextView) findViewById(R.id.away_score_penalties)).setText(String.valueOf(Math.max(DWFManager.getPenaltyScore(false), 0)));
        }

        int yellowHome = 0;
        int yellowAway = 0;
        int redHome = 0;
        int redAway = 0;
        int subsHome = 0;
        int subsAway = 0;
        int teamPenaltyHome = 0;
        int teamPenaltyAway = 0;
        int twoMinutesHome = 0;
        int twoMinutesAway = 0;
        // Each event falls into at most one bucket. RED and DISCIPLINE_CASE both count as red, and
        // all other types are ignored.
        try {
            for (final DWFMatchEvent matchEvent : DWFManager.getMatchEvents(false)) {
                if (matchEvent.isHome() && matchEvent.getMatchEvent() == MatchEvent.YELLOW) {
                    yellowHome++;
                } else if (!matchEvent.isHome() && matchEvent.getMatchEvent() == MatchEvent.YELLOW) {
                    yellowAway++;
                } else if (matchEvent.isHome() && (matchEvent.getMatchEvent() == MatchEvent.RED || matchEvent.getMatchEvent() == MatchEvent.DISCIPLINE_CASE)) {
                    redHome++;
                } else if (!matchEvent.isHome() && (matchEvent.getMatchEvent() == MatchEvent.RED || matchEvent.getMatchEvent() == MatchEvent.DISCIPLINE_CASE)) {
                    redAway++;
                } else if (matchEvent.isHome() && matchEvent.getMatchEvent() == MatchEvent.SUBSTITUTE) {
                    subsHome++;
                } else if (!matchEvent.isHome() && matchEvent.getMatchEvent() == MatchEvent.SUBSTITUTE) {
                    subsAway++;
                } else if (matchEvent.isHome() && matchEvent.getMatchEvent() == MatchEvent.TEAM_PENALTY) {
                    teamPenaltyHome++;
                } else if (!matchEvent.isHome() && matchEvent.getMatchEvent() == MatchEvent.TEAM_PENALTY) {
                    teamPenaltyAway++;
                } else if (matchEvent.isHome() && matchEvent.getMatchEvent() == MatchEvent.TWO_MINUTES) {
                    twoMinutesHome++;
                } else if (!matchEvent.isHome() && matchEvent.getMatchEvent() == MatchEvent.TWO_MINUTES) {
                    twoMinutesAway++;
                }
            }
        } catch (NullPointerException e) {
            // A null during the tally stops it early. The counts gathered so far are still shown
            // and the user is asked to reload, and the stack trace prints only outside production.
            if (Config.DTAP != Config.Dtap.PRODUCTION) {
                e.printStackTrace();
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.showText(activity, R.string.reload_dwf, Style.ALERT);
            }
        }

        // With time penalties enabled, the yellow row shows the manager's time-penalty totals
        // instead of counted yellow events.
        if (DWFManager.isTimePenaltiesEnabled())  {
            ((TextView) findViewById(R.id.yellow_home)).setText(String.valueOf(DWFManager.getTotalTimePenalty(true)));
            ((TextView) findViewById(R.id.yellow_away)).setText(String.valueOf(DWFManager.getTotalTimePenalty(false)));
        } else {
            ((TextView) findViewById(R.id.yellow_home)).setText(String.valueOf(yellowHome));
            ((TextView) findViewById(R.id.yellow_away)).setText(String.valueOf(yellowAway));
        }
        ((TextView) findViewById(R.id.red_home)).setText(String.valueOf(redHome));
        ((TextView) findViewById(R.id.red_away)).setText(String.valueOf(redAway));
        ((TextView) findViewById(R.id.subs_home)).setText(String.valueOf(subsHome));
        ((TextView) findViewById(R.id.subs_away)).setText(String.valueOf(subsAway));
        ((TextView) findViewById(R.id.two_minutes_home)).setText(String.valueOf(twoMinutesHome));
        ((TextView) findViewById(R.id.two_minutes_away)).setText(String.valueOf(twoMinutesAway));
        ((TextView) findViewById(R.id.team_penalty_home)).setText(String.valueOf(teamPenaltyHome));
        ((TextView) findViewById(R.id.team_penalty_away)).setText(String.valueOf(teamPenaltyAway));
    }
}
