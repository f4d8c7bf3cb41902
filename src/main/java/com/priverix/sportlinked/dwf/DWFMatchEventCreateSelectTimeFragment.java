/*
 * Collects the period and time for the match event being created, then submits it through
 * addEvent. initUI shows or hides the period, minute, no-time and seconds cards according to
 * DWFManager settings and the match, and wires the submit and show-all-periods buttons. updateUI
 * rebuilds one row per period from Period.filter. Tapping a row stores that period on the shared
 * event and moves focus to the minute field. Submitting turns the typed minutes, plus seconds when
 * enabled, into the offset time.
 */
package com.priverix.sportlinked.dwf;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.constants.Period;
import com.priverix.sportlinked.util.Util;

public class DWFMatchEventCreateSelectTimeFragment extends DWFBaseMatchEventCreateSelectTimeFragment {

    /**
     * False shows the filtered period list; the show-all button sets it to true, and nothing here
     * sets it back.
     */
    private boolean showAllPeriods = false;
    /**
     * True only for matches where Util.isNHV holds; then the offset is entered as minutes plus
     * seconds.
     */
    private boolean secondsEnabled = false;
    private View selectedView;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_event_select_time;
    }

    @Override
    public int getTitle() {
        return R.string.time_allcaps;
    }

    @Override
    public void initUI() {
        // The time inputs are replaced by the no-time card when DWFManager does not require an
        // event time, for TWO_MINUTES, and for YELLOW when Util.isNHV holds for the match.
        if (!DWFManager.mandatoryEventTime() || getDWFMatchEvent().getMatchEvent() == MatchEvent.TWO_MINUTES || (getDWFMatchEvent().getMatchEvent() == MatchEvent.YELLOW && Util.isNHV(DWFManager.getMatch()))) {
            findViewById(R.id.periods_card).setVisibility(View.GONE);
            findViewById(R.id.minutes_card).setVisibility(View.GONE);
            findViewById(R.id.no_time_card).setVisibility(View.VISIBLE);
        }

        // When Util.isKNBSB holds, only the minutes card is hidden and periods stay selectable.
        if (Util.isKNBSB(DWFManager.getMatch())) {
            findViewById(R.id.minutes_card).setVisibility(View.GONE);
        }

        secondsEnabled = Util.isNHV(DWFManager.getMatch());

        if (secondsEnabled) {
            findViewById(R.id.seconds_container).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.add_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset stays -1 when the fields cannot be parsed, for example when the
                // minute field is empty.
                int offsetTime = -1;

                try {
                    if (secondsEnabled) {
                        // Example: minute 3 and seconds 15 give 3 * 60 + 15 = 195. If only the
                        // seconds fail to parse, the minutes part already assigned (180) is kept.
                        offsetTime = Integer.parseInt(((TextView) findViewById(R.id.minute)).getText().toString()) * 60;
                        offsetTime += Integer.parseInt(((TextView) findViewById(R.id.seconds)).getText().toString());
                    }
                    else {
                        offsetTime = Integer.parseInt(((TextView) findViewById(R.id.minute)).getText().toString());
                    }
                } catch (Exception ex) {
                    // Parse failures are printed only outside production and are otherwise
                    // ignored.
                    if (Config.DTAP != Config.Dtap.PRODUCTION) {
                        ex.printStackTrace();
                    }
                }

                // These are the same events for which initUI hides the period and minute cards.
                // The typed time is ignored, the offset is forced to -1, and the period becomes
                // the first one Period.filter returns.
                if (getDWFMatchEvent().getMatchEvent() == MatchEvent.TWO_MINUTES || (getDWFMatchEvent().getMatchEvent() == MatchEvent.YELLOW && Util.isNHV(DWFManager.getMatch()))) {
                    getDWFMatchEvent().setOffsetTime(-1);
                    getDWFMatchEvent().setPeriod(Period.filter(DWFManager.allowsPenalties(), DWFManager.hasExtraTime(), getDWFMatchEvent().getMatchEvent() == MatchEvent.GOAL, showAllPeriods, getMatch().getUnionId())[0]);
                }
                else {
                    getDWFMatchEvent().setOffsetTime(offsetTime);
                }


                // The event is passed to addEvent only after its offset and period are set.
                addEvent();
            }
        });

        findViewById(R.id.show_all_periods).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show every period, hide the button so it cannot be pressed again, and rebuild
                // the rows.
                showAllPeriods = true;
                v.setVisibility(View.GONE);
                updateUI();
            }
        });

        updateUI();
    }

    @Override
    public void updateUI() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout periods = (LinearLayout) findViewById(R.id.periods);

        // Rows are removed first, so each call rebuilds the list instead of appending duplicates.
        periods.removeAllViews();

        // The goal flag is true for GOAL and OWN_GOAL. Period.filter also receives the penalty and
        // extra-time settings, showAllPeriods and the match's union id.
        for (final Period period : Period.filter(DWFManager.allowsPenalties(), DWFManager.hasExtraTime(), getDWFMatchEvent().getMatchEvent() == MatchEvent.GOAL || getDWFMatchEvent().getMatchEvent() == MatchEvent.OWN_GOAL, showAllPeriods, getMatch().getUnionId())) {
            View item = inflater.inflate(R.layout.list_item_period, periods, false);

            ((TextView) item.findViewById(R.id.period)).setText(period.getTextId());

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset the previous row's background so only one period looks selected.
                    if (selectedView != null) {
                        selectedView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                    }

                    getDWFMatchEvent().setPeriod(period);
                    // After the row is highlighted, the root, which must be a ScrollView for the
                    // cast to succeed, scrolls down to the bottom view, and the minute field takes
                    // focus so the time can be typed next.
                    selectedView = v;
                    selectedView.setBackgroundColor(getActivity().getResources().getColor(R.color.grey_separator_johan));
                    ((ScrollView) getRoot()).smoothScrollTo(0, findViewById(R.id.bottom).getBottom());
                    findViewById(R.id.minute).requestFocus();
                }
            });

            periods.addView(item);
        }
    }
}
