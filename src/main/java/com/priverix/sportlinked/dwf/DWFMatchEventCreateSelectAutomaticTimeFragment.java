/*
 * A time step page where the user types a minute. Each change stores the minute as the event's
 * offset time, sets the period that DWFManager derives from it, and shows that period's name. For
 * a substitution, it warns when the minute falls one past the configured half duration. A
 * prefilled minute is shown only when the offset is above zero, and the add_event button hands off
 * to addEvent.
 */
package com.priverix.sportlinked.dwf;

import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.MatchEvent;

public class DWFMatchEventCreateSelectAutomaticTimeFragment extends DWFBaseMatchEventCreateSelectTimeFragment {

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_event_select_automatic_time;
    }

    @Override
    public void initUI() {

        findViewById(R.id.add_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEvent();
            }
        });

        // Set time
        if (getDWFMatchEvent().getOffsetTime() > 0) {
            ((TextView) findViewById(R.id.minute)).setText(String.valueOf(getDWFMatchEvent().getOffsetTime()));
        }

        ((TextView) findViewById(R.id.minute)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric text leaves this at 0, so clearing the box stores an offset
                // of 0 and the period derived from 0.
                int minute = 0;
                try {
                    minute = Integer.parseInt(((TextView) findViewById(R.id.minute)).getText().toString());
                } catch (NumberFormatException e) {
                }

                getDWFMatchEvent().setOffsetTime(minute);
                getDWFMatchEvent().setPeriod(DWFManager.getPeriodFromTime(minute));

                // Show warning if the set time is somewhere in the first break and it's been set for a substitute event
                int finalHalfPlay = Integer.parseInt(DWFManager.getMatchDetails().getProperty("DurationOneHalfPlayTime").getValue());

                // The half duration comes from the "DurationOneHalfPlayTime" property and must
                // parse as an integer. With 45, typing 46 on a substitution shows a dialog naming
                // 45 and 46, and the dialog reappears on every edit that ends at 46.
                if (minute == finalHalfPlay + 1 && getDWFMatchEvent().getMatchEvent() == MatchEvent.SUBSTITUTE) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.substitute_in_break_title)
                            .setMessage(getString(R.string.substitute_in_break_message, String.valueOf(finalHalfPlay), String.valueOf(finalHalfPlay + 1)))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }

                // Runs after the period is set, so the label shows the period just derived.
                updateUI();
            }

        });
    }

    @Override
    public void updateUI() {
        // A null period shows the empty string resource instead of failing.
        int period = getDWFMatchEvent().getPeriod() != null ? getDWFMatchEvent().getPeriod().getTextId() : R.string.empty;

        ((TextView) findViewById(R.id.period)).setText(period);
    }

}
