/*
 * Drives the pre-match screen of a digital match form: it fetches the form from the server, shows
 * the line-up status of both teams, the officials and a list of open problems, and decides whether
 * the user may move on to match events or the live match. refreshImpl loads the form into the
 * static DWFManager state, and updateUI then repaints every section from that state. The click
 * handlers read the same state to decide what the current user may change. Officials are edited
 * from OfficialsAdapter through showChangeOfficialDialog, showOfficialStatusDialog and
 * saveOfficialStatus, and each of these ends in a server call that updates DWFManager and
 * repaints. competitionData feeds the permission checks and own-team highlighting, and the static
 * forwardedToPostMatch flag carries the post-match hand-off across instances.
 */
package com.priverix.sportlinked.dwf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.OfficialStatus;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.dwf.live.DWFLiveActivity;
import com.priverix.sportlinked.model.BackendUser;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.ClubUser;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.Official;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemMatchSecretary;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberDWF;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.results.ResultsAsync;
import com.priverix.sportlinked.util.BackPressBeforeCloseHandler;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.OfficialViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.Locale;

/**
 * Takes part in back handling through onBackPressed and in union lookup through getUnionId, which
 * reads the union from the match held by DWFManager rather than from the fragment's arguments.
 */
public class DWFFragment extends RefreshFragment implements DWFStyleFragment, UnionAware, BackPressBeforeCloseHandler {

    /**
     * Static, so the value outlives any single fragment instance. toPostMatchFragment sets it, and
     * initUIAfterRefresh reads it so that a KNZB or NBB match goes straight back into the live
     * match. No code here clears it.
     */
    public static boolean forwardedToPostMatch = false;

    /**
     * uiInitialized separates the first UI setup, which resets DWFManager, from later ones that
     * only rebind and repaint. matchEventOpened is set just before the match event fragment is
     * opened.
     */
    private boolean uiInitialized = false, matchEventOpened = false;
    /**
     * Makes sure the first refreshImpl call always loads the form, even when that call is silent.
     * Later silent calls are skipped.
     */
    private boolean initialRefreshPending = true;
    /**
     * Stays null until the competition data of a Person user has loaded, and is always null for
     * other user types. Every consumer either null-checks it or passes it on to DWFManager.
     */
    private CompetitionDataForUser competitionData;

    /**
     * Registers for options menu callbacks so that onCreateOptionsMenu can build the menu that
     * shows the cancel and download entries.
     */
    public DWFFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public String getUnionId() {
        return DWFManager.getMatch().getUnionId();
    }

    @Override
    public int getTitle() {
        return R.string.digital_match_form;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_dwf_main;
    }

    /**
     * Runs after a refresh. On the first run it clears the shared DWFManager state and binds the
     * officials list. On later runs it rebinds the list and repaints with the data that is already
     * loaded.
     */
    @Override
    public void initUIAfterRefresh() {

        // After a post-match hand-off, a KNZB or NBB match re-enters the live activity at once.
        // uiInitialized is set here as well, so the else branch below repaints instead of
        // resetting DWFManager.
        if (forwardedToPostMatch && (Util.isKNZB(DWFManager.getMatch()) || Util.isNBB(DWFManager.getMatch()))) {
            startLiveMatch();
            uiInitialized = true;
        }

        // DWFManager.reset is called only on this first pass. Calling it again would drop the form
        // data a later pass needs for updateUI.
        if (!uiInitialized) {
            DWFManager.reset();

            setupOfficialsRecycler();
            uiInitialized = true;
        } else {
            // A new OfficialsAdapter is bound on every pass, and the list reads
            // DWFManager.getOfficials afresh through it.
            setupOfficialsRecycler();
            updateUI();
            if (matchEventOpened) {
                matchEventOpened = false;
            }
        }
    }

    /**
     * Repaints whenever the fragment resumes. DWFManager.onResume is called only when no match
     * form is held yet.
     */
    @Override
    public void onResumeImpl() {
        updateUI();
        if(DWFManager.getMatchForm()==null){
            DWFManager.onResume(getActivity());
        }
    }

    /**
     * Binds the officials RecyclerView, then attaches the click listeners. For a Person user the
     * listeners are attached only after the competition data has arrived, so the permission checks
     * inside them never run without it. Without an attached activity nothing is done.
     */
    private void setupOfficialsRecycler() {
        FragmentActivity activity = getActivity();

        // Nested scrolling is switched off so that the list scrolls together with the rest of the
        // page rather than on its own.
        if (activity != null) {
            ((RecyclerView) findViewById(R.id.officials)).setNestedScrollingEnabled(false);
            ((RecyclerView) findViewById(R.id.officials)).setLayoutManager(new LinearLayoutManager(getActivity()));
            ((RecyclerView) findViewById(R.id.officials)).setAdapter(new OfficialsAdapter());
            ((RecyclerView) findViewById(R.id.officials)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));


            // getOrLoadCompetitionData is handed a cache listener. Its done callback receives the
            // data as Object, and the data is cast to CompetitionDataForUser here.
            if (getUser() instanceof Person) {
                ((Person) getUser()).getOrLoadCompetitionData(activity, true, new Async.BaseCacheListener() {
                    @Override
                    public void done(Object data) {
                        setCompetitionData((CompetitionDataForUser) data);
                    }

                    // Stores the data first and only then wires the click handlers, so that the
                    // handlers and the next updateUI see a non-null competitionData.
                    public void setCompetitionData(CompetitionDataForUser data) {
                        DWFFragment.this.competitionData = data;
                        setupClickListeners();
                    }
                });
            } else {
                // Non-Person users get the listeners at once, with competitionData left null.
                setupClickListeners();
            }
        }
    }

    /**
     * Wires the three main actions: the home team setup, the away team setup, and the button that
     * moves on to match events. Each handler checks permissions against the current user and
     * competitionData at the moment of the tap.
     */
    private void setupClickListeners() {
        Activity activity = getActivity();

        if (activity != null) {
            // Opens the team setup with a copy of this fragment's arguments plus isHome set to
            // true. Copying keeps this fragment's own Bundle unchanged.
            findViewById(R.id.home_team_container).setOnClickListener((View view) -> {
                // The permission check is made at tap time, so a change in competitionData after
                // the wiring is still taken into account.
                if (DWFManager.isSelectHomeTeamAllowed(getUser(), competitionData)) {
                    Bundle newArgs = new Bundle(getArguments());
                    newArgs.putBoolean("isHome", true);
                    Fragment fragment = new DWFTeamSetupFragment();
                    fragment.setArguments(newArgs);

                    openFragment(fragment);
                } else {
                    Util.showText(activity, R.string.view_not_allowed, Style.INFO);
                }
            });

            // Mirrors the home handler with isHome set to false and the away-team permission
            // check.
            findViewById(R.id.away_team_container).setOnClickListener((View view) -> {
                if (DWFManager.isSelectAwayTeamAllowed(getUser(), competitionData)) {
                    Bundle newArgs = new Bundle(getArguments());
                    newArgs.putBoolean("isHome", false);
                    Fragment fragment = new DWFTeamSetupFragment();
                    fragment.setArguments(newArgs);

                    openFragment(fragment);
                } else {
                    Util.showText(activity, R.string.view_not_allowed, Style.INFO);
                }
            });


            // In dual-column layouts, a visible team setup in the second frame is closed first.
            // The match-event checks run only on a later tap, once no such setup is visible.
            findViewById(R.id.to_match_events).setOnClickListener((View view) -> {

                // A visible team setup in the second column is closed instead
                if (((NavigationActivity) getActivity()).isDualColumn() &&
                        ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame_2)
                                instanceof DWFTeamSetupFragment &&
                        ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame_2).isVisible()) {

                    ((AppCompatActivity) activity).getSupportFragmentManager().popBackStackImmediate();

                } else {

                    // The checks run in a fixed order: home team locked, away team locked, every
                    // required official filled, and then the union-specific rules. Only the first
                    // failing check is reported. Any exception thrown inside, such as an index
                    // past the end of the officials list, is shown to the user as text.
                    try {

                        // Testing for valid input
                        if (!DWFManager.isHomeTeamLocked()) {
                            // A home team that is not locked blocks the step, and the away team is
                            // then not examined.
                            Util.showText(getActivity(), R.string.home_team_not_approved, Style.ALERT);
                        } else if (!DWFManager.isAwayTeamLocked()) {
                            Util.showText(getActivity(), R.string.away_team_not_approved, Style.ALERT);
                        } else {

                            // Collects the description of every required official, whether or not
                            // that official is filled, so that the alert names all required roles
                            // and not only the missing ones.
                            boolean allRequiredOfficialsFilled = true;
                            String requiredOfficialsNames = "";
                            // DWFManager.getOfficials is fetched again for each index. The list is
                            // assumed not to change while this loop runs.
                            for (int i = 0; i < DWFManager.getOfficials().size(); i++) {
                                if (DWFManager.getOfficials().get(i).isRequired()) {
                                    requiredOfficialsNames += DWFManager.getOfficials().get(i).getOfficialTypeDescription().toLowerCase(Locale.ENGLISH) + ", ";
                                    if (Util.isEmpty(DWFManager.getOfficials().get(i).getPersonId())) {
                                        allRequiredOfficialsFilled = false;
                                    }
                                }
                            }


                            // The trailing separator is cut off with substring. For example, an
                            // accumulated "a, b, " of length 6 becomes substring(0, 4), which is
                            // "a, b". The string is never empty here, because a missing official
                            // can only be flagged inside the isRequired branch, which always
                            // appends to it.
                            if (!allRequiredOfficialsFilled) {
                                Util.showText(getActivity(), getActivity().getString(R.string.not_all_required_officials, requiredOfficialsNames.substring(0, requiredOfficialsNames.length() - 2)), Style.ALERT);
                            } else if (Util.isKNZB(DWFManager.getMatch()) && getUser() instanceof ClubUser) {

                                // KNZB: the official at position 0 or 1, and those at positions 2 and 4 are required
                                if ((Util.isEmpty(DWFManager.getOfficials().get(0).getPersonId())
                                        && Util.isEmpty(DWFManager.getOfficials().get(1).getPersonId()))
                                        || Util.isEmpty(DWFManager.getOfficials().get(2).getPersonId())
                                        || Util.isEmpty(DWFManager.getOfficials().get(4).getPersonId())) {
                                    // Positions 0, 1, 2 and 4 are read directly, so this branch
                                    // needs at least five officials in the list. A shorter list
                                    // throws, and the outer catch reports it.
                                    Util.showText(getActivity(), R.string.not_all_required_officials_knzb, Style.ALERT);

                                } else {
                                    // Only for a KNZB club user with the needed officials set.
                                    // Other users of a KNZB match fall through to the match event
                                    // fragment below.
                                    startLiveMatch();
                                }

                            } else if (Util.isNBB(DWFManager.getMatch()) && getUser() instanceof ClubUser) {
                                // NBB club users skip the official position check and go straight
                                // into the live match.
                                startLiveMatch();
                            } else {
                                // Every other case opens the match event fragment with this
                                // fragment's own arguments, either directly or after the reload
                                // dialog below.
                                final Fragment fragment = new DWFMatchEventFragment();
                                fragment.setArguments(getArguments());

                                // Set before the dialog or the navigation, so it is already true
                                // whichever button the user picks.
                                matchEventOpened = true;
                                // For KNKV or KNBSB matches where base players are allowed and the
                                // user is an official, the user is first asked whether to reload
                                // the form so that substitutes come in from the teams. Otherwise
                                // the fragment opens straight away.
                                if ((Util.isKNKV(DWFManager.getMatch()) || Util.isKNBSB(DWFManager.getMatch())) && DWFManager.allowsBasePlayers() && DWFManager.isOfficial(getUser())) {
                                    new AlertDialog.Builder(activity)
                                            .setTitle(R.string.load_subs_from_teams_title)
                                            .setMessage(R.string.load_subs_from_teams_message)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // A non-cancellable progress dialog stops a second
                                                    // tap while the form reloads. Each listener path
                                                    // dismisses it.
                                                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                                                    progressDialog.setCancelable(false);
                                                    progressDialog.setMessage(activity.getString(R.string.loading));
                                                    progressDialog.show();

                                                    // Reloads the whole match form. On success the new
                                                    // data is in DWFManager before the match event
                                                    // fragment opens.
                                                    DWFAsync.getMatchForm(activity, new Async.WebserviceListener() {
                                                        @Override
                                                        public void onError(int message, Style style) {
                                                            progressDialog.dismiss();
                                                            Util.showText(activity, message, style);
                                                        }

                                                        @Override
                                                        public void onConditionErrors(Message message) {
                                                            Report.conditionErrors(activity, message);
                                                            progressDialog.dismiss();
                                                        }

                                                        @Override
                                                        public void onResult(Navajo result) {
                                                            // When DWFManager.update returns false, the result
                                                            // is treated like a server error: onError dismisses
                                                            // the progress dialog and shows a generic form-issue
                                                            // message, and the fragment does not open.
                                                            if (!DWFManager.update(activity, result)) {
                                                                onError(R.string.unknown_dwf_issue, Style.ALERT);
                                                            } else {
                                                                progressDialog.dismiss();

                                                                openFragment(fragment);
                                                            }
                                                        }
                                                    });
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cancel still opens the match event fragment, only
                                                    // without reloading the form.
                                                    openFragment(fragment);
                                                }
                                            })
                                            .create().show();
                                } else {

                                    openFragment(fragment);
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Shows the exception's toString text, so the user sees its class name and
                        // message.
                        Util.showText(getActivity(), e.toString(), Style.ALERT);
                    }
                }

            });
        }
    }

    /**
     * Lists every OfficialStatus value as a single-choice row. Picking a row saves that status,
     * and then the official search opens if opensOfficialSearchWithArgs is not null.
     */
    private void showOfficialStatusDialog(final Official official, final Bundle opensOfficialSearchWithArgs) {
        final Activity activity = getActivity();

        if (activity != null) {
            // A small in-place adapter over OfficialStatus.values(). Rows are matched to enum
            // positions by index, so list position n always maps to values()[n].
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return OfficialStatus.values().length;
                }

                @Override
                public Object getItem(int position) {
                    return OfficialStatus.values()[position];
                }

                // Item ids are not used by the dialog, so every row returns 0.
                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;

                    // Reuses convertView when the list hands one in, and inflates the row layout
                    // only when it does not.
                    if (view == null) {
                        view = LayoutInflater.from(activity).inflate(R.layout.simple_list_item_single_choice, parent, false);
                    }

                    TextView text = (TextView) view.findViewById(android.R.id.text1);
                    text.setText(OfficialStatus.values()[position].getTextId());

                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return getView(position, convertView, parent);
                }
            };

            // The negative button only closes the dialog. No status is changed.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.cancel_status)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the clicked row index, which is the same index into
                            // OfficialStatus.values() that the adapter used to draw the row.
                            saveOfficialStatus(activity, official, OfficialStatus.values()[which], opensOfficialSearchWithArgs);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        }
    }

    /**
     * Sets the new status on the official first, then sends the delete call. On either failure
     * path the earlier status is put back, so the local object only keeps the new status if the
     * server accepts it. A null status leaves the current status as it is and only removes the
     * official.
     */
    private void saveOfficialStatus(Activity activity, final Official official, OfficialStatus status, final Bundle opensOfficialSearchWithArgs) {
        // Captured before any change so that onError and onConditionErrors can restore it.
        final String previousStatus = official.getStatus();

        // A null status comes from the non-union paths in showChangeOfficialDialog, where the
        // official is removed without a new status.
        if (status != null) {
            official.setStatus(status.toString());
        }

        // This progress dialog can be cancelled, unlike the one used for the form reload.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.saving));
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Even with a status set, the request goes through deleteOfficial. The server's answer is
        // fed to DWFManager.update as the new form.
        DWFAsync.deleteOfficial(activity, official, new Async.WebserviceListener() {
            @Override
            public void onResult(Navajo result) {

                // A false result from update goes through onError, which also restores the
                // previous status.
                if (!DWFManager.update(activity, result)) {
                    onError(R.string.unknown_dwf_issue, Style.ALERT);
                } else {
                    progressDialog.dismiss();
                    updateUI();

                    // A non-null Bundle means the user chose replace. Once the server has
                    // confirmed, the official search for that position opens.
                    if (opensOfficialSearchWithArgs != null) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The club-or-union choice is offered only for KNZB matches that
                                // allow club referees, and only for positions 0 and 1. For
                                // example, position 1 qualifies and position 2 goes straight to
                                // the union search.
                                openOfficialSearch(opensOfficialSearchWithArgs, Util.isKNZB(DWFManager.getMatch()) && DWFManager.isClubRefereeAllowed() && opensOfficialSearchWithArgs.getInt("official_position") < 2);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int message, Style style) {
                progressDialog.dismiss();
                Util.showText(activity, message, style);
                // Restoring here keeps the local official consistent with the server after a
                // failed save.
                official.setStatus(previousStatus);
            }

            @Override
            public void onConditionErrors(Message message) {
                progressDialog.dismiss();
                Report.conditionErrors(activity, message);
                // Condition errors are reported, and the previous status is restored just as in
                // onError.
                official.setStatus(previousStatus);
            }
        });
    }

    /**
     * Fills logos and names for both teams inside the given container. A team name is highlighted
     * only when competitionData is loaded and marks that team as the user's own.
     */
    private void fillTeamHeaders(View view) {
        DWFManager.getHomeTeam().fillImageView(getActivity(), (ImageView) view.findViewById(R.id.home_logo), false);
        DWFManager.getAwayTeam().fillImageView(getActivity(), (ImageView) view.findViewById(R.id.away_logo), false);

        ((TextView) view.findViewById(R.id.home)).setText(DWFManager.getHomeTeam().getTeamName());
        ((TextView) view.findViewById(R.id.away)).setText(DWFManager.getAwayTeam().getTeamName());

        // When competitionData is null, both teams are shown without highlighting.
        Util.highlight(competitionData != null && competitionData.isOwnTeam(DWFManager.getHomeTeam().getTeamId()), (TextView) view.findViewById(R.id.home), getActivity().getResources());
        Util.highlight(competitionData != null && competitionData.isOwnTeam(DWFManager.getAwayTeam().getTeamId()), (TextView) view.findViewById(R.id.away), getActivity().getResources());
    }

    /**
     * Sets the home line-up status text and icon from three checks in order: locked, captain
     * approved, and own team. The first check that matches wins.
     */
    private void updateHomePlayerStatus() {
        // Hidden first so that the branches with text only, which never touch the icon, do not
        // keep an icon left over from an earlier paint.
        findViewById(R.id.home_player_setup_status_icon).setVisibility(View.GONE);

        // A locked team counts as approved whether or not the captain approved, and shows the
        // positive icon.
        if (DWFManager.isHomeTeamLocked()) {
            ((TextView) findViewById(R.id.home_player_setup_status)).setText(R.string.approved);
            findViewById(R.id.home_player_setup_status_icon).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.home_player_setup_status_icon)).setImageResource(R.drawable.check_circle_positive_color);

        } else if (DWFManager.isHomeCaptainApproved()) {
            // The captain has approved but the team is not locked. Officials get the action text
            // and an alert icon, because the next step is theirs. Others only see that approval is
            // still pending.
            if (DWFManager.isOfficial(getUser())) {
                ((TextView) findViewById(R.id.home_player_setup_status)).setText(R.string.not_yet_approved_action);
                findViewById(R.id.home_player_setup_status_icon).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.home_player_setup_status_icon)).setImageResource(R.drawable.alert_circle_negative_color);

            } else {
                ((TextView) findViewById(R.id.home_player_setup_status)).setText(R.string.not_yet_approved);
            }
        } else if (competitionData != null && competitionData.isOwnTeam(DWFManager.getHomeTeam().getTeamId())) {
            ((TextView) findViewById(R.id.home_player_setup_status)).setText(R.string.not_yet_entered_action);
            findViewById(R.id.home_player_setup_status_icon).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.home_player_setup_status_icon)).setImageResource(R.drawable.alert_circle_negative_color);

        } else {
            ((TextView) findViewById(R.id.home_player_setup_status)).setText(R.string.not_yet_entered);
        }
    }

    /**
     * Same three-step logic as updateHomePlayerStatus, applied to the away team's views and
     * DWFManager flags.
     */
    private void updateAwayPlayerStatus() {
        findViewById(R.id.away_player_setup_status_icon).setVisibility(View.GONE);

        if (DWFManager.isAwayTeamLocked()) {
            ((TextView) findViewById(R.id.away_player_setup_status)).setText(R.string.approved);
            findViewById(R.id.away_player_setup_status_icon).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.away_player_setup_status_icon)).setImageResource(R.drawable.check_circle_positive_color);

        } else if (DWFManager.isAwayCaptainApproved()) {
            if (DWFManager.isOfficial(getUser())) {
                ((TextView) findViewById(R.id.away_player_setup_status)).setText(R.string.not_yet_approved_action);
                findViewById(R.id.away_player_setup_status_icon).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.away_player_setup_status_icon)).setImageResource(R.drawable.alert_circle_negative_color);

            } else {
                ((TextView) findViewById(R.id.away_player_setup_status)).setText(R.string.not_yet_approved);
            }

        } else if (competitionData != null && competitionData.isOwnTeam(DWFManager.getAwayTeam().getTeamId())) {
            ((TextView) findViewById(R.id.away_player_setup_status)).setText(R.string.not_yet_entered_action);
            findViewById(R.id.away_player_setup_status_icon).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.away_player_setup_status_icon)).setImageResource(R.drawable.alert_circle_negative_color);

        } else {
            ((TextView) findViewById(R.id.away_player_setup_status)).setText(R.string.not_yet_entered);
        }
    }

    /**
     * Repaints the whole form from DWFManager: problems, officials list, menu, team headers, both
     * line-up states and the preceding-match warning. It does nothing without an activity or
     * before the officials are loaded.
     */
    protected void updateUI() {
        Activity activity = getActivity();

        // A null officials list means no form is loaded yet. The early return keeps updateProblems
        // and fillTeamHeaders from reading a form that is not there.
        if (activity == null || DWFManager.getOfficials() == null)
            return;

        LayoutInflater inflater = LayoutInflater.from(activity);

        // All view work is posted to the UI thread, because callers include webservice listeners.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the problem rows, and with them the show or hide state of the match
                // events button.
                updateProblems();

                ((RecyclerView) findViewById(R.id.officials)).getAdapter().notifyDataSetChanged();


                // Invalidate MenuItems and repaint.
                ((AppCompatActivity) activity).supportInvalidateOptionsMenu();

                // Both select buttons are enabled again on every repaint. Permission is checked
                // only when the team container is tapped.
                fillTeamHeaders(findViewById(R.id.select_players_container));
                findViewById(R.id.select_players_home).setEnabled(true);
                findViewById(R.id.select_players_away).setEnabled(true);

                updateHomePlayerStatus();
                updateAwayPlayerStatus();

                // The warning row is shown, and its click handler wired, only while DWFManager
                // reports a preceding match.
                findViewById(R.id.warning).setVisibility(DWFManager.hasPrecedingMatch() ? View.VISIBLE : View.GONE);
                if (DWFManager.hasPrecedingMatch()) {
                    ((TextView) findViewById(R.id.warning)).setText(R.string.warning_preceding_match);
                    findViewById(R.id.warning).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFragment(new DWFPrecedingMatchFragment());
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true when a KNKV Person taps a position whose code starts with "TW" or "SB" while
     * the same person already holds a position whose code starts with "SC", "AS" or "JVO". This
     * lets such a user change that position even when DWFManager.isChangeOfficialAllowed says no.
     */
    private boolean isLinkedOfficialPosition(int position) {

        // Both the union check and the Person type are required, because the person id comparison
        // below needs a Person.
        if (Util.isKNKV(getUser()) && getUser() instanceof Person) {

            // Reads the code of the tapped position. Only the prefix of this code is compared.
            String officialCode = DWFManager.getOfficials().get(position).getOfficialCode();

            if (officialCode.startsWith("TW") || officialCode.startsWith("SB")) {

                // Scans every official. Entries that are null or have no person id are skipped, so
                // empty positions never match.
                for (Official official : DWFManager.getOfficials()) {
                    if (official != null && official.getPersonId() != null) {

                        if (official.getPersonId().equals(((Person) getUser()).getPersonId())
                                && (official.getOfficialCode().startsWith("SC")
                                || official.getOfficialCode().startsWith("AS")
                                || official.getOfficialCode().startsWith("JVO"))) {

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opens the official search fragment with args. When isVisiting is true, the user first picks
     * a club or union search. That choice calls this method again with false, so it recurses at
     * most once.
     */
    private void openOfficialSearch(final Bundle args, final boolean isVisiting) {
        final FragmentActivity activity = getActivity();

        if (activity != null) {
            // isVisiting is true only for the KNZB club-referee case that the callers compute.
            if (isVisiting) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.choose_offical_search_target)
                        .setPositiveButton(R.string.offical_search_target_club, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sets club_referee on the same Bundle before it is passed on. The
                                // union choice leaves the key unset.
                                args.putBoolean("club_referee", true);
                                openOfficialSearch(args, false);
                            }
                        })
                        .setNegativeButton(R.string.offical_search_target_union, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openOfficialSearch(args, false);
                            }
                        })
                        .create()
                        .show();
            } else {
                // Navigate to official search
                Fragment newFragment = new DWFOfficialSetupSearchResultsFragment();
                // args already carries official_position and isEmpty from the caller.
                newFragment.setArguments(args);
                openFragment(newFragment);
            }
        }
    }

    /**
     * Rebuilds the menu from scratch. The cancel and download entries are shown only while the dwf
     * container is visible, and refreshImpl hides that container during loading.
     */
    @Override
    @SuppressLint("InflateParams")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            // Clearing first stops entries from being added twice, because
            // supportInvalidateOptionsMenu rebuilds this menu on every updateUI.
            menu.clear();
            inflater.inflate(R.menu.dwf_menu, menu);

            // Cancel follows canLockTeam. The PDF download appears only when the match is a
            // ProgramItemMatchSecretary.
            if (findViewById(R.id.dwf).getVisibility() == View.VISIBLE) {
                menu.findItem(R.id.cancel_action).setVisible(canLockTeam());

                menu.findItem(R.id.download_pwf).setVisible(DWFManager.getMatch() instanceof ProgramItemMatchSecretary);
            } else {
                menu.findItem(R.id.cancel_action).setVisible(false);
                menu.findItem(R.id.download_pwf).setVisible(false);
            }
        }
    }

    /**
     * Handles cancel and PDF download, and then always returns whatever the superclass returns,
     * also for the two items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final Activity activity = getActivity();

        switch (menuItem.getItemId()) {

            case R.id.cancel_action:
                // Marks the match as not started and then hands over to the post-match fragment.
                // That also sets forwardedToPostMatch.
                DWFManager.setIsMatchStarted(false);
                toPostMatchFragment();
                break;
            case R.id.download_pwf:
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.loading));
                progressDialog.show();
                // A new Match built from the current one is given to the download and later to the
                // PDF viewer.
                final Match match = new Match(DWFManager.getMatch());

                // The progress dialog is dismissed on the UI thread on every outcome: success, a
                // failed PDF read, a server error or condition errors.
                ResultsAsync.downloadPWF(activity, match, new Async.WebserviceListener() {
                    @Override
                    public void onResult(Navajo result) {
                        try {
                            Util.readAndShowPdf(result, activity, match);
                        } catch (IOException e) {
                            // The stack trace is printed only outside production. The user is
                            // always told of the failure, and the progress dialog is dismissed
                            // either way.
                            if (Config.DTAP != Config.Dtap.PRODUCTION) {
                                e.printStackTrace();
                            }
                            Util.showText(activity, R.string.unknown_dwf_issue, Style.ALERT);
                        }
                        // Runs after the try/catch, so the dialog also closes when readAndShowPdf
                        // threw.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onError(int message, Style style) {
                        Util.showText(activity, message, style);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onConditionErrors(Message message) {
                        Report.conditionErrors(activity, message);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                });
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Loads the match form. A silent refresh after the first load does nothing but end the refresh
     * state. A non-silent refresh, or the first one, hides the form, fetches it, and then either
     * swaps in the simple form fragment or shows and repaints this one.
     */
    @Override
    public void refreshImpl(boolean silent, final Activity activity) {
        // Only a silent call that comes after the initial load is skipped. The very first call
        // goes on even when silent.
        if (!initialRefreshPending && silent) {
            doneRefreshing();
            return;
        }
        // Cleared before the request is sent, so later silent calls are skipped even if this load
        // fails.
        initialRefreshPending = false;

        // Hiding the dwf container, together with the menu invalidation below, hides the cancel
        // and download menu entries while loading.
        findViewById(R.id.status).setVisibility(View.GONE);
        findViewById(R.id.dwf).setVisibility(View.GONE);
        getActivity().supportInvalidateOptionsMenu();
        DWFAsync.getMatchForm(activity, new Async.WebserviceListener() {
            @Override
            public void onResult(Navajo result) {
                // A result that arrives while the fragment is not visible is dropped without
                // touching the views.
                if (!isVisible())
                    return;

                // When update returns false, the result is reported through onError, which also
                // ends the refresh.
                if (!DWFManager.update(activity, result)) {
                    onError(R.string.unknown_dwf_issue, Style.ALERT);
                } else {
                    // A simple match form is shown by another fragment, which replaces this one.
                    // doneRefreshing is not called on this path.
                    if (DWFManager.isSimpleMatchForm()) {
                        SimpleMatchFormFragment fragment = new SimpleMatchFormFragment();
                        replaceFragment(fragment);
                    } else {
                        // Shows the form again, repaints, and ends the refresh, all on the UI
                        // thread in that order.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.dwf).setVisibility(View.VISIBLE);
                                findViewById(R.id.status).setVisibility(View.VISIBLE);
                                updateUI();
                                doneRefreshing();
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int message, Style style) {
                Util.showText(activity, message, style);
                doneRefreshing();
            }

            @Override
            public void onConditionErrors(Message message) {
                Report.conditionErrors(activity, message);
                doneRefreshing();
            }
        });

        // Charge codes are loaded for every union except KNZB and NBB. The request is sent right
        // after the form request and does not wait for its result.
        if (!Util.isKNZB(DWFManager.getMatch()) && !Util.isNBB(DWFManager.getMatch())) {

            // A failed load is shown to the user but does not stop the form refresh.
            DWFAsync.loadChargeCodes(activity, new Async.WebserviceListener() {
                @Override
                public void onError(int message, Style style) {
                    Util.showText(activity, message, style);
                }

                @Override
                public void onConditionErrors(Message message) {
                    Report.conditionErrors(activity, message);
                }

                @Override
                public void onResult(Navajo result) {
                    try {
                        DWFManager.updateChargeCodes(result);
                    } catch (Exception e) {
                        // An exception while storing the charge codes is only reported as a
                        // warning. Nothing is shown to the user.
                        Report.warn(getActivity(), e);
                    }
                }
            });
        }
    }

    /**
     * Opens the live match activity. In production this is refused on screens under 9.5 inches
     * diagonal. For NBB matches, base players are marked as played first.
     */
    private void startLiveMatch() {
        // The screen size check runs only in the production build setting. Other settings skip it.
        if (Config.DTAP == Config.Dtap.PRODUCTION) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The pixel count divided by dpi gives the size in inches, and Pythagoras gives the
            // diagonal. For example, 1600 by 1000 pixels at 200 dpi gives 8 and 5 inches, and the
            // square root of 64 plus 25 is about 9.43, so the match is refused with "9.4" shown.
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);

            if (screenInches < 9.5) {
                Util.showText(getActivity(), getString(R.string.device_too_small, String.format("%.1f", screenInches)), Style.ALERT);
                return;
            }
        }

        // For NBB the base players of both teams are marked as having played before the live match starts
        if (Util.isNBB(DWFManager.getMatch())) {
            // The true argument selects the home team and false the away team, matching the isHome
            // flag used for the team setup.
            markBasePlayersPlayed(DWFManager.getTeam(true));
            markBasePlayersPlayed(DWFManager.getTeam(false));
        }

        Intent i = new Intent(getActivity(), DWFLiveActivity.class);
        i.putExtra("arguments", getArguments());
        // REORDER_TO_FRONT brings an existing live activity instance forward instead of stacking a
        // second one.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Starts the activity for a result with request code 1234 on behalf of this fragment. The
        // transition animation is turned off just after.
        getActivity().startActivityFromFragment(DWFFragment.this, i, 1234);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Sets hasPlayed on every base player of the team. Each member is cast to TeamMemberDWF.
     */
    private void markBasePlayersPlayed(Team team) {
        for (TeamMember teamMember : team) {
            if (teamMember.isBasePlayer()) {
                ((TeamMemberDWF) teamMember).setHasPlayed(true);
            }
        }
    }

    /**
     * Sets the static hand-off flag before opening the post-match fragment with this fragment's
     * arguments, so that a later initUIAfterRefresh can go on to the live match.
     */
    public void toPostMatchFragment() {
        forwardedToPostMatch = true;
        Fragment fragment = new DWFPostMatchFragment();
        fragment.setArguments(getArguments());

        openFragment(fragment);
    }

    /**
     * Rebuilds the problems list from nothing: a row for missing required officials, a status row
     * for each team, and an info row when the user may edit both line-ups. It then shows or hides
     * the match events button depending on whether any row counts as a problem.
     */
    private void updateProblems() {
        final Activity activity = getActivity();

        if (activity == null)
            return;

        // All old rows are removed first, because this runs on every updateUI.
        ViewGroup problemsContainer = (ViewGroup) findViewById(R.id.problems);
        problemsContainer.removeAllViews();
        boolean hasProblems = false;

        LayoutInflater inflater = LayoutInflater.from(activity);

        // Check if all required officials are selected.
        boolean allRequiredOfficialsFilled = true;
        String requiredOfficialsNames = "";
        // The same required-official scan as in the match events handler. Here it only adds a row
        // and blocks the button.
        for (Official official : DWFManager.getOfficials()) {
            if (official.isRequired()) {
                requiredOfficialsNames += official.getOfficialTypeDescription().toLowerCase(Locale.ENGLISH) + ", ";
                if (Util.isEmpty(official.getPersonId())) {
                    allRequiredOfficialsFilled = false;
                }
            }
        }

        // The trailing ", " is cut off in the same way as in the click handler.
        if (!allRequiredOfficialsFilled) {
            hasProblems = true;
            View val = inflater.inflate(R.layout.table_row_problem, problemsContainer, false);
            ((ImageView) val.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
            ((TextView) val.findViewById(R.id.text)).setText(getString(R.string.not_all_required_officials, requiredOfficialsNames.substring(0, requiredOfficialsNames.length() - 2)));
            problemsContainer.addView(val);
        }

        {
            // The home row is always added. Its icon is negative when the team is not locked and
            // either the captain has not approved or the user is an official. For example, for a
            // user who is not an official, an approved but unlocked team still gets the positive
            // icon and does not count as a problem.
            View val = inflater.inflate(R.layout.table_row_problem, problemsContainer, false);
            if (!DWFManager.isHomeTeamLocked() && (!DWFManager.isHomeCaptainApproved() || DWFManager.isOfficial(getUser()))) {
                hasProblems = true;
                ((ImageView) val.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
            } else {
                ((ImageView) val.findViewById(R.id.icon)).setImageResource(R.drawable.check_circle_positive_color);
            }


            // The text covers all four combinations of captain approval and lock, so exactly one
            // branch sets it.
            if (DWFManager.isHomeCaptainApproved() && DWFManager.isHomeTeamLocked()) {
                ((TextView) val.findViewById(R.id.text)).setText(getString(R.string.team_captain_approved_and_locked, DWFManager.getHomeTeam().getTeamName()));
            } else if (!DWFManager.isHomeCaptainApproved() && DWFManager.isHomeTeamLocked()) {
                ((TextView) val.findViewById(R.id.text)).setText(getString(R.string.team_not_captain_approved_and_locked, DWFManager.getHomeTeam().getTeamName()));
            } else if (DWFManager.isHomeCaptainApproved() && !DWFManager.isHomeTeamLocked()) {
                ((TextView) val.findViewById(R.id.text)).setText(getString(R.string.team_captain_approved_and_not_locked, DWFManager.getHomeTeam().getTeamName()));
            } else if (!DWFManager.isHomeCaptainApproved() && !DWFManager.isHomeTeamLocked()) {
                ((TextView) val.findViewById(R.id.text)).setText(getString(R.string.team_not_captain_approved_and_not_locked, DWFManager.getHomeTeam().getTeamName()));
            }

            problemsContainer.addView(val);
        }

        {
            View val = inflater.inflate(R.layout.table_row_problem, problemsContainer, false);
            // Same rule as the home row, applied to the away team's flags.
            if (!DWFManager.isAwayTeamLocked() && (!DWFManager.isAwayCaptainApproved() || DWFManager.isOfficial(getUser()))) {
                hasProblems = true;
                ((ImageView) val.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);

            } else {
                ((ImageView) val.findViewById(R.id.icon)).setImageResource(R.drawable.check_circle_positive_color);
            }


            if (DWFManager.isAwayCaptainApproved() && DWFManager.isAwayTeamLocked()) {
                ((TextView) val.findViewById(R.id.text)).setText(getString(R.string.team_captain_approved_and_locked, DWFManager.getAwayTeam().getTeamName()));
            } else if (!DWFManager.isAwayCaptainApproved() && DWFManager.isAwayTeamLocked()) {
                ((TextView) val.findViewById(R.id.text)).setText(getString(R.string.team_not_captain_approved_and_locked, DWFManager.getAwayTeam().getTeamName()));
            } else if (DWFManager.isAwayCaptainApproved() && !DWFManager.isAwayTeamLocked()) {
                ((TextView) val.findViewById(R.id.text)).setText(getString(R.string.team_captain_approved_and_not_locked, DWFManager.getAwayTeam().getTeamName()));
            } else if (!DWFManager.isAwayCaptainApproved() && !DWFManager.isAwayTeamLocked()) {
                ((TextView) val.findViewById(R.id.text)).setText(getString(R.string.team_not_captain_approved_and_not_locked, DWFManager.getAwayTeam().getTeamName()));
            }

            problemsContainer.addView(val);
        }

        // Added as a positive note, never as a problem, when the user may set up both teams.
        if (DWFManager.isSelectHomeTeamAllowed(getUser(), competitionData) && DWFManager.isSelectAwayTeamAllowed(getUser(), competitionData)) {
            View val = inflater.inflate(R.layout.table_row_problem, problemsContainer, false);
            ((ImageView) val.findViewById(R.id.icon)).setImageResource(R.drawable.check_circle_positive_color);
            ((TextView) val.findViewById(R.id.text)).setText(getString(R.string.allowed_player_setup_opponent));
            problemsContainer.addView(val);
        }

        // The button is animated only for users who should see match events. For others it stays
        // however the layout left it.
        if (shouldShowMatchEvents()) {
            animateBottom(findViewById(R.id.to_match_events), !hasProblems);
        }
    }


    /**
     * When the view is visible and animateOut is false, it slides out and is set to GONE when the
     * animation ends. When it is hidden and animateOut is true, it is made visible and slides in.
     * The other two combinations do nothing. With animateOut set to !hasProblems, the button
     * appears only when no row is a problem.
     */
    protected void animateBottom(final View view, boolean animateOut) {
        // Comparing against the current visibility stops the animation from replaying when
        // repeated updateUI calls ask for the same state.
        if (view.getVisibility() == View.VISIBLE) {
            if (!animateOut) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
                view.setVisibility(View.VISIBLE);
                view.startAnimation(animation);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        } else {
            if (animateOut) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down);
                view.setVisibility(View.VISIBLE);
                view.startAnimation(animation);
            }
        }
    }

    /**
     * Starts from DWFManager's lock authorization for the user. For KNZB and NBB that
     * authorization is also limited to club users. A BackendUser may always lock, whatever the
     * union.
     */
    private boolean canLockTeam() {
        boolean canLock = DWFManager.isTeamLockAuthorized(getUser());

        // For KNZB / NBB only club users may lock teams
        if (Util.isKNZB(DWFManager.getMatch()) || Util.isNBB(DWFManager.getMatch())) {
            // Only narrows an existing permission and never grants one here.
            if (canLock) {
                canLock = getUser() instanceof ClubUser;
            }
        }

        // Checked last so that it overrides the union rule above.
        if (getUser() instanceof BackendUser)
            canLock = true;

        return canLock;
    }

    /**
     * Anyone who may lock teams sees the match events button. A KNKV or KNBSB Person without lock
     * rights sees it only when base players are allowed.
     */
    private boolean shouldShowMatchEvents() {
        boolean shouldShow = canLockTeam();

        // For KNKV / KNBSB persons it depends on whether base players are allowed
        if (!shouldShow && (Util.isKNKV(DWFManager.getMatch()) || Util.isKNBSB(DWFManager.getMatch())) && getUser() instanceof Person) {
            // Only reached when the lock check failed.
            shouldShow = DWFManager.allowsBasePlayers();
        }

        return shouldShow;
    }

    /**
     * Returning true lets the host close the screen. This happens only when no form is loaded yet.
     * Otherwise a confirmation dialog is shown and false is returned, and only the OK button
     * leaves, through forceOnBackPressed.
     */
    @Override
    public boolean onBackPressed(final Activity activity) {
        if(DWFManager.getMatchForm() == null){
            // form is not loaded yet, just close
            return true;
        }
        boolean allowBack = false;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.leave_dwf_title)
                .setMessage(R.string.leave_dwf_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((NavigationActivity) activity).forceOnBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();

        return allowBack;
    }

    /**
     * A RecyclerView adapter over DWFManager.getOfficials(). Every bind and count reads the shared
     * list afresh, so notifyDataSetChanged in updateUI is enough to show changes.
     */
    class OfficialsAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindOfficial((OfficialViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createOfficialHolder(parent, viewType);
        }

        public OfficialViewHolder createOfficialHolder(ViewGroup parent, int viewType) {
            // Passes whether the user is an official to each row holder.
            return new OfficialViewHolder(parent, DWFManager.isOfficial(getUser()), true);
        }

        /**
         * Fills one row and wires its tap. The tap looks up the row again with
         * holder.getAdapterPosition() at click time, so it acts on the row's current position. The
         * fill itself uses the official bound here.
         */
        public void bindOfficial(final OfficialViewHolder holder, int position) {
            final Official official = DWFManager.getOfficials().get(position);

            holder.fillWith(DWFFragment.this, official, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();

                    // A tap is let through when isLinkedOfficialPosition is true or DWFManager
                    // allows the change. Otherwise an info message explains why it was refused.
                    if (!isLinkedOfficialPosition(holder.getAdapterPosition()) && !DWFManager.isChangeOfficialAllowed(getUser(), competitionData, DWFManager.getOfficials().get(holder.getAdapterPosition()))) {
                        // KNZB and NBB get one organisation-only message. Other unions pick a home
                        // or away message from the official's away responsibility.
                        if (Util.isKNZB(DWFManager.getMatch()) || Util.isNBB(DWFManager.getMatch()))
                            Util.showText(activity, R.string.official_change_only_allowed_for_organization, Style.INFO);
                        else {
                            // With away responsibility set, the home-side message is shown, and
                            // the away-side message otherwise.
                            Util.showText(activity, official.isAwayResponsibility() ? R.string.official_change_not_allowed_for_home : R.string.official_change_not_allowed_for_away, Style.INFO);
                        }

                    } else if (DWFManager.isChangeAllowedAccordingToDate(DWFManager.getMatch()) || getUser() instanceof BackendUser) {

                        // Reset / pop backstack
                        int numBackstackEntries = ((AppCompatActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount();

                        // Looks for this fragment's entry on the back stack by simple class name
                        // and pops every entry above it. When anything was popped, the tap only
                        // returns to this screen and does not yet start an edit.
                        boolean popDone = false;
                        for (int i = 0; i < numBackstackEntries; i++) {

                            if (DWFFragment.class.getSimpleName().equals(((AppCompatActivity) getActivity()).getSupportFragmentManager().getBackStackEntryAt(i).getName())) {
                                // Pops count minus 1 minus i times. For example, 4 entries with
                                // this fragment at i = 1 pops twice. An IllegalStateException from
                                // a pop is ignored and the loop goes on.
                                for (int index = i; index < numBackstackEntries - 1; index++) {
                                    try {
                                        ((AppCompatActivity) getActivity()).getSupportFragmentManager().popBackStackImmediate();
                                    } catch (IllegalStateException e) {
                                    }
                                }

                                // When this fragment is the top entry, nothing was popped, so
                                // popDone stays false and the edit goes ahead.
                                if (i != numBackstackEntries - 1) {
                                    popDone = true;
                                }

                                break;
                            }
                        }

                        if (!popDone) {
                            // Read once before any navigation, so the empty or filled choice
                            // matches the list at tap time.
                            final boolean isEmpty = Util.isEmpty(DWFManager.getOfficials().get(holder.getAdapterPosition()).getPersonId());

                            // Delete the cache of officials.
                            Cache.delete(Cache.CacheType.Officials, getActivity(), DWFManager.getMatch());

                            // An empty position goes straight to the search, with isEmpty set to
                            // true. A filled one first asks whether to replace or remove.
                            if (isEmpty) {
                                Bundle newArgs = new Bundle(getArguments());
                                newArgs.putInt("official_position", holder.getAdapterPosition());
                                newArgs.putBoolean("isEmpty", true);
                                // Empty representation of official, go to union or club referees
                                openOfficialSearch(newArgs, Util.isKNZB(DWFManager.getMatch()) && DWFManager.isClubRefereeAllowed() && newArgs.getInt("official_position") < 2);

                            } else {
                                // Referee is already set. You can cancel or replace it
                                showChangeOfficialDialog(holder.getAdapterPosition());
                            }
                        }

                    } else {
                        // Shown when the change date has passed and the user is not a BackendUser.
                        Util.showText(activity, (Util.isKNZB(DWFManager.getMatch()) || Util.isNBB(DWFManager.getMatch())) ? R.string.official_change_not_allowed_knzb : R.string.official_change_not_allowed, Style.INFO);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 until a form with officials is loaded, so the list stays empty instead of
            // failing.
            return DWFManager.getOfficials() == null ? 0 : DWFManager.getOfficials().size();
        }
    }

    /**
     * Offers three choices for a filled position. Replace removes, or for a union official
     * cancels, and then opens the search. The neutral button only removes or cancels. Cancel does
     * nothing. Union officials always go through the status dialog, and other officials are
     * removed directly with a null status.
     */
    private void showChangeOfficialDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_official);
        // The button texts follow isUnionOfficial: cancel wording for union officials and delete
        // wording for others.
        builder.setPositiveButton(DWFManager.getOfficials().get(position).isUnionOfficial() ?
                        R.string.cancel_and_replace_official : R.string.delete_and_replace_official,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // isEmpty is false and official_position is set, so the search knows it is
                        // replacing an existing official.
                        Bundle newArgs = new Bundle(getArguments());
                        newArgs.putInt("official_position", position);
                        newArgs.putBoolean("isEmpty", false);

                        if (DWFManager.getOfficials().get(position).isUnionOfficial()) {
                            showOfficialStatusDialog(DWFManager.getOfficials().get(position), newArgs);
                        } else {
                            // Delete official, then search a replacement.
                            saveOfficialStatus(getActivity(), DWFManager.getOfficials().get(position), null, newArgs);
                        }
                    }
                });

        builder.setNegativeButton(android.R.string.cancel, null);
        // The role description is lower-cased with the English locale for the message text.
        String officialString = DWFManager.getOfficials().get(position).getOfficialTypeDescription().toLowerCase(Locale.ENGLISH);
        builder.setMessage(getString(DWFManager.getOfficials().get(position).isUnionOfficial() ?
                R.string.replace_and_cancel_official_message : R.string.replace_and_delete_official_message,
                officialString, DWFManager.getOfficials().get(position).getFullName(false)));

        builder.setNeutralButton(DWFManager.getOfficials().get(position).isUnionOfficial() ? R.string.cancel_official : R.string.delete_official,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog before any status dialog opens.
                        dialog.dismiss();

                        // A null Bundle here means no search opens after the official is removed.
                        if (DWFManager.getOfficials().get(position).isUnionOfficial()) {
                            showOfficialStatusDialog(DWFManager.getOfficials().get(position), null);
                        } else {
                            // Remove official without replacement.
                            saveOfficialStatus(getActivity(), DWFManager.getOfficials().get(position), null, null);
                        }
                    }
                });
        builder.create().show();
    }


}
