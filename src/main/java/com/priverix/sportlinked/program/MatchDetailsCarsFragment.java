/*
 * Shows and edits the signed-in user's car-pool status for one match: whether they drive, may
 * drive or won't drive, plus totals for cars present, seats offered and how many present members
 * those seats cover. The match comes from the arguments bundle. initUI loads the user's
 * competition data to pick the team, which lets refresh load the cached car list, and showCars
 * then fills the totals and marks the user's own car. The three status buttons send the change
 * with PresenceAsync and redraw from the response, and the totals and full-list link open
 * CarListFragment.
 */
package com.priverix.sportlinked.program;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CarList;
import com.priverix.sportlinked.model.CompetitionDataForTeam;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamForMatch;
import com.priverix.sportlinked.model.TeamMemberCar;
import com.priverix.sportlinked.model.TeamMemberPresence;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.viewholder.AdViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Iterator;

public class MatchDetailsCarsFragment extends AnalyticsTitleFragment {

    /**
     * Parsed from the arguments in setArguments, so it is available before initUI reads its home
     * and away teams.
     */
    private ProgramItemMatch match;
    /**
     * The side of the match the user belongs to, chosen in initUI; it stays null until the user's
     * competition data arrives.
     */
    private Team team;
    /**
     * Key for the car-list cache and for parsing update responses; refresh does nothing while it
     * is null.
     */
    private TeamForMatch teamForMatch;
    /**
     * The user's own entry in the car list, found by person id in showCars; the click handlers
     * refuse to act while it is null.
     */
    private TeamMemberCar ownCar;
    /**
     * Only ever set to true, once the team data shows the user manages the team; until then a
     * locked car cannot be changed.
     */
    private boolean teamManager = false;

    @Override
    public int getRootLayout() {
        // The presence layout is reused; initUI relabels its header and the three totals for cars,
        // seats and coverage.
        return R.layout.fragment_match_details_presence;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Every later step relies on match being set here, before the view is built.
        match = ProgramItemMatch.fromBundle(args);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Reloads the car list after view state is restored; it has no effect until teamForMatch
        // exists.
        refresh();
    }

    @Override
    public void initUI() {
        final Activity activity = getActivity();

        ((Person) getUser()).getOrLoadCompetitionData(activity, true, new Async.BaseCacheListener() {

            @Override
            public void done(Object data) {
                onUserData((CompetitionDataForUser) data);
            }

            public void onUserData(CompetitionDataForUser userData) {
                // Picks the home team when the user is in it, and the away team in every other
                // case.
                team = userData.isOwnTeam(match.getHomeTeam().getTeamId()) ? match.getHomeTeam() : match.getAwayTeam();
                teamForMatch = new TeamForMatch(team, match);
                // First point at which refresh can load, because teamForMatch has just been set.
                refresh();
                Cache.getOrLoad(Cache.CacheType.CompetitionDataForTeam, activity, true, false, new Async.BaseCacheListener() {
                    @Override
                    public void done(Object teamData) {
                        onTeamData((CompetitionDataForTeam)teamData);
                    }

                    public void onTeamData(CompetitionDataForTeam teamData) {
                        // Runs after the team cache answers, so the manager right can arrive after
                        // the first refresh.
                        if (teamData.isTeamManager((Person)getUser())) {
                            teamManager = true;
                        }
                    }
                }, team);
            }

        });

        if (Util.isAdsEnabled()) {
            final ViewGroup adView = (ViewGroup) findViewById(R.id.ad);
            // An ad view that is already visible ends initUI here, so in that case the labels,
            // click listeners and final refresh below are not set up again.
            if (adView.getVisibility() == View.VISIBLE) {
                return;
            }
            adView.setVisibility(View.VISIBLE);
            adView.removeAllViews();
            AdViewHolder adViewHolder = new AdViewHolder(adView);
            adViewHolder.fillWith(this, new Ad("wedstrijddetails"), false);
            adView.addView(adViewHolder.itemView);
        }

        ((TextView) findViewById(R.id.header)).setText(R.string.my_car_presence);
        ((TextView) findViewById(R.id.present_label)).setText(R.string.cars_present);
        ((TextView) findViewById(R.id.reserve_label)).setText(R.string.cars_seats);
        ((TextView) findViewById(R.id.absent_label)).setText(R.string.cars_percentage);
        ((TextView) findViewById(R.id.total_present)).setTextColor(getResources().getColor(R.color.grey_text_johan));
        ((TextView) findViewById(R.id.total_reserve)).setTextColor(getResources().getColor(R.color.grey_text_johan));
        ((TextView) findViewById(R.id.total_absent)).setTextColor(getResources().getColor(R.color.grey_text_johan));

        final View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity != null) {
                    // Without an own car there is nothing to update, and a locked car may only be
                    // changed by a team manager.
                    if (ownCar == null) {
                        Util.showText(activity, R.string.no_presence_not_part_of_team_yet, Style.INFO);
                        return;
                    } else if (ownCar.isLocked() && !teamManager){
                        Util.showText(activity, R.string.change_car_presence_not_allowed, Style.INFO);
                        return;
                    }

                    // The three buttons are re-enabled in showCars after a successful update or
                    // refresh, or when the update fails.
                    findViewById(R.id.present).setEnabled(false);
                    findViewById(R.id.reserve).setEnabled(false);
                    findViewById(R.id.absent).setEnabled(false);
                    final ProgressDialog dialog = new ProgressDialog(activity);
                    dialog.setCancelable(false);
                    dialog.setMessage(activity.getString(R.string.saving));
                    dialog.show();
                    // The update is built on a new Team instance made from the field, with the
                    // user's car added to it.
                    Team team = new Team(MatchDetailsCarsFragment.this.team);
                    // Only the three status buttons use this listener, so one of the three cases
                    // always sets the new status.
                    switch (v.getId()) {
                        case R.id.present:
                            ownCar.setPresent();
                            break;
                        case R.id.reserve:
                            ownCar.setReserve();
                            break;
                        case R.id.absent:
                            ownCar.setAbsent();
                            break;
                    }
                    team.add(ownCar);
                    // The seat count comes from the car preferences that showCars last stored; the
                    // property value has to be an integer string for parseInt.
                    ownCar.setAvailableSeats(Integer.parseInt(CarPreferencesManager.getCarPreferences().getProperty("AvailableSeats").getValue()));
                    PresenceAsync.updateCarList(activity, (Person) getUser(), match, team, new Async.WebserviceListener() {

                        @Override
                        public void onResult(Navajo result) {
                            dialog.dismiss();
                            CarList carList = new CarList();
                            // The response is parsed into a fresh CarList and drawn the same way
                            // as a cached list, which also stores its preferences and re-enables
                            // the buttons.
                            carList.loadFromNavajo(result, teamForMatch, activity, false);
                            showCars(activity, carList);
                        }

                        @Override
                        public void onError(int msg, Style style) {
                            dialog.dismiss();
                            // Both failure paths re-enable the buttons themselves, because
                            // showCars is not reached.
                            enablePresenceButtons(activity);
                            Util.showText(activity, msg, style);
                        }

                        @Override
                        public void onConditionErrors(Message conditionErrors) {
                            dialog.dismiss();
                            enablePresenceButtons(activity);
                            Report.conditionErrors(activity, conditionErrors);
                        }

                    });
                }
            }
        };
        findViewById(R.id.present).setOnClickListener(clickListener);
        findViewById(R.id.reserve).setOnClickListener(clickListener);
        findViewById(R.id.absent).setOnClickListener(clickListener);

        View.OnClickListener listClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity != null) {
                    if (ownCar == null) {
                        Util.showText(activity, R.string.no_presence_not_part_of_team_yet, Style.INFO);
                    } else {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Fragment carList = new CarListFragment();
                                // The fragment's own arguments bundle is extended with the car and
                                // team entries and handed on as the same Bundle, so it keeps the
                                // match entries too.
                                getArguments().putAll(ownCar.asBundle());
                                getArguments().putAll(MatchDetailsCarsFragment.this.team.asBundle());
                                carList.setArguments(getArguments());
                                openFragment(carList);
                            }

                        });
                    }
                }
            }

        };
        findViewById(R.id.total_present).setOnClickListener(listClickListener);
        findViewById(R.id.total_reserve).setOnClickListener(listClickListener);
        findViewById(R.id.total_absent).setOnClickListener(listClickListener);
        findViewById(R.id.full_list).setOnClickListener(listClickListener);

        refresh();
    }

    @Override
    public int getTitle() {
        return R.string.cars_allcaps;
    }

    /**
     * Posted to the UI thread because it is called from webservice callbacks.
     */
    private void enablePresenceButtons(Activity activity) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.present).setEnabled(true);
                findViewById(R.id.reserve).setEnabled(true);
                findViewById(R.id.absent).setEnabled(true);
            }
        });
    }

    private void showCars(final Activity activity, final CarList carList) {
        // Stores the preferences before drawing, so the next status click reads the seat count
        // from this list.
        CarPreferencesManager.setCarPreferences(carList.getCarPreferences());
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.no_results_container).setVisibility(View.GONE);
                findViewById(R.id.presence).setVisibility(View.VISIBLE);
                findViewById(R.id.present).setEnabled(true);
                findViewById(R.id.reserve).setEnabled(true);
                findViewById(R.id.absent).setEnabled(true);
                // present: members present, cars: cars present, reserve: seats offered, absent: seat coverage percentage
                int present = 0, cars = 0, reserve = 0, absent = 0;
                // Counts present members from the presence list, not from the cars; this is the
                // demand that the seats are measured against.
                for (TeamMemberPresence presence : carList.getPresenceList()) {
                    if (presence.isPresent()) {
                        present++;
                    }
                }
                for (Iterator iterator = carList.iterator(); iterator.hasNext();) {
                    TeamMemberCar car = (TeamMemberCar) iterator.next();
                    if (car.isPresent()) {
                        cars++;
                        // Only cars marked present add their seats; reserve and absent cars add
                        // none.
                        reserve = reserve + car.getAvailableSeats();
                    }
                    // A car whose person id matches the user replaces ownCar; if none matches,
                    // ownCar keeps its previous value.
                    if ((getUser() instanceof Person) && car.getPersonId().equals(((Person)getUser()).getPersonId())) {
                        ownCar = car;
                    }
                }
                if (reserve != 0) {
                    // Seats as a share of present members: 6 seats for 8 members gives 600 / 8 =
                    // 75%, and 12 seats for 8 members gives 150, capped to 100%. Seats with no
                    // members present count as 100%, and no seats leaves 0%.
                    absent = present == 0 ? 100 : reserve * 100 / present;
                    absent = Math.min(100, absent);
                }
                ((TextView) findViewById(R.id.total_present)).setText(String.valueOf(cars));
                ((TextView) findViewById(R.id.total_reserve)).setText(String.valueOf(reserve));
                ((TextView) findViewById(R.id.total_absent)).setText(String.valueOf(String.valueOf(absent) + "%"));
                // Each button is highlighted only when it matches the own car's status; the lock
                // icon shows when the car may not be changed.
                if (ownCar != null) {
                    ((ImageView) findViewById(R.id.present)).setImageResource(ownCar.isPresent() ? R.drawable.check_large_light : R.drawable.check_positive_color);
                    findViewById(R.id.present).setBackgroundResource(ownCar.isPresent() ? R.drawable.circle_green : R.drawable.circle);
                    ((ImageView) findViewById(R.id.reserve)).setImageResource(ownCar.isReserve() ? R.drawable.question_large_light : R.drawable.question_neutral_color);
                    findViewById(R.id.reserve).setBackgroundResource(ownCar.isReserve() ? R.drawable.circle_yellow : R.drawable.circle);
                    ((ImageView) findViewById(R.id.absent)).setImageResource(ownCar.isAbsent() ? R.drawable.cross_large_light : R.drawable.cross_negative_color);
                    findViewById(R.id.absent).setBackgroundResource(ownCar.isAbsent() ? R.drawable.circle_red : R.drawable.circle);
                    findViewById(R.id.locked).setVisibility(ownCar.isLocked() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Shows the loading state, then loads the car list from the cache and hands it to showCars; it
     * is called from onViewStateRestored, from the user-data callback and at the end of initUI.
     */
    public void refresh() {
        final Activity activity = getActivity();
        if (activity != null && teamForMatch != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The loading indicator is shown and the presence block hidden until showCars
                    // hides the no-results container and shows the presence block again, or the
                    // load fails.
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    findViewById(R.id.presence).setVisibility(View.GONE);
                }
            });
            // Cached data is used if present; otherwise it is loaded for this team and match.
            Cache.getOrLoad(Cache.CacheType.CarList, activity, false, false, new Async.CacheListener() {

                @Override
                public void done(Object carList) {
                    onCarList((CarList)carList);
                }

                public void onCarList(CarList carList) {
                    showCars(activity, carList);
                }

                @Override
                public void error() {
                    // On a failed load the loading indicator is hidden and the no-results
                    // container shown, leaving the presence block hidden.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            findViewById(R.id.loading).setVisibility(View.GONE);
                            findViewById(R.id.no_results_container).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, teamForMatch);
        }
    }

}
