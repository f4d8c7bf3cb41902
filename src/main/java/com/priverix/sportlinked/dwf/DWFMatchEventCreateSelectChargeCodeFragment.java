/*
 * Lists the event types the match's union allows, each with its charge codes, so the user can pick
 * a type and code for the event. A type with no codes gets one row marked "no charge code"; a type
 * with codes gets one row per code. Tapping a row stores the choice both locally and in the event,
 * then calls next(). updateUI rebuilds the whole list, so the highlight follows the latest choice.
 */
package com.priverix.sportlinked.dwf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.util.Util;

import java.util.List;

public class DWFMatchEventCreateSelectChargeCodeFragment extends AbstractDWFMatchEventCreateChildFragment {

    /**
     * These remember the last tap so a rebuild can highlight the matching row.
     */
    private MatchEvent selectedEvent;
    private DWFChargeCode selectedChargeCode;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_event_select_charge_code;
    }

    @Override
    public void initUI() {
        LinearLayout chargeCodeList = ((LinearLayout) findViewById(R.id.charge_codes));

        // The list is cleared first because updateUI re-runs this method; without it, rows would
        // pile up.
        chargeCodeList.removeAllViews();

        boolean hasRedCardForTeam;

        // Stays empty when no union check matches, which leaves the list blank.
        MatchEvent[] possibleEvents = new MatchEvent[]{};

        if(Util.isKNBSB(getMatch())){
            possibleEvents = new MatchEvent[]{MatchEvent.DISCIPLINE_CASE};
        }else if(Util.isNHV(getMatch())) {
            hasRedCardForTeam = false;

            // TEAM_PENALTY is offered only if the selected member already has a RED among the
            // recorded events; with no member it is never offered.
            if (getDWFMatchEvent().getMember() != null) {
                for (DWFMatchEvent matchEvent : DWFManager.getMatchEvents(false).filter(getDWFMatchEvent().getMember())) {
                    if (matchEvent.getMatchEvent() == MatchEvent.RED) {
                        hasRedCardForTeam = true;
                        break;
                    }
                }
            }

            if (hasRedCardForTeam) {
                possibleEvents = new MatchEvent[]{MatchEvent.YELLOW, MatchEvent.TWO_MINUTES, MatchEvent.RED, MatchEvent.TEAM_PENALTY};
            } else {
                possibleEvents = new MatchEvent[]{MatchEvent.YELLOW, MatchEvent.TWO_MINUTES, MatchEvent.RED};
            }
        }else if(Util.isKNKV(getMatch())) {
            possibleEvents = new MatchEvent[]{MatchEvent.YELLOW, MatchEvent.RED};
        }else if(Util.isKNVB(getMatch())) {
            // Staff members, or a match with yellow cards disabled, can only get RED.
            final boolean isStaffMember = getDWFMatchEvent().getMember() != null && getDWFMatchEvent().getMember().isStaff();

            if (DWFManager.isYellowCardsEnabled() && !isStaffMember) {
                possibleEvents = new MatchEvent[]{MatchEvent.YELLOW, MatchEvent.RED};
            } else {
                possibleEvents = new MatchEvent[]{MatchEvent.RED};
            }
        }

        // Events without charge codes are listed first, in order
        int index = 0;

        for (final MatchEvent event : possibleEvents) {
            List<DWFChargeCode> list = DWFManager.getChargeCodes(event);

            if (list == null || list.size() == 0) {
                View view = getLayoutInflater(null).inflate(R.layout.list_item_charge_code, chargeCodeList, false);

                view.findViewById(R.id.event_color).setBackgroundResource(event.getColorId());

                // A codeless row is highlighted only when its type was picked without a code.
                if (selectedChargeCode == null && selectedEvent == event) {
                    view.setBackgroundColor(getActivity().getResources().getColor(R.color.grey_separator_johan));
                } else {
                    view.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                }

                ((TextView) view.findViewById(R.id.charge_code)).setText(event.getTextId());

                ((TextView) view.findViewById(R.id.details)).setText(R.string.no_charge_code);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedEvent = event;
                        selectedChargeCode = null;

                        getDWFMatchEvent().setMatchEvent(event);
                        getDWFMatchEvent().setChargeCode(null);

                        next();
                    }
                });
                // Codeless rows are inserted at a growing index, while code rows are appended. For
                // example, with NHV, YELLOW codeless, TWO_MINUTES with two codes, and RED
                // codeless, the order is YELLOW, RED, then the two TWO_MINUTES codes.
                chargeCodeList.addView(view, index++);
            } else {
                for (final DWFChargeCode chargeCode : list) {
                    View view = getLayoutInflater(null).inflate(R.layout.list_item_charge_code, chargeCodeList, false);

                    view.findViewById(R.id.event_color).setBackgroundResource(event.getColorId());

                    ((TextView) view.findViewById(R.id.charge_code)).setText(chargeCode.getChargeCode());

                    // With no chosen code, equals(null) is false, so no code row is highlighted.
                    if (chargeCode.equals(selectedChargeCode) && selectedEvent == event) {
                        view.setBackgroundColor(getActivity().getResources().getColor(R.color.grey_separator_johan));
                    } else {
                        view.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                    }

                    ((TextView) view.findViewById(R.id.details)).setText(chargeCode.getDescription());

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedEvent = event;
                            selectedChargeCode = chargeCode;

                            getDWFMatchEvent().setMatchEvent(event);
                            getDWFMatchEvent().setChargeCode(chargeCode);

                            next();
                        }
                    });

                    chargeCodeList.addView(view);
                }
            }
        }
    }

    @Override
    public int getTitle() {
        return R.string.chargecode_allcaps;
    }

    @Override
    public void updateUI() {
        // A full rebuild keeps the highlight and the offered types in step with the event's
        // current member and selection.
        initUI();
    }

}
