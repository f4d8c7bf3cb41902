/*
 * Shows the simple digital match form, with both teams and their logos, home and away scores and a
 * discipline status, and sends the result through DWFAsync.finalizeMatch. All match data is read
 * from DWFManager, which must already hold the match, both teams and the simple form when
 * initUIAfterActionBar runs. For a Person user, competition data is loaded to highlight the teams
 * the user belongs to. After a successful save the match is removed from the cached program,
 * cached competition data is dropped, the navigation menus are rebuilt and the app goes to the top
 * level. A back press pops past the DWF screen.
 */
package com.priverix.sportlinked.dwf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.Selection;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.dashboard.HomeFragment;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Program;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.util.BackPressAfterCloseHandler;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.NavajoSelectionAdapter;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class SimpleMatchFormFragment extends AnalyticsAppCompatFragment implements DWFStyleFragment, UnionAware, BackPressAfterCloseHandler {

    /**
     * Stays null until the load returns, and a null value highlights neither team.
     */
    private CompetitionDataForUser competitionData;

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
        return R.layout.fragment_simple_match_form;
    }

    @Override
    public void initUIAfterActionBar() {
        // A detached fragment has no activity, and then none of the views are set up.
        final Activity activity = getActivity();
        if (activity != null) {

            // Other user types skip the load, so no team name is highlighted for them.
            if (getUser() instanceof Person) {
                getUser().getOrLoadCompetitionData(activity, true, new Async.BaseCacheListener() {

                    @Override
                    public void done(Object result) {
                        onCompetitionDataLoaded((CompetitionDataForUser) result);
                    }

                    public void onCompetitionDataLoaded(CompetitionDataForUser loadedData) {
                        SimpleMatchFormFragment.this.competitionData = loadedData;
                        // runOnUiThread posts the view work when done arrives on another thread,
                        // and runs it at once when already on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each team name is highlighted only when the data exists and
                                // isOwnTeam accepts that team's id.
                                Util.highlight(SimpleMatchFormFragment.this.competitionData != null && SimpleMatchFormFragment.this.competitionData
                                        .isOwnTeam(DWFManager.getHomeTeam().getTeamId()),
                                        ((TextView) findViewById(R.id.home)),
                                        activity.getResources());
                                Util.highlight(SimpleMatchFormFragment.this.competitionData != null && SimpleMatchFormFragment.this.competitionData
                                        .isOwnTeam(DWFManager.getAwayTeam().getTeamId()),
                                        ((TextView) findViewById(R.id.away)),
                                        activity.getResources());
                            }
                        });
                    }

                });
            }

            DWFManager.getHomeTeam().fillImageView(getActivity(), (ImageView) findViewById(R.id.home_logo), false);
            DWFManager.getAwayTeam().fillImageView(getActivity(), (ImageView) findViewById(R.id.away_logo), false);
            ((TextView) findViewById(R.id.home)).setText(DWFManager.getHomeTeam().getTeamName());
            ((TextView) findViewById(R.id.away)).setText(DWFManager.getAwayTeam().getTeamName());

            // One listener instance is shared by both score fields.
            View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // An empty score field becomes 0 when it loses focus.
                    if (!hasFocus && ((EditText) v).getText().length() == 0) {
                        ((EditText) v).setText(String.valueOf(0));
                    }

                }
            };
            findViewById(R.id.home_score_edit).setOnFocusChangeListener(onFocusChangeListener);
            findViewById(R.id.away_score_edit).setOnFocusChangeListener(onFocusChangeListener);

            Spinner statusReasonSpinner = (Spinner) findViewById(R.id.status_reason);
            // The adapter reads its options from the DisciplineStatus property of the simple match
            // form each time it calls getProperty.
            NavajoSelectionAdapter adapter = new NavajoSelectionAdapter(activity) {

                @Override
                public Property getProperty() {
                    return DWFManager.getSimpleMatchForm().getProperty("DisciplineStatus");
                }
            };
            statusReasonSpinner.setAdapter(adapter);

            ((Spinner) findViewById(R.id.status_reason)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position is used as an index into getAllSelections, so the
                    // adapter's order and that list must match. The old selection is cleared first
                    // so that only one stays selected. Spinner also reports its initial item, so
                    // this also runs once when the view is first laid out.
                    DWFManager.getSimpleMatchForm().getProperty("DisciplineStatus").getSelected().setSelected(false);

                    List selections = DWFManager.getSimpleMatchForm().getProperty("DisciplineStatus").getAllSelections();
                    Selection selection = (Selection) selections.get(position);
                    selection.setSelected(true);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            findViewById(R.id.final_approve).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A field still empty on approve (it never lost focus) counts as 0, as its hint shows.
                    final int homeScore = Util.isEmpty(((EditText) findViewById(R.id.home_score_edit)).getText().toString()) ? 0 : Integer.parseInt(((EditText) findViewById(R.id.home_score_edit)).getText().toString());
                    final int awayScore = Util.isEmpty(((EditText) findViewById(R.id.away_score_edit)).getText().toString()) ? 0 : Integer.parseInt(((EditText) findViewById(R.id.away_score_edit)).getText().toString());
                    // A 0-0 result needs confirmation. Cancel only closes the dialog and sends
                    // nothing, while OK finalizes with both scores at 0.
                    if (homeScore == 0 && awayScore == 0) {
                        String confirmationMessage = getString(R.string.zero_zero_score_message);
                        confirmationMessage += getString(R.string.continue_areyousure_message);

                        AlertDialog.Builder zeroZeroValidation = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.zero_zero_areyousure_title)
                                .setMessage(confirmationMessage)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finalizeMatch(activity, homeScore, awayScore);
                                    }

                                });
                        AlertDialog validationDialog = zeroZeroValidation.create();
                        validationDialog.show();
                    } else {
                        // No 0-0 match, so don't ask,
                        finalizeMatch(activity, homeScore, awayScore);
                    }
                }
            });
        }
    }

    /**
     * Shows a saving dialog that cannot be cancelled and sends both scores; each of the three
     * callbacks dismisses it before reporting the outcome or moving on.
     */
    private void finalizeMatch(final Activity activity, final int homeScore, final int awayScore) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.saving));
        dialog.setCancelable(false);
        dialog.show();
        DWFAsync.finalizeMatch(activity, homeScore, awayScore, new Async.WebserviceListener() {
            @Override
            public void onError(int messageId, Style style) {
                dialog.dismiss();
                Util.showText(activity, messageId, style);
            }

            @Override
            public void onConditionErrors(Message message) {
                dialog.dismiss();
                Report.conditionErrors(activity, message);
            }

            @Override
            public void onResult(Navajo result) {
                dialog.dismiss();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HomeFragment.forceSyncHomeContent = true;
                        // Edits the in-memory Program cache of the current user; a null value
                        // means nothing is cached, and it is left alone.
                        Cache.modifyMemoryCache(Cache.CacheType.Program, activity, new Async.ModifyListener() {
                            @Override
                            public void modify(Object dataToModify) {
                                // Remove this match from the cached program, when one is in memory
                                if (dataToModify != null) {
                                    removeMatchItems((Program) dataToModify);
                                }
                            }

                            public void removeMatchItems(Program newItems) {
                                // Items are collected first and removed with removeAll afterwards,
                                // because removing inside the for-each loop would break its
                                // iteration. Every ProgramItemMatch with this match id is removed.
                                List<ProgramItem> toRemove = new ArrayList<>();
                                for (ProgramItem item : newItems) {
                                    if (item instanceof ProgramItemMatch && ((ProgramItemMatch) item).getMatchId() == DWFManager.getMatch().getMatchId()) {
                                        toRemove.add(item);
                                    }
                                }
                                newItems.removeAll(toRemove);
                            }
                        }, getUser());
                        // The following casts need the host to be a NavigationActivity, otherwise
                        // a ClassCastException is thrown.
                        Cache.delete(Cache.CacheType.CompetitionDataForUser, activity, getUser());
                        ((NavigationActivity) activity).updateMenuWithProgram();
                        ((NavigationActivity) activity).updateMenuWithCompetitionData();
                        ((NavigationActivity) activity).toTopLevelWithIntent();
                    }
                });
            }
        });
    }

    /**
     * Pops the entry named after DWFFragment's simple name and everything above it. When no entry
     * has that name, popBackStackImmediate pops nothing and returns false.
     */
    @Override
    public void onBackPressedTo(Fragment fragment, Activity activity) {
        // Pop the back stack up to and including the DWF screen
        try {
            ((FragmentActivity)activity)
                    .getSupportFragmentManager()
                    .popBackStackImmediate(DWFFragment.class.getSimpleName(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch(Exception e) {
            // Failures such as popping after the state was saved are caught, and the stack trace
            // is printed only when the build setting is not production.
            if (Config.DTAP!= Config.Dtap.PRODUCTION) {
                e.printStackTrace();
            }
        }
    }

}
