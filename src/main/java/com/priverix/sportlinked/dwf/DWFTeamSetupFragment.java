/*
 * Shows and edits the line-up of one team, home or away as chosen by the "isHome" argument, in the
 * match form that DWFManager holds. The nested adapter lists the team's members in sections.
 * Tapping a row flips its card and adds the member to a selection that drives a contextual action
 * mode for bulk edits, while shirt numbers are edited inline in each row. After each change,
 * updateProblems rebuilds a table of rule checks, and that result decides whether the captain or
 * official approve button slides in. The hasChanged flag tracks unsaved edits: on back press the
 * user either saves or approves through DWFAsync, or reverts by reloading the form. When approval
 * returns condition errors that are all warnings, the user may retry with warningsAccepted set.
 */
package com.priverix.sportlinked.dwf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberDWF;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.team.PlayerPassDialogParent;
import com.priverix.sportlinked.team.PlayersPassDialogFragment;
import com.priverix.sportlinked.util.BackPressBeforeCloseHandler;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.FlipAnimation;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.RecyclerViewAdapterSection;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TeamMemberDWFViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Each interface is met by a method below: getUnionId reads the current match,
 * getTeamForPlayerPass and removeTeamMember serve the players-pass dialog, and onBackPressed can
 * veto closing so the user is asked about unsaved edits.
 */
public class DWFTeamSetupFragment extends DWFBaseFragment implements UnionAware, PlayerPassDialogParent, BackPressBeforeCloseHandler, DetailFragment {

    /**
     * Picks which of DWFManager's two teams every method reads, through
     * DWFManager.getTeam(isHomeTeam). It is set only in setArguments.
     */
    private boolean isHomeTeam;
    private Team team;

    /**
     * Cleared and refilled on every updateProblems call. Its click listener is what slides the
     * approve button in or out.
     */
    private TableLayout problemsTable;

    /**
     * Only one of these two buttons is animated at a time: the official one when
     * DWFManager.isTeamLockAuthorized(user) holds, otherwise the captain one.
     */
    private Button captainApproveButton;
    private Button officialApproveButton;

    /**
     * Set to true by every local edit (add, remove, substitute, captain, played flag, function,
     * shirt number). Cleared after a successful save, approval or reload. onBackPressed reads it
     * through getWithClearHasChanged, and updateProblems uses it to decide whether a locked team
     * still needs the approve button.
     */
    public boolean hasChanged = false;
    /**
     * Members whose cards are flipped to the back side. A non-empty list keeps the action mode
     * open, and onDestroyActionMode empties it. Binding reads it to restore the flip state and
     * colour of recycled rows.
     */
    private List<TeamMemberDWF> selectedMembers = new ArrayList<>();
    /**
     * The shirt-number field that last gained focus, together with its member in editedMember.
     * getTeam uses the pair to commit a number that was typed but never confirmed by the keyboard
     * or by a focus loss.
     */
    private EditText shirtNumberEdit;
    private TeamMemberDWF editedMember;
    /**
     * Starts as true and is recomputed by updateLockState. While true, rows don't flip, editing
     * menu items are hidden and the approve button stays out.
     */
    private boolean readOnly = true;
    /**
     * Becomes true only when the user chooses to continue past warning-only condition errors. It
     * is then sent with every later approval call from this fragment.
     */
    private boolean warningsAccepted = false;
    /**
     * Toggled by the play_authorization and shirt_number menu items. It is passed to each row's
     * view holder, so flipping it needs a rebind through updateUI.
     */
    private boolean shirtNumberMode = false;
    /**
     * Kept between calls so that initUIAfterActionBar, which runs on every resume, removes the old
     * divider first; otherwise the dividers would stack up.
     */
    private RecyclerView.ItemDecoration dividerDecoration;

    @Override
    public String getUnionId() {
        return DWFManager.getMatch().getUnionId();
    }

    public DWFTeamSetupFragment() {
        // Without this flag the fragment's onCreateOptionsMenu is not called, and the team-setup
        // menu would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public int getTitle() {
        return R.string.player_setup_summary;
    }

    @Override
    public void setArguments(Bundle args) {
        // Args must be non-null. DWFManager must already hold the match form, because the team is
        // resolved at once from the "isHome" flag.
        super.setArguments(args);

        isHomeTeam = args.getBoolean("isHome");
        team = DWFManager.getTeam(isHomeTeam);
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_team_setup;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The whole list, adapter and button wiring are rebuilt on each resume. This lets changes
        // made on another screen, such as the person search, show up on return.
        initUIAfterActionBar();
    }

    @Override
    public void initUIAfterActionBar() {
        // Runs first so that readOnly is correct before the new adapter binds rows and before
        // updateUI builds the problems table and decides on the approve button.
        updateLockState();

        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(layoutManager);
        // A fresh adapter is made on each call. Its sections read DWFManager on every query, so it
        // always reflects the current team object.
        final RecyclerView.Adapter adapter = new TeamMemberAdapter();
        ((RecyclerView) findViewById(R.id.list)).setAdapter(adapter);
        if (dividerDecoration != null) {
            ((RecyclerView) findViewById(R.id.list)).removeItemDecoration(dividerDecoration);
        }
        dividerDecoration = new SimpleDividerItemDecoration(getActivity());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(dividerDecoration);

        ((TextView) findViewById(R.id.home_or_away)).setText(isHomeTeam? R.string.home_team : R.string.away_team);
        ((TextView) findViewById(R.id.team_name)).setText(DWFManager.getTeam(isHomeTeam).getTeamName());
        // Clearing focus first makes a focused shirt-number field lose focus, so its onFocusChange
        // listener stores the typed number before the players-pass dialog reads the team.
        findViewById(R.id.playerspass_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    View focusedView = activity.getCurrentFocus();
                    if (focusedView != null) {
                        focusedView.clearFocus();
                    }
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    openPlayersPassDialog();
                }
            }
        });
        ((TextView) findViewById(R.id.playerspass_check)).setText(DWFManager.isOfficial(getUser()) ? R.string.playerspass_check : R.string.playerspass_check_player);

        problemsTable = (TableLayout) findViewById(R.id.problems);

        captainApproveButton = (Button) findViewById(R.id.captain_approve);
        // For matches where Util.isKNVB holds, the captain button gets its own label. Its
        // behaviour is unchanged.
        if (Util.isKNVB(DWFManager.getMatch())) {
            ((Button) findViewById(R.id.captain_approve)).setText(R.string.captain_approve_knvb);
        }
        captainApproveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmCaptainApprove();
            }
        });

        officialApproveButton = (Button) findViewById(R.id.official_approve);
        // Focus is cleared before approving for the same reason as for the players-pass button: a
        // pending shirt number must reach the member before approveTeam sends the team.
        officialApproveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    View focusedView = activity.getCurrentFocus();
                    if (focusedView != null) {
                        focusedView.clearFocus();
                    }
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    approveTeam(activity, DWFManager.getTeam(isHomeTeam));
                }
            }
        });

        updateUI();
    }

    @Override
    public void removeTeamMember(TeamMember teamMember) {
        // Asks DWFManager, because every reload of the form replaces the team objects.
        DWFManager.getTeam(isHomeTeam).remove(teamMember);
        hasChanged = true;
    }

    @Override
    public Team getTeamForPlayerPass() {
        Team teamForPlayerPass;
        Team team = DWFManager.getTeam(isHomeTeam);

        if (Util.isKNVB(team)) {
            teamForPlayerPass = team.getPlayers();

            if ((isHomeTeam && DWFManager.isHomeTrainerLicenseMandatory()) ||
                (!isHomeTeam && DWFManager.isAwayTrainerLicenseMandatory())) {

                for (TeamMember teamMember : team.getStaff()) {
                    if (teamMember.getFunction() == Function.COACH) {
                        teamForPlayerPass.add(teamMember);
                    }
                }
            }
        } else {
            teamForPlayerPass = team;
        }

        return teamForPlayerPass;
    }

    @Override
    public void updateUI() {
        try {
            ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
        }

        updateProblems();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
        inflater.inflate(R.menu.team_setup_menu, menu);

        MenuItem.OnMenuItemClickListener addPersonClickListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Activity activity = getActivity();
                if (activity != null) {
                    try {
                        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getRoot().getWindowToken(), 0);
                    } catch (Exception e) {

                    }
                    // Marked as changed before the search screen opens. A member added there then
                    // counts as an unsaved edit when this fragment is left.
                    hasChanged = true;

                    // The arguments are copied, so the search fragment gets the same "isHome" flag
                    // and any team data that was put there after a presence reload.
                    Bundle args = new Bundle(getArguments());
                    Fragment f = new DWFTeamSetupSearchResultsFragment();
                    f.setArguments(args);
                    openFragment(f);
                    return true;
                }
                return false;
            }
        };

        // When play authorization is enabled for this side, exactly one of the two toggle items is
        // visible. play_authorization shows while shirtNumberMode is off, and shirt_number shows
        // while it is on. Each hides itself, flips the mode and shows the other, so two taps
        // return to the start.
        boolean showPlayAuthorizationMenu;
        if (isHomeTeam) {
            showPlayAuthorizationMenu = DWFManager.isHomePlayAuthorizationEnabled();
        } else {
            showPlayAuthorizationMenu = DWFManager.isAwayPlayAuthorizationEnabled();
        }
        menu.findItem(R.id.play_authorization).setVisible(showPlayAuthorizationMenu && !shirtNumberMode);
        menu.findItem(R.id.shirt_number).setVisible(showPlayAuthorizationMenu && shirtNumberMode);

        menu.findItem(R.id.play_authorization).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.setVisible(false);
                shirtNumberMode = !shirtNumberMode;
                menu.findItem(R.id.shirt_number).setVisible(true);

                updateUI();
                return true;
            }
        });

        menu.findItem(R.id.shirt_number).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.setVisible(false);
                shirtNumberMode = !shirtNumberMode;
                menu.findItem(R.id.play_authorization).setVisible(true);

                updateUI();
                return true;
            }
        });

        menu.findItem(R.id.add_person).setOnMenuItemClickListener(addPersonClickListener);
        menu.findItem(R.id.add_person).setVisible(!readOnly);

        // Offered only to editable, non-official users and not in the Util.isWedstrijdzakenApp
        // build, because the presence list is not kept by that path.
        boolean showRemoveFromPresence = !Util.isWedstrijdzakenApp() && !readOnly && !DWFManager.isOfficial(getUser());
        menu.findItem(R.id.remove_from_presence).setVisible(showRemoveFromPresence);
        menu.findItem(R.id.remove_from_presence).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                final Activity activity;

                activity = getActivity();
                if (activity == null) {
                    return false;
                }

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.remove_from_presence_title)
                        .setMessage(R.string.remove_from_presence_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The progress dialog can't be cancelled, so the user can't edit
                                // the team while the server rebuilds it from the presence list.
                                final ProgressDialog progressDialog = new ProgressDialog(activity);
                                progressDialog.setMessage(activity.getString(R.string.loading));
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                // The third argument is true for non-officials, the same flag that
                                // saveTeam passes to updateTeamDWF.
                                DWFAsync.updateMatchReportFromPresenceList(activity, DWFManager.getTeam(isHomeTeam), !DWFManager.isOfficial(getUser()), new Async.WebserviceListener() {

                                    @Override
                                    public void onResult(Navajo result) {
                                        // A reply that DWFManager can't apply is passed to this
                                        // listener's own onError, which shows the message and
                                        // closes the progress dialog.
                                        if (!DWFManager.update(activity, result)) {
                                            onError(R.string.unknown_dwf_issue, Style.ALERT);
                                            return;
                                        }

                                        hasChanged = false;
                                        // The reloaded team is written into the fragment's
                                        // arguments, so a later add-person screen gets bundle data
                                        // that matches the new form.
                                        getArguments().putAll(DWFManager.getTeam(isHomeTeam).asBundle());

                                        // Views are touched only inside runOnUiThread, so this
                                        // works whichever thread delivers the listener callback.
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                updateUI();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int errorMessageId, Style errorStyle) {
                                        // This always shows the ALERT style and ignores the
                                        // errorStyle it receives.
                                        Util.showText(activity, errorMessageId, Style.ALERT);

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onConditionErrors(Message result) {
                                        Report.conditionErrors(activity, result);

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                });
                            }
                        })
                        .create()
                        .show();

                return true;
            }
        });
    }

    private void confirmCaptainApprove() {
        // Returns silently when the fragment is detached, because the dialog needs an activity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Clearing focus commits any shirt number being typed, through the field's focus listener,
        // before the confirmation and the upload.
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getRoot().getWindowToken(), 0);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.captain_approve_are_you_sure_title)
                .setMessage(R.string.captain_approve_are_you_sure_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        approveCaptain();
                    }
                })
                .create()
                .show();
    }

    private void approveCaptain() {
        // Sets the captain-approval mark through DWFManager and uploads the team with the current
        // warningsAccepted flag. On success it refreshes the problems table and any DWFFragment in
        // content_frame, ends the action mode and pops this screen off the back stack. Condition
        // errors go to showApprovalErrors, which may call this method again.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final AlertDialog alertDialog = new ProgressDialog(activity);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.saving));
        alertDialog.show();

        // The local approval mark is set before the request, so the team object that is sent
        // already carries it.
        DWFManager.setCaptainApproved(DWFManager.getTeam(isHomeTeam));
        DWFAsync.updateCaptainApproval(activity, warningsAccepted, DWFManager.getTeam(isHomeTeam), new Async.WebserviceListener() {
            @Override
            public void onResult(Navajo result) {
                // An unusable reply is passed to onError, which closes the progress dialog and
                // shows the message, just as a network failure does.
                if (!DWFManager.update(activity, result)) {
                    onError(R.string.unknown_dwf_issue, Style.ALERT);
                } else {
                    Util.showText(activity, R.string.published_success, Style.CONFIRM);
                    hasChanged = false;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateProblems();
                            try {
                                Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
                                if (fragment instanceof DWFFragment) {
                                    ((DWFFragment) fragment).updateUI();
                                }
                            } catch (Exception e) {
                                // Outside the production setting the stack trace is printed. In
                                // production the failed refresh of the other fragment is dropped
                                // silently.
                                if ( Config.DTAP != Config.Dtap.PRODUCTION ) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                                ((AppCompatActivity) activity).getSupportFragmentManager().popBackStackImmediate();
                            } catch (IllegalStateException e) {
                            }
                        }
                    });
                    alertDialog.dismiss();
                }
            }

            @Override
            public void onError(int errorMessageId, Style errorStyle) {
                alertDialog.dismiss();
                Util.showText(activity, errorMessageId, errorStyle);
            }

            @Override
            public void onConditionErrors(final Message result) {
                // The errors are handled on the UI thread because showApprovalErrors starts by
                // dismissing a dialog and later rebuilds views.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showApprovalErrors(activity, alertDialog, result);
                    }
                });

            }
        });
    }

    private void showApprovalErrors(final Activity activity, final AlertDialog alertDialog, final Message result) {
        // Reloads the match form so the list and lock state show the server's view after the
        // failed approval. Every outcome of the reload ends in showErrors.
        DWFAsync.getMatchForm(activity, new Async.WebserviceListener() {
            @Override
            public void onResult(Navajo result) {
                if (!DWFManager.update(activity, result)) {
                    onError(R.string.unknown_dwf_issue, Style.ALERT);
                } else {
                    hasChanged = false;
                    showErrors();
                }

            }

            @Override
            public void onError(int errorMessageId, Style errorStyle) {
                Util.showText(activity, errorMessageId, errorStyle);
                showErrors();
            }

            @Override
            public void onConditionErrors(Message result) {
                showErrors();
            }

            // Inside this method, result is the outer condition-error message. The reload's own
            // result parameters are not in scope here, so the dialog always lists the approval
            // errors.
            public void showErrors() {
                alertDialog.dismiss();
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // updateLockState runs before updateUI and the menu rebuild, so the
                        // reloaded lock state decides editability and which approve button is
                        // animated.
                        updateLockState();
                        updateUI();
                        ((AppCompatActivity) activity).supportInvalidateOptionsMenu();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                                .setMessage(Util.toUserFriendlyMessage(result))
                                .setTitle(R.string.approve_team_condition_errors_title)
                                .setPositiveButton(android.R.string.ok, null);

                        // The continue button is offered only when every error is a warning.
                        // Choosing it sets warningsAccepted and runs approveCaptain again with
                        // that flag.
                        if (containsOnlyWarnings(result)) {
                            alertDialogBuilder.setNegativeButton(R.string.continue_warning_condition_errors, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    warningsAccepted = true;
                                    approveCaptain();
                                }
                            });
                        }

                        alertDialogBuilder.create().show();
                    }
                });
            }
        });
    }

    /*
     * Approve the team with given DWF. On condition errors the match form
     * is reloaded and the errors are shown.
     */
    private void approveTeam(final Activity activity, final Team team) {
        // Officials' version of approveCaptain. It marks the team through setCaptainApproved,
        // uploads it with setTeamApproved, and handles errors the same way. One difference is that
        // hasChanged is cleared as soon as any reply arrives. Another is that the progress dialog
        // closes before the refresh runs on the UI thread.
        final AlertDialog alertDialog = new ProgressDialog(activity);
        alertDialog.setMessage(getString(R.string.saving));
        alertDialog.setCancelable(false);
        alertDialog.show();

        DWFManager.setCaptainApproved(team);
        DWFAsync.setTeamApproved(activity, warningsAccepted, team, new Async.WebserviceListener() {
            @Override
            public void onResult(Navajo result) {
                hasChanged = false;
                if (!DWFManager.update(activity, result)) {
                    onError(R.string.unknown_dwf_issue, Style.ALERT);
                } else {
                    alertDialog.dismiss();
                    // The activity is looked up again, so no success text or refresh is shown if
                    // the fragment detached while the request ran.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        Util.showText(activity, R.string.published_success, Style.CONFIRM);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateProblems();
                                try {
                                    Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
                                    if (fragment instanceof DWFFragment) {
                                        ((DWFFragment) fragment).updateUI();
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    if (actionMode != null) {
                                        actionMode.finish();
                                    }
                                    ((AppCompatActivity) activity).getSupportFragmentManager().popBackStackImmediate();
                                } catch (IllegalStateException e) {
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int errorMessageId, Style errorStyle) {
                Util.showText(activity, errorMessageId, errorStyle);
                alertDialog.dismiss();
            }

            @Override
            public void onConditionErrors(final Message result) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The form is reloaded before the errors are shown, as showApprovalErrors
                        // does for captains, so the screen matches the server's state.
                        DWFAsync.getMatchForm(activity, new Async.WebserviceListener() {
                            @Override
                            public void onResult(Navajo result) {
                                if (!DWFManager.update(activity, result)) {
                                    onError(R.string.unknown_dwf_issue, Style.ALERT);
                                } else {
                                    hasChanged = false;
                                    showErrors();
                                }
                            }

                            @Override
                            public void onError(int errorMessageId, Style errorStyle) {
                                Util.showText(activity, errorMessageId, errorStyle);
                                showErrors();
                            }

                            @Override
                            public void onConditionErrors(Message result) {
                                showErrors();
                            }

                            public void showErrors() {
                                alertDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        updateLockState();
                                        updateUI();
                                        ((AppCompatActivity) activity).supportInvalidateOptionsMenu();

                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                                                .setMessage(Util.toUserFriendlyMessage(result))
                                                .setTitle(R.string.approve_team_condition_errors_title)
                                                .setPositiveButton(android.R.string.ok, null);

                                        if (containsOnlyWarnings(result)) {
                                            alertDialogBuilder.setNegativeButton(R.string.continue_warning_condition_errors, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    warningsAccepted = true;
                                                    // The retry sends the same team object that failed.
                                                    // Only warningsAccepted differs from the first call.
                                                    approveTeam(activity, team);
                                                }
                                            });
                                        }

                                        alertDialogBuilder.create().show();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    private boolean containsOnlyWarnings(Message result) {
        // Returns false at the first sub-message whose "Id" does not start with "WARNING".
        // Example: ids WARNING_A then WARNING_B give true, and WARNING_A then OTHER give false on
        // the second element. With no elements at all, the result is true.
        for (Message errorSubMessage : result.getElements()) {
            String errorId = errorSubMessage.getProperty("Id").getValue();
            if (!errorId.startsWith("WARNING")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Slides a bottom view only when its state has to change. A visible view asked to hide gets
     * the slide-out animation and is set to GONE when it ends. A hidden view asked to show is made
     * VISIBLE and slides in. A request for the current state does nothing.
     */
    protected void animateBottom(final View button, final boolean visible) {
        if (button.getVisibility() == View.VISIBLE) {
            if (!visible) {
                Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
                button.setVisibility(View.VISIBLE);
                button.startAnimation(slideOut);
                slideOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        button.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            if (visible) {
                Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down);
                button.setVisibility(View.VISIBLE);
                button.startAnimation(slideIn);
            }
        }
    }


    /**
     * Flips a row between its front (the image) and its back, and updates the selection when the
     * animation ends. The first member selected starts the action mode. Removing the last one
     * finishes it. Any other change invalidates the mode, so onPrepareActionMode recomputes the
     * menu and title.
     */
    protected void flipCard(final View row, final TeamMemberDWF member, final View visibleSide, final View hiddenSide) {
        final ViewGroup rootView = (ViewGroup) visibleSide.getParent();
        FlipAnimation flipAnimation = new FlipAnimation(visibleSide, hiddenSide);
        // Binding hides the image for selected members, so a GONE front side means the member is
        // already selected and this flip deselects them.
        final boolean reversed = (visibleSide.getVisibility() == View.GONE);
        if (reversed) {
            flipAnimation.reverse();
        }
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (reversed) {
                    selectedMembers.remove(member);
                    // Removing the last selected member ends the action mode. Its
                    // onDestroyActionMode then clears the list and rebinds all rows.
                    if (selectedMembers.size() == 0) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                } else {
                    selectedMembers.add(member);
                    // The action mode is started only on the transition from 0 to 1 selected
                    // members, so a second selection doesn't start a second mode.
                    if (selectedMembers.size() == 1) {
                        // Start the CAB using the ActionMode.Callback
                        ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                    }                }
                if (actionMode != null && selectedMembers.size() != 0) {
                    actionMode.invalidate();
                }
                // The colour is set here and not by a rebind, so the card's end position from the
                // animation stays in place.
                row.findViewById(R.id.row).setBackgroundColor(getResources().getColor(selectedMembers.contains(member)? R.color.list_item_edit_selected_dwf : R.color.transparent));
            }
        });
        rootView.startAnimation(flipAnimation);
    }

    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // The function choices added to the change_function submenu at the last prepare.
        // onActionItemClicked compares clicked ids against their text ids to find the chosen
        // function.
        private List<Function> alternatives;

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {

            final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
            // The recolouring is posted with a short delay so that the close button exists in the
            // decor view. The platform's id is tried first, then the app's own
            // action_mode_close_button id.
            decorView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    int closeButtonId = getResources().getIdentifier("action_mode_close_button", "id", "android");
                    View closeButton = decorView.findViewById(closeButtonId);
                    if (closeButton == null) {
                        closeButton = decorView.findViewById(R.id.action_mode_close_button);
                    }
                    if (closeButton != null) {
                        ((View) closeButton.getParent()).setBackgroundColor(getResources().getColor(R.color.primary_dwf));
                    }
                }
            }, 10);


            // The captain action is offered only when exactly one non-staff member is selected,
            // and not for teams where Util.isNHV holds.
            menu.findItem(R.id.captain).setVisible(
                    !Util.isNHV(DWFManager.getTeam(isHomeTeam)) &&
                    selectedMembers.size() == 1 &&
                    !selectedMembers.get(0).isStaff());

            // containsStaff is true if any selected member is staff. containsPlayers stays true
            // only while no staff member is seen, and onlyStaff is false once a player is seen.
            // Example: two players give player alternatives. One player plus one staff member
            // makes both containsPlayers and onlyStaff false, which hides change_function.
            boolean containsStaff = false;
            boolean containsPlayers = true;
            boolean onlyStaff = true;
            for (TeamMember teamMember : selectedMembers) {
                if (teamMember.isStaff()) {
                    containsStaff = true;
                    containsPlayers = false;
                } else {
                    onlyStaff = false;
                }
            }

            if (Util.isKNBSB(DWFManager.getMatch())) {
                menu.findItem(R.id.has_played_menu).setVisible(false);
            }
            // Substitution is offered only when base players are allowed and no staff member is
            // selected.
            menu.findItem(R.id.substitute).setVisible(!containsStaff && DWFManager.allowsBasePlayers());
            menu.findItem(R.id.change_function).setVisible(onlyStaff || containsPlayers);

            if (onlyStaff || containsPlayers) {
                // The submenu is rebuilt on each prepare, because the selection may have switched
                // between players and staff. Each item id is the function's text resource id,
                // which onActionItemClicked maps back to the function. ASSISTENT_FLAGGER is never
                // offered.
                SubMenu subMenu = menu.findItem(R.id.change_function).getSubMenu();
                subMenu.clear();

                if (onlyStaff) {
                    alternatives = Function.alternativesForNonPlayerDefault(DWFManager.getTeam(isHomeTeam).getUnionId());
                } else {
                    alternatives = Function.alternativesForPlayerDefault(DWFManager.getTeam(isHomeTeam).getUnionId());
                }
                for (Function function : alternatives) {
                    if (function != Function.ASSISTENT_FLAGGER) {
                        subMenu.add(Menu.NONE, function.getTextId(DWFManager.getTeam(isHomeTeam).getUnionId()), Menu.NONE, getActivity().getString(function.getTextId(DWFManager.getTeam(isHomeTeam).getUnionId())));
                    }
                }
            }

            // readOnly overrides the visibility worked out above, so a locked or approved team can
            // only be inspected.
            if (readOnly) {
                menu.findItem(R.id.substitute).setVisible(false);
                menu.findItem(R.id.change_function).setVisible(false);
                menu.findItem(R.id.captain).setVisible(false);
                menu.findItem(R.id.delete).setVisible(false);
            }

            Util.setActionModeTitle(getActivity(), actionMode, selectedMembers.size());
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;

            selectedMembers.clear();
            updateUI();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.team_setup_cab, menu);

            // The mode is stored so that flipCard, the approval callbacks and the shirt-number
            // editor can invalidate or finish it.
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.substitute:
                    hasChanged = true;
                    for (TeamMemberDWF teamMember : selectedMembers) {
                        teamMember.substitute();
                    }
                    updateUI();
                    break;

                case R.id.captain:
                    hasChanged = true;
                    // Only one member can be selected here, because the captain item is hidden for
                    // any other selection.
                    DWFManager.getTeam(isHomeTeam).setCaptain(selectedMembers.get(0));
                    updateUI();
                    break;

                case R.id.has_played_menu:
                    return true;

                case R.id.has_played:
                    hasChanged = true;
                    for (TeamMemberDWF teamMember : selectedMembers) {
                        teamMember.setHasPlayed(true);
                    }
                    updateUI();
                    break;

                case R.id.has_not_played:

                    hasChanged = true;
                    for (TeamMemberDWF teamMember : selectedMembers) {
                        teamMember.setHasPlayed(false);
                    }
                    updateUI();
                    break;

                case R.id.has_played_info:
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.has_played_info_title)
                            .setMessage(R.string.has_played_info)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    break;

                case R.id.delete:
                    // Members that have match events in DWFManager.getMatchEvents(false) are kept
                    // and counted. The others first lose the captain flag and are then removed.
                    // Example: with three selected and one of them having an event, two are
                    // removed and the message reports "1".
                    hasChanged = true;
                    int deleteFailureCount = 0;
                    for (TeamMemberDWF teamMember : selectedMembers) {
                        if (DWFManager.getMatchEvents(false).filter(teamMember).size() > 0) {
                            ++deleteFailureCount;
                        } else {
                            teamMember.setCaptain(false);
                            DWFManager.getTeam(isHomeTeam).remove(teamMember);
                        }
                    }
                    if (deleteFailureCount > 0) {
                        Util.showText(getActivity(), getString(R.string.failed_to_delete, String.valueOf(deleteFailureCount)), Style.ALERT);
                    }
                    updateUI();
                    break;

                case R.id.change_function:
                    return true;

                default:
                    break;
            }

            // Reached for a submenu choice. A clicked id that equals a function's text id sets
            // that function, and the matching role, on every selected member.
            if (alternatives != null) {
                for (Function function : alternatives) {
                    if (item.getItemId() == function.getTextId(DWFManager.getTeam(isHomeTeam).getUnionId())) {
                        for (TeamMember teamMember : selectedMembers) {
                            hasChanged = true;
                            teamMember.setFunction(function);
                            teamMember.setRole(function.getRole());
                        }
                        updateUI();
                        break;
                    }
                }
            }

            // Action picked, so close the CAB
            mode.finish();
            return true;
        }
    };

    class TeamMemberAdapter extends AdvancedRecyclerViewAdapter {

        public TeamMemberAdapter() {
            // The section headers use getHeaderLayout, and each section's items are read again
            // from DWFManager whenever getSections runs.
            super(true, false);
        }

        @Override
        public List<RecyclerViewAdapterSection<TeamMember>> getSections() {
            List<RecyclerViewAdapterSection<TeamMember>> sections = new ArrayList<>();

            if (DWFManager.allowsBasePlayers()) {
                sections.add(new RecyclerViewAdapterSection<TeamMember>() {

                    @Override
                    public String getTitle() {
                        return getActivity().getString(Util.isKNBSB(DWFManager.getMatch()) ? R.string.base_players_knbsb_allcaps : R.string.base_players_allcaps);
                    }

                    @Override
                    public List<TeamMember> getSectionItems() {
                        return DWFManager.getTeam(isHomeTeam).getBasePlayers();
                    }
                });

                sections.add(new RecyclerViewAdapterSection<TeamMember>() {

                    @Override
                    public String getTitle() {
                        return getActivity().getString(R.string.substitutes_allcaps);
                    }

                    @Override
                    public List<TeamMember> getSectionItems() {
                        return DWFManager.getTeam(isHomeTeam).getSubs();
                    }
                });
            } else {
                sections.add(new RecyclerViewAdapterSection<TeamMember>() {

                    @Override
                    public String getTitle() {
                        return getActivity().getString(R.string.players_allcaps);
                    }

                    @Override
                    public List<TeamMember> getSectionItems() {
                        return DWFManager.getTeam(isHomeTeam).getPlayers();
                    }
                });
            }

            sections.add(new RecyclerViewAdapterSection<TeamMember>() {

                @Override
                public String getTitle() {
                    return getActivity().getString(R.string.staff_allcaps);
                }

                @Override
                public List<TeamMember> getSectionItems() {
                    return DWFManager.getTeam(isHomeTeam).getStaff();
                }
            });

            return sections;
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return createTeamMemberViewHolder(parent, viewType);
        }

        public TeamMemberDWFViewHolder createTeamMemberViewHolder(ViewGroup parent, int viewType) {
            // The holder's last flag is true for officials and for users whose person id is found
            // in either team. A user that is not a Person is looked up with a null id.
            return new TeamMemberDWFViewHolder(parent, R.layout.actions_dwf, DWFManager.isOfficial(getUser()) ||
                    DWFManager.findPlayer(getUser() instanceof Person ? ((Person) getUser()).getPersonId() : null, new Team[]{DWFManager.getTeam(isHomeTeam), DWFManager.getTeam(!isHomeTeam)}) != null);
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.list_item_header_dwf;
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, Object item) {
            final TeamMember member = (TeamMember) item;
            final TeamMemberDWFViewHolder holderLocal = (TeamMemberDWFViewHolder) holder;
            bindTeamMember(holderLocal, member);
        }

        public void bindTeamMember(final TeamMemberDWFViewHolder holder, final TeamMember member) {
            // Fill the row and add the click listener
            holder.fillWith(DWFTeamSetupFragment.this, (TeamMemberDWF) member, shirtNumberMode, false, readOnly, isHomeTeam, getUser(), new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // In read-only mode the tap does nothing, so no selection or action mode can
                    // start.
                    if (!readOnly) {
                        flipCard(holder.itemView, (TeamMemberDWF) member, holder.itemView.findViewById(R.id.image), holder.itemView.findViewById(R.id.back));
                    }
                }
            });
            // The flip state and colour come from selectedMembers, so a recycled view doesn't keep
            // the look of the member it showed before.
            holder.itemView.findViewById(R.id.row).setBackgroundColor(getResources().getColor(selectedMembers.contains(member)? R.color.list_item_edit_selected_dwf : R.color.transparent));
            holder.itemView.findViewById(R.id.image).setVisibility(selectedMembers.contains(member)? View.GONE : View.VISIBLE);
            holder.itemView.findViewById(R.id.back).setVisibility(selectedMembers.contains(member)? View.VISIBLE : View.GONE);

            {
                // The TextWatcher of the previous bind is replaced, and new listeners are set on
                // every bind. They capture the member of this bind.
                final EditText shirtNumberEdit = (EditText) holder.itemView.findViewById(R.id.shirt_number_edit);
                if (shirtNumberEdit != null) {
                    Object oldWatcher = shirtNumberEdit.getTag(R.id.shirt_number_edit);
                    if (oldWatcher instanceof TextWatcher) {
                        shirtNumberEdit.removeTextChangedListener((TextWatcher) oldWatcher);
                    }
                    // Only acts when the field is empty. When Util.isKNZB holds, the hint is white
                    // for keepers and for the away team, otherwise secondary. When Util.isNBB
                    // holds, it is white only for the away team. For other unions the hint colour
                    // is left unchanged.
                    TextWatcher hintWatcher = new TextWatcher() {

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void afterTextChanged(Editable s) {
                            if (s.toString().length() <= 0) {
                                if (Util.isKNZB(DWFManager.getMatch())) {
                                    shirtNumberEdit.setHintTextColor(getActivity().getResources().getColor(member.getFunction() == Function.KEEPER || !isHomeTeam ? R.color.white : R.color.text_secondary));
                                } else if (Util.isNBB(DWFManager.getMatch())) {
                                    shirtNumberEdit.setHintTextColor(getActivity().getResources().getColor(!isHomeTeam ? R.color.white : R.color.text_secondary));
                                }
                            }
                        }
                    };
                    shirtNumberEdit.addTextChangedListener(hintWatcher);
                    // The watcher is stored under the field's own id as the tag key, which is
                    // where the next bind looks for it to remove it.
                    shirtNumberEdit.setTag(R.id.shirt_number_edit, hintWatcher);
                    shirtNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(final TextView v, final int actionId, KeyEvent event) {
                            // DONE, NEXT and PREVIOUS all commit the number. Text that isn't a
                            // number, including an empty field, becomes -1. Example: "7" gives 7
                            // and "" gives -1.
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                                int newNumber = -1;
                                try {
                                    newNumber = Integer.parseInt(((EditText) v).getText().toString());
                                } catch (Exception e) {
                                }

                                hasChanged = true;
                                // When Util.isKNZB holds, numbers above 15 are refused and the
                                // field is reset to the stored number, or to empty when that
                                // number is negative. Example: typing 16 over a stored 4 shows the
                                // alert and puts back "4".
                                if (Util.isKNZB(DWFManager.getMatch()) && newNumber > 15) {
                                    Util.showText(getActivity(), R.string.knzb_no_cap_number_above_15, Style.ALERT);
                                    shirtNumberEdit.setText(member.getShirtNumber() >= 0 ? String.valueOf(member.getShirtNumber()) : "");
                                } else {
                                    member.setShirtNumber(newNumber);
                                }
                                // Only DONE also rebinds, drops focus, ends the action mode and
                                // hides the keyboard. NEXT and PREVIOUS only refresh the problems
                                // table, so the keyboard stays up for the next field.
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        updateProblems();
                                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                                            updateUI();
                                            v.clearFocus();
                                            if (actionMode != null) {
                                                actionMode.finish();
                                            }
                                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                                        }
                                    }
                                });
                            }
                            // Returning false lets the keyboard's default action, such as moving
                            // focus for NEXT, still run.
                            return false;
                        }
                    });
                    shirtNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // On focus loss the same parsing and the same limit of 15 apply.
                            // Unlike the editor action, hasChanged is only set when the number
                            // really differs. Example: a stored 5 with 5 typed again leaves it
                            // unchanged.
                            if (!hasFocus) {
                                int newNumber = -1;
                                try {
                                    newNumber = Integer.parseInt(((EditText) v).getText().toString());
                                } catch (Exception e) {
                                }

                                int oldNumber = member.getShirtNumber();
                                if (Util.isKNZB(DWFManager.getMatch()) && newNumber > 15) {
                                    Util.showText(getActivity(), R.string.knzb_no_cap_number_above_15, Style.ALERT);
                                    shirtNumberEdit.setText(member.getShirtNumber() >= 0 ? String.valueOf(member.getShirtNumber()) : "");
                                } else {
                                    member.setShirtNumber(newNumber);
                                }
                                if (!hasChanged) {
                                    hasChanged = newNumber != oldNumber;
                                }

                            } else {
                                // On focus gain the field and its member are remembered, so
                                // getTeam can commit a value the user typed but left unconfirmed.
                                DWFTeamSetupFragment.this.shirtNumberEdit = shirtNumberEdit;
                                editedMember = (TeamMemberDWF) member;
                            }
                        }
                    });
                }
            }
        }
    }

    ;

    private void openPlayersPassDialog() {
        if (getActivity() != null) {
            // An empty team gets an info message instead of an empty dialog.
            if (DWFManager.getTeam(isHomeTeam).size() == 0) {
                Util.showText(getActivity(), R.string.empty_team_playerpass, Style.INFO);
            } else {
                updateUI();

                PlayersPassDialogFragment dialog = new PlayersPassDialogFragment();
                Bundle args = new Bundle();
                args.putBoolean("showDWFControls", DWFManager.isOfficial(User.getUser(getActivity())));
                dialog.setArguments(args);
                // The target fragment lets the dialog reach this fragment as its
                // PlayerPassDialogParent.
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
            }
        }
    }

    public void updateProblems() {
        // Does nothing while detached. Otherwise it empties the table and adds one row per rule
        // that fails, with the negative icon, setting hasProblems. Rows with the positive icon
        // only note which rules apply and leave hasProblems alone. The final block uses
        // hasProblems, the lock and hasChanged to show or hide the approve button.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Team team = DWFManager.getTeam(isHomeTeam);

        boolean hasProblems = false;
        problemsTable.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(activity);

        // Check for minimum amount of players
        if (team.getPlayers().size() < DWFManager.getMinNrPlayers()) {
            // Example: 9 players with a minimum of 11 gives the too_few_players text filled with
            // "9" and "11".
            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.too_few_players, String.valueOf(team.getPlayers().size()), String.valueOf(DWFManager.getMinNrPlayers())));
            problemsTable.addView(tableRow);
            hasProblems = true;
        }

        // Check for maximum amount of players
        if (team.getPlayers().size() > DWFManager.getMaxNrPlayers()) {
            hasProblems = true;
            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.too_many_players, String.valueOf(team.getPlayers().size()), String.valueOf(DWFManager.getMaxNrPlayers())));
            problemsTable.addView(tableRow);
        }

        // Check requirements for females/males ratio
        if (Util.isKNKV(team) && DWFManager.isMandatoryGenderBalance()) {
            // A problem is reported when the count that team.getNrBasePlayers returns for 1, or
            // the count it returns for 2, is above 4. The limit is also passed to the text as the
            // literal "4".
            if (team.getNrBasePlayers(true, 1) > 4 || team.getNrBasePlayers(true, 2) > 4) {
                hasProblems = true;

                View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.wrong_gender_ratio, String.valueOf(team.getNrBasePlayers(true, 1)), String.valueOf(team.getNrBasePlayers(true, 2)), "4", "4"));
                problemsTable.addView(tableRow);
            }
        } else if (Util.isKNZB(team)) {
            // The keeper rule is met by any player with the KEEPER function or with shirt number
            // 1.
            boolean found = false;
            for (TeamMember teamMember : team.getPlayers()) {
                if (teamMember.getFunction() == Function.KEEPER || teamMember.getShirtNumber() == 1) {
                    found = true;
                }
            }
            if (!found) {
                hasProblems = true;
                View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.no_keeper_found));
                problemsTable.addView(tableRow);
            }
        }

        if (DWFManager.allowsBasePlayers()) {
            // Check for minimum amount of base players
            int nrBasePlayers = team.getNrBasePlayers(false, 0);
            if (nrBasePlayers < DWFManager.getMinBasePlayers()) {
                hasProblems = true;

                View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.too_few_base_players, String.valueOf(nrBasePlayers), String.valueOf(DWFManager.getMinBasePlayers())));
                problemsTable.addView(tableRow);
            }

            // Check for maximum amount of base players
            if (nrBasePlayers > DWFManager.getMaxBasePlayers()) {
                hasProblems = true;

                View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.too_many_base_players, String.valueOf(nrBasePlayers), String.valueOf(DWFManager.getMaxBasePlayers())));
                problemsTable.addView(tableRow);
            }

            // Check for maximum amount of substitutes
            if (team.getSubs().size() > DWFManager.getMaxNrPlayers() - DWFManager.getMaxBasePlayers()) {
                hasProblems = true;

                View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.too_many_subs, String.valueOf(team.getSubs().size()), String.valueOf(DWFManager.getMaxNrPlayers() - DWFManager.getMaxBasePlayers())));
                problemsTable.addView(tableRow);
            }

            // For teams where Util.isKNBSB holds, a captain among the base players is not checked.
            if (!Util.isKNBSB(team)) {
                // Check for existence of captain in base
                if (team.getBasePlayers().getCaptain() == null) {
                    hasProblems = true;

                    View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                    ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                    ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.no_captain_in_base));
                    problemsTable.addView(tableRow);
                }
            }
        }

        if (DWFManager.isShirtNumberMandatory()) {
            // Check for correct shirt numbers
            int missingShirtNumbers = 0;
            for (TeamMember member : team.getPlayers()) {
                // Numbers of 0 or less count as missing, which covers the -1 stored for an empty
                // field.
                if (member.getShirtNumber() <= 0) {
                    // KNBSB discards shirt numbers for substitutes.
                    if (!Util.isKNBSB(team) || member.isBasePlayer()) {
                        ++missingShirtNumbers;
                        hasProblems = true;
                    }
                }
            }
            if (missingShirtNumbers > 0) {
                View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                ((TextView) tableRow.findViewById(R.id.text)).setText(getString(
                        Util.isKNBSB(team) ? R.string.missing_shirt_numbers_knbsb :
                        Util.isKNZB(team) ? R.string.missing_shirt_numbers_knzb : R.string.missing_shirt_numbers,
                        missingShirtNumbers));
                problemsTable.addView(tableRow);
            }
        }

        // Check for multiple staff functions
        List<String> idsWithMultipleFunctions = findDuplicateStaffIds();
        // The count is the number of distinct person ids that appear in more than one staff row.
        // Example: one person listed as both coach and team leader counts as 1.
        if (idsWithMultipleFunctions.size() > 0) {

            hasProblems = true;

            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.members_with_multiple_staff_functions, String.valueOf(idsWithMultipleFunctions.size())));
            problemsTable.addView(tableRow);
        }

        // Check for correct shirt numbers (duplicates)
        List<Integer> duplicateShirtNumbers = findDuplicateShirtNumbers();
        // The numbers are joined by removing the brackets that Arrays.toString adds. Example: [7,
        // 10] becomes "7, 10".
        if (duplicateShirtNumbers.size() > 0) {

            hasProblems = true;

            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(
                    Util.isKNBSB(team) ? R.string.double_shirt_numbers_knbsb :
                    Util.isKNZB(team) ? R.string.double_shirt_numbers_knzb : R.string.double_shirt_numbers,
                    Arrays.toString(duplicateShirtNumbers.toArray(new Integer[duplicateShirtNumbers.size()])).replace("[", "").replace("]", "")));
            problemsTable.addView(tableRow);
        }

        // Check for incorrect shirt numbers
        List<Integer> shirtNumbersAboveTreshold = findShirtNumbersAbove(99);
        if (shirtNumbersAboveTreshold.size() > 0) {

            hasProblems = true;

            String unsuitableShirtNumbers = Arrays.toString(shirtNumbersAboveTreshold.toArray(new Integer[shirtNumbersAboveTreshold.size()])).replace("[", "").replace("]", "");
            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.too_high_shirt_numbers, "99", unsuitableShirtNumbers));
            problemsTable.addView(tableRow);
        }

        // Check for existence of captain
        if ((Util.isKNZB(team) || Util.isKNVB(team) || Util.isKNKV(team)) && team.getCaptain() == null) {
            hasProblems = true;

            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.no_captain));
            problemsTable.addView(tableRow);
        }

        // Check for exactly one team leader
        if (Util.isNHV(team)) {

            // Exactly one TEAMLEADER is required, so both 0 and 2 add a row. The function's name
            // is lower-cased with Locale.ENGLISH for the text.
            if (DWFManager.hasMandatoryTeamLeader()) {
                int teamLeaderCount = 0;
                for (TeamMember member : team.getStaff()) {
                    if (member.getFunction() == Function.TEAMLEADER) {
                        teamLeaderCount++;
                    }
                }
                if (teamLeaderCount != 1) {
                    hasProblems = true;

                    View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                    ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                    ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.one_coach, getString(Function.TEAMLEADER.getTextId(team.getUnionId())).toLowerCase(Locale.ENGLISH), String.valueOf(teamLeaderCount)));
                    problemsTable.addView(tableRow);
                }
            }

            {
                int attendantCount = 0;
                for (TeamMember member : team.getStaff()) {
                    if (member.getFunction() == Function.ATTENDANT) {
                        attendantCount++;
                    }
                }
                // Up to 3 ATTENDANT staff members are accepted, and a fourth adds a row.
                if (attendantCount > 3) {
                    hasProblems = true;

                    View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                    ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                    ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.too_many_attendants, getString(Function.ATTENDANT.getTextId(team.getUnionId())).toLowerCase(Locale.ENGLISH), String.valueOf(attendantCount)));
                    problemsTable.addView(tableRow);
                }
            }
        }

        if (Util.isKNZB(team) && team.getStaff().size() > 3) {

            hasProblems = true;

            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.too_many_staff, String.valueOf(team.getStaff().size())));
            problemsTable.addView(tableRow);
        }

        // Check correct ratio of offence/defence
        if (Util.isKNKV(team) && DWFManager.hasMandatoryBasePlayerFunction()) {

            // Only base players are counted. A base player with no function adds to the missing
            // count. Offence and defence totals may differ by at most 1, and for teams whose
            // getGender is 9, so may the gender counts within each block. Example: 5 offence
            // against 3 defence differ by 2 and add a row.
            int nrMissingFunction = 0;
            int nrOffence = 0;
            int nrDefence = 0;
            int nrOffenceMale = 0;
            int nrOffenceFemale = 0;
            int nrDefenceMale = 0;
            int nrDefenceFemale = 0;
            for (TeamMember teamMember : team.getBasePlayers()) {
                if (teamMember.getFunction() == null) {
                    ++nrMissingFunction;
                    hasProblems = true;
                } else if (teamMember.getFunction() == Function.DEFENDER) {
                    ++nrDefence;
                    if (teamMember.getGender() == 1) {
                        ++nrDefenceMale;
                    } else if (teamMember.getGender() == 2) {
                        ++nrDefenceFemale;
                    }
                } else if (teamMember.getFunction() == Function.OFFENDER) {
                    ++nrOffence;
                    if (teamMember.getGender() == 1) {
                        ++nrOffenceMale;
                    } else if (teamMember.getGender() == 2) {
                        ++nrOffenceFemale;
                    }
                }
            }
            if (nrMissingFunction > 0) {
                View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.missing_functions, String.valueOf(nrMissingFunction)));
                problemsTable.addView(tableRow);
            }
            {
                boolean mutualDifferenceFound = false;
                if (Math.abs(nrOffence - nrDefence) > 1) {
                    mutualDifferenceFound = true;
                    hasProblems = true;
                }
                if (team.getGender() == 9) {
                    if (Math.abs(nrDefenceMale - nrDefenceFemale) > 1 || Math.abs(nrOffenceMale - nrOffenceFemale) > 1) {
                        mutualDifferenceFound = true;
                        hasProblems = true;
                    }
                }
                if (mutualDifferenceFound) {
                    View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                    ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                    ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.incorrect_offender_defender_ratio));
                    problemsTable.addView(tableRow);
                }
            }
        }

        // Check for KNBSB functions
        if (Util.isKNBSB(team) && DWFManager.hasMandatoryBasePlayerFunction()) {


            // Each function held by more than one base player gets a single row. Once a function
            // is in functionsMultiple, it is not counted again for later holders. Example: three
            // base players with the same function give one row with "3".
            List<Function> functionsMultiple = new ArrayList<>();
            int nrMissingFunction = 0;
            for (TeamMember teamMember : team.getBasePlayers()) {
                if (teamMember.getFunction() == null) {
                    ++nrMissingFunction;
                    hasProblems = true;
                } else {
                    if (!functionsMultiple.contains(teamMember.getFunction())) {
                        int occurrences = 0;
                        for (TeamMember teamMember2 : team.getBasePlayers()) {
                            if (teamMember.getFunction() == teamMember2.getFunction()) {
                                ++occurrences;
                            }
                        }
                        if (occurrences > 1) {
                            functionsMultiple.add(teamMember.getFunction());
                            hasProblems = true;

                            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.function_multiple, activity.getString(teamMember.getFunction().getTextId(team.getUnionId())).toLowerCase(), String.valueOf(occurrences)));
                            problemsTable.addView(tableRow);
                        }
                    }
                }
            }
            if (nrMissingFunction > 0) {
                View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.missing_functions, String.valueOf(nrMissingFunction)));
                problemsTable.addView(tableRow);
            }
        }

        // Check for maximum amount of staff in ZA games
        if (Util.isKNVB(team) && "ZA".equals(DWFManager.getGameType())) {
            if (team.getStaff().size() > 7) {
                hasProblems = true;

                View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
                ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.too_many_staff_knvb, String.valueOf(team.getStaff().size())).toLowerCase());
                problemsTable.addView(tableRow);
            }
        }

        // Note that a trainer license is mandatory
        if ((isHomeTeam && DWFManager.isHomeTrainerLicenseMandatory()) ||
            (!isHomeTeam && DWFManager.isAwayTrainerLicenseMandatory())) {

            // This row only informs: it uses the positive icon and doesn't set hasProblems, like
            // the play-authorization and older-player rows after it.
            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.check_circle_positive_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.trainer_license_mandatory).toLowerCase());
            problemsTable.addView(tableRow);
        }

        // Note that play authorization applies
        if ((isHomeTeam && DWFManager.isHomePlayAuthorizationEnabled()) ||
                (!isHomeTeam && DWFManager.isAwayPlayAuthorizationEnabled())) {

            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.check_circle_positive_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.play_authorization_applies).toLowerCase());
            problemsTable.addView(tableRow);
        }

        // Max number of older players
        if (Util.isKNVB(team) && DWFManager.getMaxOlderPlayerCount() > 0) {

            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.check_circle_positive_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.max_older_player_count, String.valueOf(DWFManager.getMaxOlderPlayerCount())).toLowerCase());
            problemsTable.addView(tableRow);
        }

        if (Util.isKNVB(team) && team.getCoaches().size() > 1) {

            hasProblems = true;

            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((ImageView) tableRow.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
            ((TextView) tableRow.findViewById(R.id.text)).setText(getString(R.string.only_one_coach_allowed, String.valueOf(team.getCoaches().size())).toLowerCase());
            problemsTable.addView(tableRow);
        }

        // The listener is set again on every run, so its readOnly and button choice always follow
        // the current state.
        problemsTable.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Show the approve button unless the setup is read-only
                if (DWFManager.isTeamLockAuthorized(getUser())) {
                    animateBottom(officialApproveButton, !readOnly);
                } else {
                    animateBottom(captainApproveButton, !readOnly);
                }
            }
        });

        // With no problems, a summary row shows the number of base players or players. If this
        // side is already locked and nothing has changed, the button is hidden. Otherwise the
        // table's own click listener is triggered, which shows the button unless the setup is
        // read-only.
        if (!hasProblems) {
            View tableRow = layoutInflater.inflate(R.layout.table_row_problem, problemsTable, false);
            ((TextView) tableRow.findViewById(R.id.text)).setText(activity.getString(DWFManager.allowsBasePlayers() ? R.string.correct_player_setup_baseplayers : R.string.correct_player_setup_players, String.valueOf(DWFManager.allowsBasePlayers() ? team.getBasePlayers().size() : team.getPlayers().size())));
            problemsTable.addView(tableRow);

            if (((isHomeTeam && DWFManager.isHomeTeamLocked()) ||
                 (!isHomeTeam && DWFManager.isAwayTeamLocked())) &&
                 !hasChanged) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (DWFManager.isTeamLockAuthorized(getUser())) {
                                animateBottom(officialApproveButton, false);
                            } else {
                                animateBottom(captainApproveButton, false);
                            }
                        }
                    });
                }
            } else {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            problemsTable.performClick();
                        }
                    });
                }
            }
        } else if (activity != null) {
            // Any problem hides the approve button, so a setup that fails a rule can't be sent for
            // approval from here.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (DWFManager.isTeamLockAuthorized(getUser())) {
                        animateBottom(officialApproveButton, false);
                    } else {
                        animateBottom(captainApproveButton, false);
                    }
                }
            });
        }
    }

    private List<Integer> findDuplicateShirtNumbers() {
        // Compares every pair of members by shirt number, skipping -1, which marks an empty field.
        // A number shared by three members is still added only once, because the result is a set.
        // Example: 7, 7, 7, 10, -1, -1 gives [7]. The list is sorted ascending before it is
        // returned.
        Set<Integer> result = new HashSet<>();

        for (int i = 0; i < DWFManager.getTeam(isHomeTeam).size(); i++) {
            int shirtNumber = DWFManager.getTeam(isHomeTeam).get(i).getShirtNumber();

            for (int j = i + 1; j < DWFManager.getTeam(isHomeTeam).size(); j++) {
                if (shirtNumber == DWFManager.getTeam(isHomeTeam).get(j).getShirtNumber() && shirtNumber != -1) {
                    result.add(shirtNumber);
                    break;
                }
            }
        }

        List<Integer> resultAsList = new ArrayList<>(result);
        Collections.sort(resultAsList);

        return resultAsList;
    }

    private List<Integer> findShirtNumbersAbove(int numberThreshold) {
        // Returns each distinct shirt number strictly above numberThreshold, sorted ascending.
        // Example: threshold 99 with numbers 5, 120, 100, 120 gives [100, 120].
        Set<Integer> result = new HashSet<>();

        for (int i = 0; i < DWFManager.getTeam(isHomeTeam).size(); i++) {
            int shirtNumber = DWFManager.getTeam(isHomeTeam).get(i).getShirtNumber();

            if (shirtNumber > numberThreshold) {
                result.add(shirtNumber);
            }
        }

        List<Integer> resultAsList = new ArrayList<>(result);
        Collections.sort(resultAsList);

        return resultAsList;
    }

    private List<String> findDuplicateStaffIds() {
        // Collects each non-null person id that appears in more than one staff row. The list is
        // built from a HashSet, so its order is not defined. Callers only use its size.
        Set<String> result = new HashSet<>();

        for (int i = 0; i < DWFManager.getTeam(isHomeTeam).getStaff().size(); i++) {
            String staffId = DWFManager.getTeam(isHomeTeam).getStaff().get(i).getPersonId();

            for (int j = i + 1; j < DWFManager.getTeam(isHomeTeam).getStaff().size(); j++) {
                String otherStaffId = DWFManager.getTeam(isHomeTeam).getStaff().get(j).getPersonId();

                if (staffId != null && staffId.equals(otherStaffId)) {
                    result.add(staffId);
                    break;
                }
            }
        }

        return new ArrayList<>(result);
    }

    /**
     * Read-and-reset: onBackPressed uses it so the save prompt is shown once for a given set of
     * edits.
     */
    public boolean getWithClearHasChanged() {
        boolean storedValue = hasChanged;
        hasChanged = false;
        return storedValue;
    }

    public Team getTeam() {
        // Commits the number in the last focused shirt field before returning the team. hasChanged
        // is compared against the stored number first, then the Util.isKNZB limit of 15 decides
        // whether the value is stored. Example: a stored 3 with "8" typed sets hasChanged and
        // stores 8.
        if (shirtNumberEdit != null) {
            int newNumber = -1;
            try {
                newNumber = Integer.parseInt(shirtNumberEdit.getText().toString());
            } catch (Exception e) {
            }

            if (!hasChanged) {
                hasChanged = editedMember.getShirtNumber() != newNumber;
            }
            if (Util.isKNZB(DWFManager.getMatch()) && newNumber > 15) {
                Util.showText(getActivity(), R.string.knzb_no_cap_number_above_15, Style.ALERT);
            } else {
                editedMember.setShirtNumber(newNumber);
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            updateUI();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        return DWFManager.getTeam(isHomeTeam);
    }

    @Override
    public boolean onBackPressed(final Activity activity) {
        boolean allowClose = true;
        if (activity != null) {
            // getTeam runs before the flag is read, so a number typed but not confirmed still
            // counts as an unsaved change.
            final Team team = getTeam();
            if (getWithClearHasChanged()) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.save_changes_team_setup_title)
                        .setMessage(activity.getString(R.string.save_changes_team_setup_message, team.getTeamName()))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If this side is already locked, the edits go through
                                // approveTeam, so the approval is renewed. Otherwise a plain
                                // saveTeam is used.
                                if ((isHomeTeam && DWFManager.isHomeTeamLocked()) ||
                                    (!isHomeTeam && DWFManager.isAwayTeamLocked())) {
                                    approveTeam(activity, team);
                                } else {
                                    saveTeam(activity, team);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                revertChanges(activity);
                            }
                        })
                        .create()
                        .show();
                // Returning false keeps the fragment open while the dialog decides. The flag was
                // already cleared, so a later back press with no new edits closes at once.
                allowClose = false;
            }
        }

        return allowClose;
    }

    private void revertChanges(final Activity activity) {
        // Drops local edits by fetching the match form again and applying it through
        // DWFManager.update. The progress dialog is closed on every outcome, including condition
        // errors.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.reverting));
        progressDialog.show();

        DWFAsync.getMatchForm(activity, new Async.WebserviceListener() {

            @Override
            public void onResult(Navajo result) {
                if (!DWFManager.update(activity, result)) {
                    onError(R.string.unknown_dwf_issue, Style.ALERT);
                } else {
                    hasChanged = false;
                    dismissProgress();
                }
            }

            @Override
            public void onError(int errorMessageId, Style errorStyle) {
                Util.showText(activity, errorMessageId, errorStyle);
                dismissProgress();
            }

            @Override
            public void onConditionErrors(Message result) {
                Report.conditionErrors(activity, result);
                dismissProgress();
            }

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

    private void saveTeam(final Activity activity, final Team team) {
        // Uploads the team through updateTeamDWF. The third argument is true for non-officials,
        // matching the presence-list reload. On success hasChanged is cleared.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.saving));
        progressDialog.show();

        DWFAsync.updateTeamDWF(activity, team, !DWFManager.isOfficial(getUser()), new Async.WebserviceListener() {

            @Override
            public void onResult(Navajo result) {
                if (!DWFManager.update(activity, result)) {
                    onError(R.string.unknown_dwf_issue, Style.ALERT);
                } else {
                    hasChanged = false;
                    Util.showText(activity, R.string.published_success, Style.CONFIRM);
                    dismissProgress();
                }
            }

            @Override
            public void onError(int errorMessageId, Style errorStyle) {
                Util.showText(activity, errorMessageId, errorStyle);
                dismissProgress();
            }

            @Override
            public void onConditionErrors(final Message result) {
                dismissProgress();

                // Only the first condition message's "Id" is inspected. TEAM_ALREADY_APPROVED and
                // MULTIPLE_INSERT each show their own text and revert to the server's form. Any
                // other id goes to Report.conditionErrors.
                String errorId = result.getMessage(0).getProperty("Id").getValue();
                if ("TEAM_ALREADY_APPROVED".equals(errorId)) {
                    Util.showText(activity, R.string.already_approved, Style.ALERT);
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            revertChanges(activity);
                        }
                    });
                } else if ("MULTIPLE_INSERT".equals(errorId)) {
                    Util.showText(activity, R.string.multiple_insert, Style.ALERT);
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            revertChanges(activity);
                        }
                    });
                } else {
                    Report.conditionErrors(activity, result);
                }
            }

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

    private void updateLockState() {
        // Users who are lock-authorized can always edit. Anyone else is read-only once this side's
        // captain has approved or the team is locked. Example: a captain viewing the home team
        // after home captain approval gets readOnly true, and the info text appears on every
        // resume.
        readOnly = !DWFManager.isTeamLockAuthorized(getUser()) &&
                (isHomeTeam ?
                        DWFManager.isHomeCaptainApproved() || DWFManager.isHomeTeamLocked() :
                        DWFManager.isAwayCaptainApproved() || DWFManager.isAwayTeamLocked());
        if (readOnly) {
            Util.showText(getActivity(), R.string.captain_approved, Style.INFO);
        }
    }
}
