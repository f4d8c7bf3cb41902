/*
 * Shows and edits the events of the match held by DWFManager, with one tab per event kind in a
 * ViewPager. initUIAfterActionBar builds the tab fragments once, based on whether the user is an
 * official and which DWFManager options are on, then wires the pager, the tab strip and the
 * options menu, which always belongs to the selected tab. Non-officials publish their team's
 * events with the save button. Officials go on through updateScores, which opens the post-match
 * fragment after a good server reply. updateUI switches between the two buttons and lists card
 * problems. Leaving an unfinalized match asks whether to save or revert. The fields
 * eventFragments, selectedIndex, menu and menuInflater are shared state; page selection relies on
 * onCreateOptionsMenu having already stored the menu.
 */
package com.priverix.sportlinked.dwf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.util.BackPressBeforeCloseHandler;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Through BackPressBeforeCloseHandler, onBackPressed returns true to let the screen close at once,
 * or false to keep it open while a dialog decides.
 */
public class DWFMatchEventFragment extends DWFSummaryFragment implements UnionAware, BackPressBeforeCloseHandler {

    /**
     * Cached by onCreateOptionsMenu so that a page change can clear the menu and have the newly
     * selected tab fill it again.
     */
    private MenuInflater menuInflater;
    private Menu menu;
    /**
     * Position of the visible tab; it indexes eventFragments and restores the pager position when
     * the view is rebuilt.
     */
    private int selectedIndex = 0;
    /**
     * Built once, on the first initUIAfterActionBar, and reused when the view is recreated, so the
     * adapter hands out the same tab instances and selectedIndex stays valid.
     */
    private AbstractDWFMatchEventsFragment[] eventFragments;

    public DWFMatchEventFragment() {
        // setHasOptionsMenu is required, or onCreateOptionsMenu is never called and the tabs can't
        // add menu items.
        super();
        setHasOptionsMenu(true);
    }

    @Override
    public String getUnionId() {
        // The union comes from the current match, not from the user.
        return DWFManager.getMatch().getUnionId();
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_event_details;
    }

    @Override
    public void initUIAfterActionBar() {
        // Shown only to non-officials (see updateUI); it publishes the events for the user's own
        // team.
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishMatchEvents();
            }
        });
        // Shown only to officials; the keyboard is hidden first so it doesn't stay over the
        // confirmation dialog or the next screen.
        findViewById(R.id.to_match_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                // getGoals is asked for both argument values; only a 0 against 0 result counts.
                final boolean zeroZeroScore = DWFManager.getGoals(true) == 0 && DWFManager.getGoals(false) == 0;
                // Checked only when time penalties are enabled, and true when neither total is
                // above zero.
                final boolean zeroZeroTimePenalties = DWFManager.isTimePenaltiesEnabled() && DWFManager.getTotalTimePenalty(true) <= 0 && DWFManager.getTotalTimePenalty(false) <= 0;
                // Either case needs confirmation, and the message is built in order: with both
                // true it reads score text, then time-penalty text, then the continue question.
                if (zeroZeroScore || zeroZeroTimePenalties) {
                    String message = "";
                    if (zeroZeroScore) {
                        message += getString(R.string.zero_zero_score_message);
                    }
                    if (zeroZeroTimePenalties) {
                        message += getString(R.string.zero_zero_time_penalties_message);
                    }
                    message += getString(R.string.continue_areyousure_message);
                    // Cancel only closes the dialog; OK runs the same updateScores as the
                    // no-warning path.
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.zero_zero_areyousure_title).setMessage(message).setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateScores();
                            }
                        }).create().show();
                } else {
                    updateScores();
                }
            }
        });
        // The tabs are built only while the array is null, so a view rebuilt later keeps the same
        // tab order.
        if (eventFragments == null) {
            // Official tab order: score; substitutes here for KNBSB matches with base players;
            // cards; time penalty if enabled; substitutes last for other matches. Example: base
            // players allowed, time penalties on, not KNBSB gives score, cards, time penalty,
            // substitutes (four tabs). The substitutes tab appears at most once.
            if (DWFManager.isOfficial(getUser())) {
                List<AbstractDWFMatchEventsFragment> fragments = new ArrayList<>();
                AbstractDWFMatchEventsFragment fragment = new DWFMatchEventsScoreFragment();
                // Each tab gets this fragment's arguments through setArguments.
                fragment.setArguments(getArguments());
                fragments.add(fragment);
                if (DWFManager.allowsBasePlayers() && Util.isKNBSB(DWFManager.getMatch())) {
                    fragment = new DWFMatchEventsSubstitutesFragment();
                    fragment.setArguments(getArguments());
                    fragments.add(fragment);
                }
                fragment = new DWFMatchEventsCardsFragment();
                fragment.setArguments(getArguments());
                fragments.add(fragment);
                if (DWFManager.isTimePenaltiesEnabled()) {
                    fragment = new DWFMatchEventsTimePenaltyFragment();
                    fragment.setArguments(getArguments());
                    fragments.add(fragment);
                }
                if (DWFManager.allowsBasePlayers() && !Util.isKNBSB(DWFManager.getMatch())) {
                    fragment = new DWFMatchEventsSubstitutesFragment();
                    fragment.setArguments(getArguments());
                    fragments.add(fragment);
                }
                // The array is sized exactly, so toArray fills it in list order.
                eventFragments = new AbstractDWFMatchEventsFragment[fragments.size()];
                fragments.toArray(eventFragments);
            } else if (DWFManager.allowsBasePlayers()) {
                AbstractDWFMatchEventsFragment fragment = new DWFMatchEventsSubstitutesFragment();
                fragment.setArguments(getArguments());
                eventFragments = new AbstractDWFMatchEventsFragment[] { fragment };
            } else {
                // A user who is neither an official nor allowed base players has no tab to show,
                // so the screen is closed. The fragment manager is still creating this view, so the
                // pop is scheduled rather than run at once.
                getFragmentManager().popBackStack();
                return;
            }
        }
        // If the menu already exists (the view was rebuilt), it is rebuilt now from the selected
        // tab instead of waiting for the next onCreateOptionsMenu.
        if (menu != null) {
            menu.clear();
            eventFragments[selectedIndex].onCreateOptionsMenu(menu, menuInflater);
        }
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new DWFMatchEventPagerAdapter(getChildFragmentManager()));
        ((ViewPager) findViewById(R.id.pager)).setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // An action mode opened on the previous tab is ended so it doesn't act on the new
                // one.
                if (actionMode != null) {
                    actionMode.finish();
                }
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getRoot().getWindowToken(), 0);
                // The selection is stored first because the menu rebuild and later updateUI calls
                // read eventFragments[selectedIndex]; invalidating makes the activity redraw the
                // menu.
                selectedIndex = position;
                menu.clear();
                eventFragments[selectedIndex].onCreateOptionsMenu(menu, menuInflater);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Posted to run after the current setup; it links the tab strip to the pager and moves to
        // selectedIndex. The offscreen limit set next equals the tab count, so every tab stays
        // alive once created.
        findViewById(R.id.indicator).post(new Runnable() {
            @Override
            public void run() {
                ((TabLayout) findViewById(R.id.indicator)).setupWithViewPager((ViewPager) findViewById(R.id.pager));
                ((ViewPager) findViewById(R.id.pager)).setCurrentItem(selectedIndex);
            }
        });
        ((ViewPager) findViewById(R.id.pager)).setOffscreenPageLimit(eventFragments.length);
        super.initUIAfterActionBar();
    }

    /**
     * Rebuilds the problems list from scratch each time: clears it, adds the not-finalized row
     * first, then adds rows per player of the home and away teams. It does nothing once the
     * fragment is detached.
     */
    public void updateProblems() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ViewGroup problems = (ViewGroup) findViewById(R.id.problems);
            problems.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(activity);
            problems.addView(inflater.inflate(R.layout.table_row_not_finalized, problems, false));
            for (Team team : new Team[]{DWFManager.getHomeTeam(), DWFManager.getAwayTeam()}) {
                for (TeamMember player : team) {
                    // More than one red card is flagged, and so are more than two yellow cards. A
                    // player with two reds and three yellows gets two rows.
                    if (DWFManager.getMatchEvents(false).count(MatchEvent.RED, player) > 1) {
                        View child = inflater.inflate(R.layout.table_row_problem, problems, false);
                        ((ImageView) child.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                        ((TextView) child.findViewById(R.id.text)).setText(getString(R.string.multiple_red_card, player.getFullName(false), team.getTeamName()));
                        problems.addView(child);
                    }
                    if (DWFManager.getMatchEvents(false).count(MatchEvent.YELLOW, player) > 2) {
                        View child = inflater.inflate(R.layout.table_row_problem, problems, false);
                        ((ImageView) child.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                        ((TextView) child.findViewById(R.id.text)).setText(getString(R.string.more_than_two_yellow_card, player.getFullName(false), team.getTeamName()));
                        problems.addView(child);
                    }
                }
            }
        }
    }

    /**
     * The official's path: it sends all match events (null team), and on success marks the match
     * started and opens the post-match fragment with this fragment's arguments.
     */
    private void updateScores() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The dialog can't be cancelled, so the user waits for one of the three listener
            // callbacks, each of which dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            {
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.saving));
                progressDialog.show();
            }
            // The match-event authorization flag is cleared before the request is sent.
            DWFManager.setMatchEventAuthorized(false);
            DWFAsync.updateMatchEvents(activity, null, new Async.WebserviceListener() {
                @Override
                public void onResult(Navajo navajo) {
                    // A reply that DWFManager.update rejects goes through onError, which dismisses
                    // the dialog and shows the alert.
                    if (!DWFManager.update(activity, navajo))
                        onError(R.string.unknown_dwf_issue, Style.ALERT);
                    else {
                        progressDialog.dismiss();
                        DWFManager.setIsMatchStarted(true);
                        DWFPostMatchFragment fragment = new DWFPostMatchFragment();
                        fragment.setArguments(getArguments());
                        openFragment(fragment);
                    }
                }

                @Override
                public void onError(int stringId, Style style) {
                    progressDialog.dismiss();
                    Util.showText(activity, stringId, style);
                }

                @Override
                public void onConditionErrors(Message message) {
                    progressDialog.dismiss();
                    Report.conditionErrors(activity, message);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes buttons, the selected tab and the problem list each time the screen comes
        // back.
        updateUI();
    }

    /**
     * Only for Person users: loads the competition data, then sends the events for the team that
     * DWFManager.getTeam finds for that person.
     */
    private void publishMatchEvents() {
        final Activity activity = getActivity();
        if (activity != null && getUser() instanceof Person) {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            {
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.saving));
                progressDialog.show();
            }
            getUser().getOrLoadCompetitionData(activity, true, new Async.BaseCacheListener() {
                @Override
                public void done(Object result) {
                    sendMatchEvents((CompetitionDataForUser) result);
                }

                public void sendMatchEvents(CompetitionDataForUser competitionData) {
                    DWFAsync.updateMatchEvents(activity, DWFManager.getTeam((Person) getUser(), competitionData), new Async.WebserviceListener() {
                        @Override
                        public void onResult(Navajo navajo) {
                            // The dialog is dismissed before the reply is checked, so both
                            // outcomes close it.
                            progressDialog.dismiss();
                            if (!DWFManager.update(activity, navajo))
                                onError(R.string.unknown_dwf_issue, Style.ALERT);
                            else {
                                // The refresh is posted to the UI thread because it touches views.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUI();
                                    }
                                });
                                Util.showText(activity, R.string.published_success, Style.CONFIRM);
                            }
                        }

                        @Override
                        public void onError(int stringId, Style style) {
                            progressDialog.dismiss();
                            Util.showText(activity, stringId, style);
                        }

                        @Override
                        public void onConditionErrors(Message message) {
                            // The first sub-message's Id property decides the outcome:
                            // OFFICIAL_ALREADY_APPROVED gets its own alert, and any other
                            // condition error goes to the generic report.
                            if ("OFFICIAL_ALREADY_APPROVED".equals(message.getMessage(0).getProperty("Id").getValue())) {
                                Util.showText(activity, R.string.official_already_approved, Style.ALERT);
                            } else {
                                Report.conditionErrors(activity, message);
                            }
                            progressDialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored even when no tab exists yet, so page changes and a rebuilt view can use them
        // later.
        this.menu = menu;
        this.menuInflater = inflater;
        // On the first call the tabs may not be built yet; then only the superclass adds items.
        if (eventFragments != null && eventFragments[selectedIndex] != null) {
            menu.clear();
            eventFragments[selectedIndex].onCreateOptionsMenu(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu clicks go to the selected tab, along with the activity and this fragment, so the
        // tab handles its own items.
        return eventFragments[selectedIndex].onOptionsItemSelected(item, getActivity(), this);
    }

    @Override
    public int getTitle() {
        return R.string.match_events;
    }

    /**
     * Holds the action mode so that onPageSelected can end it when the tab changes.
     */
    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Exactly one of the two buttons is visible: save for non-officials, match status for
        // officials.
        findViewById(R.id.save).setVisibility(DWFManager.isOfficial(getUser()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.to_match_status).setVisibility(DWFManager.isOfficial(getUser()) ? View.VISIBLE : View.GONE);
        // The catch lets the refresh go on to updateProblems when the tab array is still null or
        // the tab can't update yet.
        try {
        eventFragments[selectedIndex].updateUI();
        } catch (NullPointerException ex) {
        }
        updateProblems();
    }

    @Override
    public boolean onBackPressed(final Activity activity) {
        // A finalized match can't be edited, so no save or revert is offered.
        if (DWFManager.isFinalized()) // If match is finalized, just leave the fragment
            return true;
        // OK saves and then closes; Cancel reloads the match form and closes. Returning false
        // keeps the screen open until one of them calls forceOnBackPressed.
        new AlertDialog.Builder(activity).setTitle(R.string.save_changes_match_event_title).setMessage(activity.getString(R.string.save_changes_match_event_message))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndClose();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    revertMatchForm();
                }
            }).create().show();
        return false;
    }

    /**
     * Throws away local edits by fetching the match form again and loading it into DWFManager,
     * then leaves through forceOnBackPressed.
     */
    private void revertMatchForm() {
        final Activity activity = getActivity();
        if (activity != null) {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            {
                progressDialog.setCancelable(false);
                progressDialog.setMessage(activity.getString(R.string.reverting));
                progressDialog.show();
            }
            DWFAsync.getMatchForm(activity, new Async.WebserviceListener() {
                @Override
                public void onResult(Navajo navajo) {
                    if (!DWFManager.update(activity, navajo))
                        onError(R.string.unknown_dwf_issue, Style.ALERT);
                    else {
                        // An IllegalStateException from leaving the screen is ignored, so the
                        // progress dialog is still dismissed.
                        try {
                            ((NavigationActivity) activity).forceOnBackPressed();
                        } catch (IllegalStateException ex) {
                        }
                        dismissProgress();
                    }
                }

                @Override
                public void onError(int stringId, Style style) {
                    Util.showText(activity, stringId, style);
                    dismissProgress();
                }

                @Override
                public void onConditionErrors(Message message) {
                    Report.conditionErrors(activity, message);
                    dismissProgress();
                }

                // Every outcome dismisses through this helper, which posts the dismissal to the UI
                // thread.
                private void dismissProgress() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Unlike publishMatchEvents, officials are allowed too. They send all events (null team), and
     * other users send their team's events; on success the screen closes.
     */
    private void saveAndClose() {
        final Activity activity = getActivity();
        if (activity != null && (getUser() instanceof Person || DWFManager.isOfficial(getUser()))) {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            {
                progressDialog.setMessage(getString(R.string.saving));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            getUser().getOrLoadCompetitionData(activity, true, new Async.BaseCacheListener() {
                @Override
                public void done(Object result) {
                    sendMatchEvents((CompetitionDataForUser) result);
                }

                public void sendMatchEvents(CompetitionDataForUser competitionData) {
                    DWFAsync.updateMatchEvents(activity, DWFManager.isOfficial(getUser()) ? null : DWFManager.getTeam((Person) getUser(), competitionData), new Async.WebserviceListener() {
                        @Override
                        public void onResult(Navajo navajo) {
                            // After a good update the dialog closes and the screen is left.
                            if (activity != null) {
                                if (!DWFManager.update(activity, navajo))
                                    onError(R.string.unknown_dwf_issue, Style.ALERT);
                                else {
                                    progressDialog.dismiss();
                                    try {
                                        ((NavigationActivity) activity).forceOnBackPressed();
                                    } catch (IllegalStateException ex) {
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(int stringId, Style style) {
                            progressDialog.dismiss();
                            // The passed style is ignored; errors here always show as alerts.
                            Util.showText(activity, stringId, Style.ALERT);
                        }

                        @Override
                        public void onConditionErrors(Message message) {
                            // An already-approved official is told so and the screen still closes,
                            // since saving can't change anything. Other condition errors keep the
                            // screen open.
                            if ("OFFICIAL_ALREADY_APPROVED".equals(message.getMessage(0).getProperty("Id").getValue())) {
                                Util.showText(activity, R.string.official_already_approved, Style.ALERT);
                                progressDialog.dismiss();
                                try {
                                    ((NavigationActivity) activity).forceOnBackPressed();
                                } catch (IllegalStateException ex) {
                                }
                            } else {
                                progressDialog.dismiss();
                                Report.conditionErrors(activity, message);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads eventFragments directly, so the tab count and order come from the array built in
     * initUIAfterActionBar.
     */
    class DWFMatchEventPagerAdapter extends FragmentPagerAdapter {

        public DWFMatchEventPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < eventFragments.length; i++) {
                if (eventFragments[i] == object) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance rather than a new one, so each tab keeps its state.
            return eventFragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // getTitle gives a string resource id that is resolved here.
            return getString(eventFragments[position].getTitle());
        }

        @Override
        public int getCount() {
            return eventFragments.length;
        }
    }
}
