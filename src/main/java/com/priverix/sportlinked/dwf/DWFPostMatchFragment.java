/*
 * Drives the post-match status form, where the user sets the match outcome, times and remarks,
 * then finalizes, saves or reverts the form. All form state is read from and written to the static
 * DWFManager; the views are only filled from it and write back through listeners, and which views
 * show depends on the match type checks in Util. The final approve button checks the input, asks
 * for confirmation and calls finalizeMatch, which posts to the server, marks the match finalized,
 * drops it from the cached program and returns the host to the top level. Back navigation before
 * finalizing offers saveMatch, which posts the match events, or updateScores, which reloads the
 * form from the server. Both end by calling forceOnBackPressed on the host. Two nested dialog
 * fragments edit the start and end times and refresh the parent through updateUI.
 */
package com.priverix.sportlinked.dwf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.Selection;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.Period;
import com.priverix.sportlinked.dashboard.HomeFragment;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.dwf.live.DWFLiveActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Program;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.util.BackPressBeforeCloseHandler;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps no form state in fields of its own: every listener below goes straight to DWFManager, so
 * anything the parent summary fragment or the time dialogs change there shows up on the next
 * updateUI call.
 */
public class DWFPostMatchFragment extends DWFSummaryFragment implements BackPressBeforeCloseHandler {

    @Override
    public int getTitle() {
        return R.string.match_status_title;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_events_status;
    }


    /**
     * Update all status fields
     */
    @Override
    public void updateUI() {
        // The parent summary fields are refreshed first; the branches below only fill the time
        // views that belong to the current match type.
        super.updateUI();

        if (Util.isKNZB(DWFManager.getMatch())) {
            TextView startTimePlannedTextView = (TextView) findViewById(R.id.start_time_planned);
            TextView startTimeTextView = (TextView) findViewById(R.id.start_time);
            TextView endTimeTextView = (TextView) findViewById(R.id.end_time);

            startTimePlannedTextView.setText(DWFManager.getPlannedStartTime());
            startTimeTextView.setText(DWFManager.getActualStartTime());
            endTimeTextView.setText(DWFManager.getActualEndTime());
        } else if (Util.isKNBSB(DWFManager.getMatch())) {
            TextView actualDurationHoursTextView = (TextView) findViewById(R.id.actual_duration_hours);
            TextView actualDurationMinutesTextView = (TextView) findViewById(R.id.actual_duration_minutes);

            // Expects the duration as hours and minutes separated by a colon and shows only the
            // second character of the hours part, so "01:30" gives hours "1" and minutes "30".
            actualDurationHoursTextView.setText(DWFManager.getActualDuration().split(":")[0].substring(1, 2));
            actualDurationMinutesTextView.setText(DWFManager.getActualDuration().split(":")[1]);
        }
    }

    @Override
    public void initUIAfterActionBar() {
        super.initUIAfterActionBar();

        // Captured once as a final local so the listeners and dialogs created below can use it
        // after this method returns.
        final Activity activity = getActivity();
        if (activity != null) {
            // For this match type the end time is first set to the current wall-clock hour and
            // minute, with the third argument false (the end time dialog passes true). Then the
            // start time is filled automatically, and updateUI shows the results before the
            // type-only views are made visible.
            if (Util.isKNZB(DWFManager.getMatch())) {
                Calendar calendar = Calendar.getInstance();
                DWFManager.setActualEndTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                DWFManager.autoSetActualStartTime();
                updateUI();

                findViewById(R.id.protest).setVisibility(View.VISIBLE);
                findViewById(R.id.official_treatment).setVisibility(View.VISIBLE);
                findViewById(R.id.start_time_planned_container).setVisibility(View.VISIBLE);
                findViewById(R.id.start_time_container).setVisibility(View.VISIBLE);
                findViewById(R.id.end_time_container).setVisibility(View.VISIBLE);
                findViewById(R.id.time_header).setVisibility(View.VISIBLE);
                findViewById(R.id.status_header).setVisibility(View.VISIBLE);
                findViewById(R.id.details_header).setVisibility(View.VISIBLE);
                findViewById(R.id.discipline_time_seconds).setVisibility(View.VISIBLE);
                findViewById(R.id.discipline_separator).setVisibility(View.VISIBLE);
            } else if (Util.isKNBSB(DWFManager.getMatch()) && DWFManager.isMatchStarted()) {
                findViewById(R.id.time_header).setVisibility(View.VISIBLE);
                findViewById(R.id.actual_duration_container).setVisibility(View.VISIBLE);
                findViewById(R.id.end_match_after_container).setVisibility(View.VISIBLE);
                updateUI();
            }

            final CheckBox protestCheckBox = (CheckBox) findViewById(R.id.protest);
            // The stored value is applied before the listener is attached, so filling the box does
            // not write the same value back to DWFManager.
            protestCheckBox.setChecked(DWFManager.getProtest());
            protestCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DWFManager.setProtest(isChecked);
                }
            });

            final CheckBox officialTreatmentCheckBox = (CheckBox) findViewById(R.id.official_treatment);
            officialTreatmentCheckBox.setChecked(DWFManager.getOfficialTreatment());
            officialTreatmentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DWFManager.setOfficialTreatment(isChecked);
                }
            });

            findViewById(R.id.edit_start_time).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The child fragment manager is used so that getParentFragment in the dialog
                    // returns this fragment, which the dialog casts to refresh the form after a
                    // time is picked.
                    new EditStartTimeDialogFragment().show(getChildFragmentManager(), "timePicker");
                }
            });
            findViewById(R.id.edit_end_time).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new EditEndTimeDialogFragment().show(getChildFragmentManager(), "timePicker");
                }
            });

            final EditText remarksEditText = (EditText) findViewById(R.id.remarks);

            final Spinner statusReasonSpinner = (Spinner) findViewById(R.id.status_reason);
            final Spinner endMatchAfterSpinner = (Spinner) findViewById(R.id.end_match_after);
            final Spinner disciplinePeriodSpinner = (Spinner) findViewById(R.id.discipline_period);
            final EditText disciplineTimeEditText = (EditText) findViewById(R.id.discipline_time);
            final EditText disciplineTimeSecondsEditText = (EditText) findViewById(R.id.discipline_time_seconds);
            final CheckBox temporarySuspendedCheckBox = (CheckBox) findViewById(R.id.temporary_suspended);
            final EditText temporarySuspendedReasonEditText = (EditText) findViewById(R.id.temporary_suspended_reason);
            final View disciplineTimeContainer = findViewById(R.id.discipline_time_container);

            /* only used in KNVB matches */
            temporarySuspendedCheckBox.setVisibility(Util.isKNVB(DWFManager.getMatch()) ? View.VISIBLE : View.GONE);
            // Shown as checked only when the match has started; a stored suspension flag is
            // ignored for a match that never began.
            temporarySuspendedCheckBox.setChecked(DWFManager.isMatchStarted() && DWFManager.isTemporarySuspended());

            // These calls fill the three spinners with their choices and current selections; the
            // selection listeners that write back to DWFManager are attached further down.
            DWFManager.updateDisciplinePeriodSpinner(disciplinePeriodSpinner, activity);
            DWFManager.updateMatchStatusSpinner(statusReasonSpinner, activity);
            DWFManager.updateEndMatchAfterSpinner(endMatchAfterSpinner, activity);

            if (Util.isKNZB(DWFManager.getMatch())) {
                // For this match type the stored discipline value is a total number of seconds,
                // split into a one-digit minute field and a two-digit seconds field. For example,
                // 125 becomes minutes "2" and seconds "05", and an empty stored value shows "0"
                // and "00".
                disciplineTimeEditText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(1)
                });

                if (!Util.isEmpty(DWFManager.getDisciplineMinute())) {
                    int minuteInt = Integer.parseInt(DWFManager.getDisciplineMinute());
                    disciplineTimeEditText.setText(String.valueOf(minuteInt / 60));
                    int seconds = minuteInt % 60;
                    disciplineTimeSecondsEditText.setText((seconds < 10 ? "0" : "") + seconds);
                } else {
                    disciplineTimeEditText.setText("0");
                    disciplineTimeSecondsEditText.setText("00");
                }
            } else {
                // For other match types the stored value is a plain minute and is shown as it is.
                disciplineTimeEditText.setText(DWFManager.getDisciplineMinute());
            }
            if (!Util.isEmpty(DWFManager.getRemarks())) {
                remarksEditText.setText(DWFManager.getRemarks());
            }

            if (!Util.isEmpty(DWFManager.getRemarks())) {
                remarksEditText.setText(DWFManager.getRemarks());
            }

            // The selected Selection is stored first, then its value decides the match status and
            // whether the discipline time fields can be seen.
            statusReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                    DWFManager.setStatusReason((Selection) statusReasonSpinner.getSelectedItem());

                    /* FINAL finalizes the match, ADO cancels it, any other reason suspends it. */
                    if (((Selection) statusReasonSpinner.getSelectedItem()).getValue().equals("FINAL")) {
                        DWFManager.setMatchStatus("FINAL");
                        disciplineTimeContainer.setVisibility(View.GONE);
                    } else {
                        if (((Selection) statusReasonSpinner.getSelectedItem()).getValue().equals("ADO")) {
                            DWFManager.setMatchStatus("CANCELED");
                            disciplineTimeContainer.setVisibility(View.GONE);
                        } else {
                            DWFManager.setMatchStatus("SUSPENDED");
                            disciplineTimeContainer.setVisibility(DWFManager.isMatchStarted() ? View.VISIBLE : View.GONE);
                        }
                        // Reached for both the cancel and the suspend cases, so only a FINAL
                        // choice leaves the discipline status untouched.
                        DWFManager.setDisciplineStatus((Selection) statusReasonSpinner.getSelectedItem());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // DO NOTHING
                }
            });

            // Overrides the earlier visibility: the box now also needs a started match, in line
            // with the checked state set above.
            temporarySuspendedCheckBox.setVisibility(Util.isKNVB(DWFManager.getMatch()) && DWFManager.isMatchStarted() ? View.VISIBLE : View.GONE);
            temporarySuspendedReasonEditText.setVisibility(temporarySuspendedCheckBox.isChecked() ? View.VISIBLE : View.GONE);
            // Filled before the text watcher below is attached, so this does not fire
            // setTemporarySuspendedReason.
            temporarySuspendedReasonEditText.setText(DWFManager.getTemporarySuspendedReason());
            temporarySuspendedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DWFManager.setTemporarySuspended(isChecked);

                    if (!isChecked) {
                        // Unchecking wipes the stored reason, so a reason is never kept for a
                        // match that is no longer marked suspended.
                        DWFManager.setTemporarySuspendedReason("");
                    }

                    temporarySuspendedReasonEditText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });

            disciplinePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                    DWFManager.setDisciplinePeriod((Period) disciplinePeriodSpinner.getSelectedItem());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // DO NOTHING
                }
            });

            endMatchAfterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                    DWFManager.setEndMatchAfter((Period) endMatchAfterSpinner.getSelectedItem());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // DO NOTHING
                }
            });

            disciplineTimeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // NOT IMPLEMENTED
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // NOT IMPLEMENTED
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (Util.isKNZB(DWFManager.getMatch())) {
                            // Combines the minute digit with the seconds field into total seconds,
                            // for example "3" and "20" give 200. With the one-character filter,
                            // any entered digit moves focus to the seconds field.
                            DWFManager.setDisciplineMinute(Integer.parseInt(s.toString()) * 60 + Integer.parseInt(disciplineTimeSecondsEditText.getText().toString()));
                            if (s.length() == 1) {
                                disciplineTimeSecondsEditText.requestFocus();
                            }
                        } else {
                            DWFManager.setDisciplineMinute(Integer.parseInt(s.toString()));
                        }
                    } catch (NumberFormatException e) {
                        if (Config.DTAP != Config.Dtap.PRODUCTION) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            disciplineTimeSecondsEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // NOT IMPLEMENTED
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // NOT IMPLEMENTED
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (Util.isKNZB(DWFManager.getMatch())) {
                            int minutes = Integer.parseInt(disciplineTimeEditText.getText().toString());
                            int seconds = Integer.parseInt(s.toString());
                            // Seconds of 60 or more are rejected with a message and both fields
                            // are restored from the stored total. For example, a stored 200 resets
                            // them to "3" and "20". Each setText fires its watcher again: the
                            // minute watcher first stores a total using the rejected seconds, then
                            // setting the seconds field stores the correct total again, so the
                            // seconds field must be reset last.
                            if (seconds >= 60) {
                                Util.showText(getActivity(), R.string.invalid_seconds, Style.ALERT);
                                int minutesAndSeconds = Integer.parseInt(DWFManager.getDisciplineMinute());
                                disciplineTimeEditText.setText(String.valueOf(minutesAndSeconds / 60));
                                disciplineTimeSecondsEditText.setText(String.valueOf(minutesAndSeconds % 60));
                            } else {
                                DWFManager.setDisciplineMinute(minutes * 60 + seconds);
                            }
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            });

            disciplineTimeSecondsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Pads a single digit when the field loses focus, so "5" becomes "05". This
                    // fires the watcher above again with the same parsed value of 5.
                    if (!hasFocus && disciplineTimeSecondsEditText.getText().length() == 1) {
                        disciplineTimeSecondsEditText.setText("0" + disciplineTimeSecondsEditText.getText());
                    }
                }
            });

            temporarySuspendedReasonEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // NOT IMPLEMENTED
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // NOT IMPLEMENTED
                }

                @Override
                public void afterTextChanged(Editable s) {
                    DWFManager.setTemporarySuspendedReason(s.toString());
                }
            });

            remarksEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // NOT IMPLEMENTED
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // NOT IMPLEMENTED
                }

                @Override
                public void afterTextChanged(Editable s) {
                    DWFManager.setRemarks(s.toString());
                }
            });

            // Sets the approve button label: a started match of this one type gets its own label,
            // a match that has not started gets the not-started label, and otherwise the layout's
            // own text stays.
            if (DWFManager.isMatchStarted()) {
                if (Util.isKNZB(DWFManager.getMatch())) {
                    ((TextView) findViewById(R.id.final_approve)).setText(R.string.final_approve_knzb_allcaps);
                }
            } else {
                ((TextView) findViewById(R.id.final_approve)).setText(R.string.final_approve_not_started);
            }

            findViewById(R.id.final_approve).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For this match type, once started, a duration is required before approving.
                    // Empty fields count as 0, and a total of zero or more than 59 minutes is
                    // refused. For example, 1 hour 75 minutes stops here and nothing is stored.
                    // Hours have no upper limit here.
                    if (Util.isKNBSB(DWFManager.getMatch()) && DWFManager.isMatchStarted()) {
                        final String minutes_string = ((TextView) findViewById(R.id.actual_duration_minutes)).getText().toString();
                        final String hours_string = ((TextView) findViewById(R.id.actual_duration_hours)).getText().toString();

                        int minutes = Util.isEmpty(minutes_string) ? 0 : Integer.parseInt(minutes_string);
                        int hours = Util.isEmpty(hours_string) ? 0 : Integer.parseInt(hours_string);
                        if ((minutes == 0 && hours == 0) || minutes > 59) {
                            Util.showText(activity, R.string.actual_duration_required, Style.ALERT);
                            return;
                        } else {
                            DWFManager.setActualDuration(hours, minutes);
                        }

                        // The end-match-after choice is also required; both checks return before
                        // any confirmation dialog is shown.
                        if (endMatchAfterSpinner.getSelectedItem() == null) {
                            Util.showText(activity, R.string.end_match_after_required, Style.ALERT);
                            return;
                        }
                    }

                    // The confirmation names the first two entries of DWFManager.getOfficials(),
                    // so that list must hold at least two. An empty second name switches to the
                    // one-official message, and an empty first name is replaced by the empty_name
                    // text.
                    if (Util.isKNZB(DWFManager.getMatch())) {
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(Util.isEmpty(DWFManager.getOfficials().get(1).getFullName(true)) ? R.string.finalize_warning_message_knzb_one : R.string.finalize_warning_message_knzb, Util.isEmpty(DWFManager.getOfficials().get(0).getFullName(true)) ? getString(R.string.empty_name) : DWFManager.getOfficials().get(0).getFullName(true), DWFManager.getOfficials().get(1).getFullName(true)))
                                .setTitle(R.string.finalize_warning_title)
                                .setPositiveButton(R.string.final_approve_allcaps, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finalizeMatch(activity);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create().show();
                    } else {
                        // For other match types the message depends on whether the match started.
                        // The dialog title and confirm button reuse the approve button's current
                        // label, so they match what the user just tapped.
                        new AlertDialog.Builder(activity)
                                .setMessage(DWFManager.isMatchStarted() ? R.string.finalize_warning_message : R.string.finalize_warning_message_cancel)
                                .setTitle(((Button) findViewById(R.id.final_approve)).getText())
                                .setPositiveButton(((Button) findViewById(R.id.final_approve)).getText(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finalizeMatch(activity);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create().show();
                    }
                }
            });
        }
    }

    /**
     * Sends the finalize request behind a non-cancelable progress dialog, so the form can't be
     * changed while the request runs. Errors dismiss the dialog and always show in alert style,
     * whatever style the listener passes. Condition errors go to Report.
     */
    private void finalizeMatch(final Activity activity) {
        if (activity != null) {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.saving));
            progressDialog.setCancelable(false);
            progressDialog.show();
            DWFAsync.finalizeMatch(activity, User.getUser(activity), new Async.WebserviceListener() {
                @Override
                public void onError(int stringID, Style style) {
                    progressDialog.dismiss();
                    Util.showText(activity, stringID, Style.ALERT);
                }

                @Override
                public void onConditionErrors(Message message) {
                    progressDialog.dismiss();
                    Report.conditionErrors(activity, message);
                }

                @Override
                public void onResult(Navajo result) {
                    // The finalized flag is set before any UI work, so onBackPressed lets the user
                    // leave without the save prompt from here on.
                    DWFManager.setFinalized(true);
                    progressDialog.dismiss();
                    // The rest touches views and the host activity, so it runs on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // These flags make the home screen fetch its content and news again
                            // instead of using what it already has.
                            HomeFragment.forceSyncHomeContent = true;
                            HomeFragment.forceSyncNews = true;

                            User user = User.getUser(activity);

                            // The finalized match is dropped from the cached program, if loaded. Matching
                            // items are collected first and removed in one call after the loop, so
                            // the program is not modified while it is being iterated.
                            Cache.modifyMemoryCache(Cache.CacheType.Program, activity, new Async.ModifyListener() {
                                @Override
                                public void modify(Object obj) {
                                    if (obj != null) {
                                        removeMatchFromProgram((Program) obj);
                                    }
                                }

                                // An item is removed when it is a match entry whose match id
                                // equals the current match's id; entries of other item types are
                                // always kept.
                                public void removeMatchFromProgram(Program program) {
                                    List<ProgramItem> items_to_remove = new ArrayList<ProgramItem>();

                                    for (ProgramItem programItem : program) {
                                        if (programItem instanceof ProgramItemMatch
                                                && ((ProgramItemMatch) programItem).getMatchId() == DWFManager.getMatch().getMatchId()) {
                                            items_to_remove.add(programItem);
                                        }
                                    }
                                    program.removeAll(items_to_remove);
                                }
                            }, user);

                            // The cached competition data for this user is dropped entirely, not
                            // edited, so the next menu update has to load it again.
                            Cache.delete(Cache.CacheType.CompetitionDataForUser, activity, user);

                            // Hiding the keyboard is best effort; any failure here is ignored so
                            // the navigation below still runs.
                            try {
                                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(getRoot().getWindowToken(), 0);
                            } catch (Throwable ignored) {
                            }

                            ((NavigationActivity) activity).updateMenuWithProgram();
                            ((NavigationActivity) activity).updateMenuWithCompetitionData();
                            ((NavigationActivity) activity).toTopLevelWithIntent();
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onBackPressed(final Activity activity) {
        if (DWFManager.isFinalized()) {
            return true;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.save_changes_match_status_title)
                .setMessage(activity.getString(R.string.save_changes_match_status_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        saveMatch();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int i) {
                        updateScores();
                    }
                })
                .create().show();

        return false;
    }

    /**
     * Reverts local edits by fetching the match form again and loading it into DWFManager. A false
     * result from DWFManager.update is handled as an error, with the unknown-issue message.
     */
    private void updateScores() {
        final Activity activity = getActivity();
        if (activity != null) {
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
                        try {
                            ((NavigationActivity) activity).forceOnBackPressed();
                        } catch (IllegalStateException ignored) {
                        }

                        dismissProgress();
                    }
                }

                @Override
                public void onError(int stringID, Style style) {
                    Util.showText(activity, stringID, style);
                    dismissProgress();
                }

                @Override
                public void onConditionErrors(Message message) {
                    Report.conditionErrors(activity, message);
                    dismissProgress();
                }

                // Every outcome ends here; the dismissal is posted to the UI thread so it works
                // from whichever thread the listener is called on.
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
     * Unlike the approve path, this does not block on bad input: a zero or over-59-minute duration
     * is simply not stored, and the save goes ahead with the previous value.
     */
    private void saveMatch() {
        final Activity activity = getActivity();
        if (activity != null) {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setCancelable(false);
            progressDialog.show();
            if (Util.isKNBSB(DWFManager.getMatch()) && DWFManager.isMatchStarted()) {
                final String minutes_string = ((TextView) findViewById(R.id.actual_duration_minutes)).getText().toString();
                final String hours_string = ((TextView) findViewById(R.id.actual_duration_hours)).getText().toString();

                int minutes = Util.isEmpty(minutes_string) ? 0 : Integer.parseInt(minutes_string);
                int hours = Util.isEmpty(hours_string) ? 0 : Integer.parseInt(hours_string);
                if (!((minutes == 0 && hours == 0) || minutes > 59)) {
                    DWFManager.setActualDuration(hours, minutes);
                }
            }
            // Goals and the authorized flag are set in DWFManager before the request, so the
            // update that is sent includes them.
            DWFManager.updateGoals();

            DWFManager.setMatchEventAuthorized(true);
            DWFAsync.updateMatchEvents(activity, null, new Async.WebserviceListener() {
                @Override
                public void onError(int stringID, Style style) {
                    progressDialog.dismiss();
                    Util.showText(activity, stringID, Style.ALERT);
                }

                @Override
                public void onConditionErrors(Message message) {
                    progressDialog.dismiss();
                    Report.conditionErrors(activity, message);
                }

                @Override
                public void onResult(Navajo result) {
                    // A false update result goes through onError, which dismisses the progress
                    // dialog and shows the message; the success path dismisses the dialog itself.
                    if (!DWFManager.update(activity, result)) {
                        onError(R.string.unknown_dwf_issue, Style.ALERT);
                    } else {
                        progressDialog.dismiss();

                        // For a started match of either of these two types, the live activity is
                        // brought to the front with this fragment's arguments, and its transition
                        // animation is turned off.
                        if ((Util.isKNZB(DWFManager.getMatch()) || Util.isNBB(DWFManager.getMatch())) && DWFManager.isMatchStarted()) {
                            Intent intent = new Intent(activity, DWFLiveActivity.class);
                            intent.putExtra("arguments", getArguments());
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            ((AppCompatActivity) activity).startActivityFromFragment(DWFPostMatchFragment.this, intent, 0);
                            activity.overridePendingTransition(0, 0);
                        }

                        try {
                            ((NavigationActivity) activity).forceOnBackPressed();
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            });
        }
    }

    public static class EditStartTimeDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                // Throws and catches an exception only to read the current call stack. It reports
                // true when any frame's method name contains onStop.
                private boolean isCalledFromOnStop() {
                    boolean isCalledFromOnStop = false;
                    try {
                        throw new Exception();
                    } catch(Exception e) {
                        StackTraceElement[] elements = e.getStackTrace();
                        for(StackTraceElement element : elements) {
                            if(element.getMethodName().contains("onStop")) {
                                isCalledFromOnStop = true;
                                break;
                            }
                        }
                    }
                    return isCalledFromOnStop;
                }

                @SuppressLint("InflateParams")
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // A callback that arrives while the dialog is being stopped, rather than from
                    // the user's confirmation, is ignored, so it neither changes the start time
                    // nor opens the remarks dialog.
                    if(isCalledFromOnStop()) return;

                    DWFManager.setActualStartTime(hourOfDay, minute);
                    ((DWFPostMatchFragment) getParentFragment()).updateUI();

                    // After a start time is picked, a second dialog asks for delay remarks. Only
                    // OK stores the text, and dismissing the dialog leaves the stored remarks
                    // unchanged.
                    final View commentsView = getActivity().getLayoutInflater().inflate(R.layout.dialog_comments, null);

                    new AlertDialog.Builder(getActivity())
                            .setView(commentsView)
                            .setTitle(R.string.delay_remarks_title)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    DWFManager.setDelayRemarks(((EditText) commentsView.findViewById(R.id.text)).getText().toString());
                                }
                            })
                            .create().show();
                }
            }, Integer.parseInt(DWFManager.getActualStartTime().split(":")[0]), Integer.parseInt(DWFManager.getActualStartTime().split(":")[1]), DateFormat.is24HourFormat(getActivity()));
        }
    }

    public static class EditEndTimeDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Here the third argument is true, unlike the automatic end time set when the
                    // form opens. The parent refresh relies on this dialog having been shown
                    // through the parent's child fragment manager.
                    DWFManager.setActualEndTime(hourOfDay, minute, true);

                    ((DWFPostMatchFragment) getParentFragment()).updateUI();
                }
            }, Integer.parseInt(DWFManager.getActualEndTime().split(":")[0]), Integer.parseInt(DWFManager.getActualEndTime().split(":")[1]), DateFormat.is24HourFormat(getActivity()));
        }
    }
}
