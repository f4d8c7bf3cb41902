/*
 * Lets an official create a blackout period, or edit or delete an existing one, and shows the
 * minimum notice in days for adding and deleting. The mode follows the arguments: when
 * setArguments yields no blackout day the screen inserts; otherwise it edits a copy and keeps the
 * original for the update and delete requests. The date, time and remark dialogs change only the
 * working copy and then call updateTexts to redraw every field. Save and delete send their request
 * through OfficialPortalAsync under a progress dialog that cannot be cancelled. On success they
 * drop the cached Program data.
 */
package com.priverix.sportlinked.officialportal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dwf.DWFStyleFragment;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.OfficialBlackOutDay;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.UnionOfficial;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;

/**
 * Officials>Blackout days>Edit
 */
public class OfficialBlackOutEditFragment extends AnalyticsAppCompatFragment implements DWFStyleFragment {

  /**
   * Working copy that the dialogs change. It is created in initUIAfterActionBar and kept across
   * later calls.
   */
  private OfficialBlackOutDay blackOutDay; // reference that can be mutated
  /**
   * Null means insert mode. Otherwise it holds the day as passed in, left unchanged, and is what
   * updateBlackOutDay receives next to the edited copy and what deleteBlackOutDay receives.
   */
  private OfficialBlackOutDay initialBlackOutDay; // reference that we use to do selections in
  /**
   * These fields are static, so once fetched the values are shared by every instance of this
   * fragment for the life of the process and are not queried again.
   */
  private static String minimumDaysAdd = null;
  private static String minimumDaysDelete = null;

  public OfficialBlackOutEditFragment() {
    // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
    // fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public int getTitle() {
    return R.string.official_blackout;
  }

  @Override
  public int getRootLayout() {
    return R.layout.fragment_official_blackoutdays_edit;
  }

  @Override
  public void setArguments(Bundle bundle) {
    super.setArguments(bundle);
    // Reading the day here sets initialBlackOutDay before initUIAfterActionBar chooses between
    // insert and edit.
    initialBlackOutDay = OfficialBlackOutDay.fromBundle(bundle);
  }

  /**
   * Both picker helpers turn the stored date-time string into milliseconds and read its fields in
   * the device's default time zone. Calendar.MONTH is zero-based, like the month DatePicker takes,
   * so it passes through unchanged, e.g. March becomes 2.
   */
  private void setPickerDate(DatePicker datePicker, String atDateTime) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(DateUtil.toUnixTimestamp(atDateTime));
    datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
  }

  private void setPickerTime(TimePicker timePicker, String atDateTime) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(DateUtil.toUnixTimestamp(atDateTime));
    // noinspection deprecation
    timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
    // noinspection deprecation
    timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
  }

  /**
   * Fills the disclaimer in two passes. While either value is missing, it queries both and calls
   * itself again on the UI thread. That second pass finds the values set and writes the text. The
   * error callbacks do nothing, so the disclaimer stays empty and the next call queries again.
   */
  private void showMinimumDaysDisclaimer(final Activity activity){
    // if the values or not configured then query it
    if(minimumDaysAdd == null || minimumDaysDelete == null) {
      OfficialPortalAsync.queryConfiguredPreventionValues(activity, UnionOfficial.from((Person) getUser()), new Async.WebserviceListener() {
        @Override
        public void onResult(Navajo result) {
          minimumDaysAdd = result.getMessage("Prevention").getProperty("MinimumDaysAdd").getValue();
          minimumDaysDelete = result.getMessage("Prevention").getProperty("MinimumDaysDelete").getValue();
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // re-run this function now that the values are fetched
              showMinimumDaysDisclaimer(activity);
            }
          });
        }

        @Override
        public void onError(int rId, Style style) {
        }

        @Override
        public void onConditionErrors(Message message) {
        }
      });
    } else{
      // the values are found. update the ui
      TextView blackoutDisclaimer = (TextView) findViewById(R.id.minimum_days_disclaimer);
      // The string resource receives the add value first and the delete value second.
      blackoutDisclaimer.setText(activity.getString(R.string.minimum_days_disclaimer, minimumDaysAdd, minimumDaysDelete));
    }
  }
  @Override public void initUIAfterActionBar() {

    final Activity activity = getActivity();

    // Only the first call creates the working copy, so a repeat call keeps the edits made so far.
    if (blackOutDay == null) {
      if (initialBlackOutDay == null) {
        // insert
        blackOutDay = new OfficialBlackOutDay(getDefaultUnionId());
      } else {
        // update
        blackOutDay = new OfficialBlackOutDay(initialBlackOutDay);
      }
    }

    this.showMinimumDaysDisclaimer(activity);

    findViewById(R.id.date_from).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_date, null, false);
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datepicker);
        // The picker opens on the current start date. Only OK writes back, through the
        // three-argument form that takes year, month and day, and then the fields are redrawn.
        setPickerDate(datePicker, blackOutDay.getStartDateTime());
        new AlertDialog.Builder(activity)//
            .setView(dialogView)//
            .setNegativeButton(android.R.string.cancel, null)//
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                blackOutDay.updateStartDateTime(//
                    datePicker.getYear(), //
                    datePicker.getMonth(), //
                    datePicker.getDayOfMonth()//
                );
                updateTexts();
              }
            })//
            .create().show();
      }
    });

    findViewById(R.id.time_from).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_time, null, false);
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timepicker);
        // The picker opens on the current start time. is24HourFormat makes it follow the device's
        // 12- or 24-hour setting, and OK passes only hour and minute to the two-argument form.
        setPickerTime(timePicker, blackOutDay.getStartDateTime());
        timePicker.setIs24HourView(//
            DateFormat.is24HourFormat(activity));
        new AlertDialog.Builder(activity)//
            .setView(dialogView)//
            .setNegativeButton(android.R.string.cancel, null)//
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                // noinspection deprecation
                blackOutDay.updateStartDateTime(//
                    timePicker.getCurrentHour(), //
                    timePicker.getCurrentMinute()//
                );
                updateTexts();
              }
            })//
            .create().show();
      }
    });

    findViewById(R.id.date_to).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_date, null, false);
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datepicker);
        // The end date works like the start date but writes through updateEndDateTime.
        setPickerDate(datePicker, blackOutDay.getEndDateTime());
        new AlertDialog.Builder(activity)//
            .setView(dialogView)//
            .setNegativeButton(android.R.string.cancel, null)//
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                blackOutDay.updateEndDateTime(//
                    datePicker.getYear(), //
                    datePicker.getMonth(), //
                  datePicker.getDayOfMonth()//
                );
                updateTexts();
              }
            })//
            .create().show();
      }
    });

    findViewById(R.id.time_to).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_time, null, false);
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timepicker);
        // The end time works like the start time but writes through updateEndDateTime.
        setPickerTime(timePicker, blackOutDay.getEndDateTime());
        timePicker.setIs24HourView(//
            DateFormat.is24HourFormat(activity));
        new AlertDialog.Builder(activity)//
            .setView(dialogView)//
            .setNegativeButton(android.R.string.cancel, null)//
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                // noinspection deprecation
                blackOutDay.updateEndDateTime(//
                    timePicker.getCurrentHour(), //
                    timePicker.getCurrentMinute()//
                );
                updateTexts();
              }
            })//
            .create().show();
      }
    });

    findViewById(R.id.remarks).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_comments, null, false);
        ((TextView) dialogView.findViewById(R.id.text)).setText(blackOutDay.getInfo());
        new AlertDialog.Builder(activity)//
            .setView(dialogView)//
            .setNegativeButton(android.R.string.cancel, null)//
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                blackOutDay.setInfo(((TextView) dialogView.findViewById(R.id.text)).getText().toString());
                // Once the remark is taken, the keyboard opened for the text field is hidden using
                // the dialog view's window token.
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

                updateTexts();
              }
            })//
            .create().show();
      }
    });

    findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Insert and update differ in the request they send and in what follows success. After an
        // insert the screen stays open; after an update it closes.
        if (initialBlackOutDay == null) {
          final ProgressDialog progressDialog = new ProgressDialog(activity);
          progressDialog.setMessage(activity.getString(R.string.saving));
          progressDialog.setCancelable(false);
          progressDialog.show();
          OfficialPortalAsync.insertBlackOutDay(activity, UnionOfficial.from((Person) getUser()), blackOutDay, new Async.WebserviceListener() {
            @Override
            public void onError(int rId, Style style) {
              // Each failure path shows the message or the condition errors and then dismisses the
              // progress dialog, leaving the working copy as it was so the user can retry.
              Util.showText(activity, rId, style);
              progressDialog.dismiss();
            }

            @Override
            public void onConditionErrors(Message message) {
              Report.conditionErrors(activity, message);
              progressDialog.dismiss();
            }

            @Override
            public void onResult(Navajo navajo) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  progressDialog.dismiss();
                  // Cached Program data is removed, so it is not served from the entry made before
                  // this change.
                  Cache.deleteAll(Cache.CacheType.Program, activity);
                  Util.showText(getContext(), R.string.blackout_insert_success, Style.CONFIRM);
                }
              });
            }
          });
        } else {
          final ProgressDialog progressDialog = new ProgressDialog(activity);
          progressDialog.setMessage(activity.getString(R.string.saving));
          progressDialog.setCancelable(false);
          progressDialog.show();
          OfficialPortalAsync.updateBlackOutDay(activity, UnionOfficial.from((Person) getUser()), initialBlackOutDay, blackOutDay, new Async.WebserviceListener() {
            @Override
            public void onError(int rId, Style style) {
              Util.showText(activity, rId, style);
              progressDialog.dismiss();
            }

            @Override
            public void onConditionErrors(Message message) {
              Report.conditionErrors(activity, message);
              progressDialog.dismiss();
            }

            @Override
            public void onResult(Navajo navajo) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  progressDialog.dismiss();
                  // popBackStackImmediate closes this screen before the confirmation is shown.
                  Cache.deleteAll(Cache.CacheType.Program, activity);
                  ((AppCompatActivity) activity).getSupportFragmentManager().popBackStackImmediate();
                  Util.showText(activity, R.string.blackout_edit_success, Style.CONFIRM);
                }
              });
            }
          });
        }
      }
    });

    updateTexts();
  }

  /**
   * Redraws every field from the working copy. The union remark line is hidden when its text is
   * empty and shown with that text otherwise.
   */
  private void updateTexts() {
    ((TextView) findViewById(R.id.date_from_text)).setText(DateUtil.getFormattedDayNameWithNumberAndMonth(blackOutDay.getStartDateTime()));
    ((TextView) findViewById(R.id.time_from_text)).setText(DateUtil.getFormattedTimeFromDate(blackOutDay.getStartDateTime()));
    ((TextView) findViewById(R.id.date_to_text)).setText(DateUtil.getFormattedDayNameWithNumberAndMonth(blackOutDay.getEndDateTime()));
    ((TextView) findViewById(R.id.time_to_text)).setText(DateUtil.getFormattedTimeFromDate(blackOutDay.getEndDateTime()));
    ((TextView) findViewById(R.id.remarks_text)).setText(blackOutDay.getInfo());

    findViewById(R.id.union_remarks_text).setVisibility(Util.isEmpty(blackOutDay.getUnionInfo()) ? View.GONE : View.VISIBLE);
    ((TextView) findViewById(R.id.union_remarks_text)).setText(blackOutDay.getUnionInfo());
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The delete item is added only in edit mode, because there is no stored entry to delete while
    // inserting.
    if (initialBlackOutDay != null) {
      inflater.inflate(R.menu.official_blackout, menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Deletes the entry the screen was opened with, not the edited copy, using the same progress
      // and error handling as save.
      case R.id.delete:
        final FragmentActivity activity = getActivity();
        if (activity != null) {
          final ProgressDialog progressDialog = new ProgressDialog(activity);
          progressDialog.setMessage(activity.getString(R.string.saving));
          progressDialog.setCancelable(false);
          progressDialog.show();
          OfficialPortalAsync.deleteBlackOutDay(activity, UnionOfficial.from((Person) getUser()), initialBlackOutDay, new Async.WebserviceListener() {
                  @Override
                  public void onError(int rId, Style style) {
                    Util.showText(activity, rId, style);
                    progressDialog.dismiss();
                  }

                  @Override
                  public void onConditionErrors(Message message) {
                    Report.conditionErrors(activity, message);
                    progressDialog.dismiss();
                  }

                  @Override
                  public void onResult(Navajo navajo) {
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        progressDialog.dismiss();
                        // The Program cache is cleared and the screen closed. Unlike update,
                        // popBackStack here is not immediate.
                        Cache.deleteAll(Cache.CacheType.Program, activity);
                        activity.getSupportFragmentManager().popBackStack();
                        Util.showText(getContext(), R.string.blackout_remove_success, Style.CONFIRM);
                      }
                    });
                  }
                }
          );
          // With an activity, break leads to the superclass call after the request has started.
          // Without one, the item is reported as not handled and nothing is sent.
          break;
        }
        return false;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

}
