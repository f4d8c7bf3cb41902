/*
 * Fills one row of a match-event list from a DWFMatchEvent, in a live or a plain (dry) layout
 * fixed at construction. fillWith first writes the name rows and the badge or image area,
 * branching on whether the event carries a member, only a team, or neither. It then hands off to
 * fillLiveRow for live rows, or to fillFunctionRow plus the secondary-text logic for dry rows.
 * getPeriodText and getOffsetTimeText build the period and minute label, and getScoreFor replays
 * the event list to give the score at a goal. Many views are optional per layout, so findViewById
 * results are null-checked before use.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.DWFMatchEvent;
import com.priverix.sportlinked.dwf.live.DWFLiveActivity;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.Util;

import java.util.List;
import java.util.Locale;

public class MatchEventViewHolder extends RecyclerView.ViewHolder {

    /**
     * Only the boolean constructor sets this. Holders made with the other two constructors always
     * take the dry paths, even with a custom layout.
     */
    private boolean isLive = false;

    public MatchEventViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_match_event, parent, false));
    }

    /**
     * viewHolderId is a layout resource id. Because isLive stays false, that layout must at least
     * hold the first_name, last_name and function views the dry path writes.
     */
    public MatchEventViewHolder(ViewGroup parent, int viewHolderId) {
        super(LayoutInflater.from(parent.getContext()).inflate(viewHolderId, parent, false));
    }

    public MatchEventViewHolder(ViewGroup parent, boolean isLive) {
        super(LayoutInflater.from(parent.getContext()).inflate(isLive ? R.layout.list_item_match_event_live : R.layout.list_item_match_event, parent, false));
        this.isLive = isLive;
    }

    /**
     * The row click listener comes from the caller. matchEvents, homeTeam and awayTeam are only
     * used to compute goal scores. Optional icons are hidden first so a recycled row never shows
     * the icon of an earlier event.
     */
    public void fillWith(Fragment fragment, final DWFMatchEvent matchEvent, final List<DWFMatchEvent> matchEvents, final Team homeTeam, final Team awayTeam, final View.OnClickListener onClickListener, boolean showDetails) {

        itemView.setOnClickListener(onClickListener);

        // The second name row exists only for substitutions, which are the events that carry an
        // other member.
        if (itemView.findViewById(R.id.other_name_row) != null)
            itemView.findViewById(R.id.other_name_row).setVisibility(matchEvent.getOtherMember() == null ? View.GONE : View.VISIBLE);

        if (itemView.findViewById(R.id.event_icon) != null)
            itemView.findViewById(R.id.event_icon).setVisibility(View.GONE);

        if (itemView.findViewById(R.id.event_icon_text) != null)
            itemView.findViewById(R.id.event_icon_text).setVisibility(View.GONE);

        // Three cases follow: a member event, a team-only event, or an event with no member or
        // team yet.
        if (matchEvent.getMember() != null) {

            // name_row gets the outgoing player and other_name_row the incoming one, each prefixed
            // by its sub_out or sub_in string. Live rows show the plain first name because the
            // shirt number sits in its own badge, while dry rows put the shirt number in the name.
            if (matchEvent.getOtherMember() != null) {

                // substitute

                ((TextView) itemView.findViewById(R.id.name_row).findViewById(R.id.first_name)).setText(fragment.getString(R.string.sub_out) + " " + (isLive ? matchEvent.getMember().getFirstName(true) : matchEvent.getMember().getFirstNameWithShirtNumber(true)));
                ((TextView) itemView.findViewById(R.id.name_row).findViewById(R.id.last_name)).setText(matchEvent.getMember().getLastName(true));
                ((TextView) itemView.findViewById(R.id.other_name_row).findViewById(R.id.first_name)).setText(fragment.getString(R.string.sub_in) + " " + (isLive ? matchEvent.getOtherMember().getFirstName(true) : matchEvent.getOtherMember().getFirstNameWithShirtNumber(true)));
                ((TextView) itemView.findViewById(R.id.other_name_row).findViewById(R.id.last_name)).setText(matchEvent.getOtherMember().getLastName(true));
            }
            else {

                ((TextView) itemView.findViewById(R.id.first_name)).setText(isLive ? matchEvent.getMember().getFirstName(true) : matchEvent.getMember().getFirstNameWithShirtNumber(true));

                // don't show separator if no first name
                if (itemView.findViewById(R.id.name_separator) != null) {
                    // Uses the same live or dry first-name text written just above, so the
                    // separator tracks exactly what is displayed.
                    itemView.findViewById(R.id.name_separator).setVisibility(Util.isEmpty(isLive ? matchEvent.getMember().getFirstName(true) : matchEvent.getMember().getFirstNameWithShirtNumber(true)) ? View.GONE : View.VISIBLE);
                }

                // Live rows show the last name in upper case, and dry rows show it as given.
                if (this.isLive) {

                    ((TextView) itemView.findViewById(R.id.last_name)).setText(matchEvent.getMember().getLastName(true).toUpperCase());
                }
                else {

                    ((TextView) itemView.findViewById(R.id.last_name)).setText(matchEvent.getMember().getLastName(true));
                }
            }

            if (this.isLive) {

                // Member (live)

                if (Util.isKNZB(matchEvent)) {

                    // For KNZB events a keeper always gets the red_dark badge. Other members are
                    // coloured by whether their team is the same object as
                    // DWFManager.getHomeTeam(), since teams are compared by reference.
                    itemView.findViewById(R.id.shirt_number).setBackgroundResource(matchEvent.getMember().getFunction() == Function.KEEPER ? R.color.red_dark : matchEvent.getTeam() == DWFManager.getHomeTeam() ? R.color.grey_separator_johan: R.color.blue_dark);
                    ((TextView) itemView.findViewById(R.id.shirt_number)).setTextColor(fragment.getResources().getColor(matchEvent.getMember().getFunction() == Function.KEEPER ? R.color.white : (matchEvent.getTeam() == DWFManager.getTeam(false) ? R.color.white : R.color.grey_text_johan)));
                }
                else {

                    itemView.findViewById(R.id.shirt_number).setBackgroundResource(matchEvent.getTeam() == DWFManager.getHomeTeam() ? R.color.grey_separator_johan : R.color.blue_dark);
                    ((TextView) itemView.findViewById(R.id.shirt_number)).setTextColor(fragment.getResources().getColor(matchEvent.getTeam() == DWFManager.getTeam(false) ? R.color.white : R.color.grey_text_johan));
                }

                ((TextView) itemView.findViewById(R.id.shirt_number)).setText(matchEvent.getMember().isStaff() ? "S" : matchEvent.getMember().getShirtNumber() >= 0 ? String.valueOf(matchEvent.getMember().getShirtNumber()) : fragment.getString(R.string.question_mark));
            }
            else {

                // Dry layouts without an image view show no team crest.
                if (itemView.findViewById(R.id.image) != null) {

                    // Member (dry)

                    matchEvent.getTeam().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), false);
                }
            }

        } else if (matchEvent.getTeam() != null) {

            // Team ("switch ends" or substitute after all subs are used)

            if (matchEvent.getOtherMember() != null) {

                // substitute

                ((TextView) itemView.findViewById(R.id.name_row).findViewById(R.id.first_name)).setText(fragment.getString(R.string.sub_out) + " " + fragment.getString(R.string.anonymous));
                ((TextView) itemView.findViewById(R.id.name_row).findViewById(R.id.last_name)).setText(R.string.empty);
                ((TextView) itemView.findViewById(R.id.other_name_row).findViewById(R.id.first_name)).setText(fragment.getString(R.string.sub_in) + " " + (isLive ? matchEvent.getOtherMember().getFirstName(true) : matchEvent.getOtherMember().getFirstNameWithShirtNumber(true)));
                ((TextView) itemView.findViewById(R.id.other_name_row).findViewById(R.id.last_name)).setText(matchEvent.getOtherMember().getLastName(true));
            }
            else {

                // "switch ends" event

                ((TextView) itemView.findViewById(R.id.first_name)).setText(matchEvent.getTeam().getTeamName());
                ((TextView) itemView.findViewById(R.id.last_name)).setText(fragment.getString(R.string.empty));
            }

            // Live team rows first get a grey "T" badge as the default. For KNZB events the
            // background and text colour are then recoloured by which team it is.
            if (this.isLive) {

                // Team (live)

                itemView.findViewById(R.id.shirt_number).setBackgroundResource(R.color.grey_separator_johan);
                ((TextView) itemView.findViewById(R.id.shirt_number)).setText("T");
                ((TextView) itemView.findViewById(R.id.shirt_number)).setTextColor(fragment.getResources().getColor(R.color.grey_text_johan));

                if (Util.isKNZB(matchEvent)) {

                    // These calls override the grey defaults set just above. The background
                    // follows the home team and the text colour follows the away team, each by
                    // reference comparison.
                    itemView.findViewById(R.id.shirt_number).setBackgroundResource(matchEvent.getTeam() == DWFManager.getHomeTeam() ? R.color.grey_separator_johan : R.color.blue_dark);
                    ((TextView) itemView.findViewById(R.id.shirt_number)).setTextColor(fragment.getResources().getColor(matchEvent.getTeam() == DWFManager.getAwayTeam() ? R.color.white : R.color.grey_text_johan));
                }
            }
            else {

                if (itemView.findViewById(R.id.image) != null) {

                    // Team (dry)

                    matchEvent.getTeam().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), false);
                }
            }
        }
        else {

            // no data yet

            if (this.isLive) {

                ((TextView) itemView.findViewById(R.id.first_name)).setText(fragment.getString(R.string.empty));
                ((TextView) itemView.findViewById(R.id.last_name)).setText(fragment.getString(R.string.no_value));
            }
            else {

                ((TextView) itemView.findViewById(R.id.first_name)).setText(fragment.getString(R.string.no_value));
                ((TextView) itemView.findViewById(R.id.last_name)).setText(fragment.getString(R.string.empty));
            }

            // With no data, live rows show a grey question-mark badge. The no_value placeholder
            // goes to last_name in live rows and to first_name in dry rows.
            if (this.isLive) {

                itemView.findViewById(R.id.shirt_number).setBackgroundResource(R.color.grey_separator_johan);
                ((TextView) itemView.findViewById(R.id.shirt_number)).setText(fragment.getString(R.string.question_mark));
                ((TextView) itemView.findViewById(R.id.shirt_number)).setTextColor(fragment.getResources().getColor(R.color.grey_text_johan));
            }
        }

        // Past this point live and dry rows share nothing: live rows fill time, period and event
        // views, and dry rows fill the function row and secondary text.
        if (this.isLive) {

            fillLiveRow(fragment, matchEvent, matchEvents, homeTeam, awayTeam);
        }
        else {

            fillFunctionRow(fragment, matchEvent);

            // Stays null for substitutions. Setting null text on a TextView shows it empty, so the
            // secondary row is cleared rather than left with stale text.
            String secondaryText = null;

            if (matchEvent.getMatchEvent() != null) {

                // For goals the secondary text is the running score after this goal, e.g. "2 - 1",
                // with the own-goal marker when it was an own goal.
                if (matchEvent.getMatchEvent() == MatchEvent.GOAL || matchEvent.getMatchEvent() == MatchEvent.OWN_GOAL) {

                    ((ImageView) itemView.findViewById(R.id.event_icon)).setImageResource(R.drawable.goal);
                    itemView.findViewById(R.id.event_icon).setVisibility(View.VISIBLE);

                    secondaryText = getScoreFor(matchEvent, matchEvents, homeTeam, awayTeam, fragment.getString(R.string.action_own_goal).toLowerCase());
                }
                else if (matchEvent.getMatchEvent() == MatchEvent.RED && itemView.findViewById(R.id.event_icon) != null) {

                    // For cards the charge code, which may be null, becomes the secondary text
                    // beside the card icon.
                    secondaryText = matchEvent.getChargeCode();

                    ((ImageView) itemView.findViewById(R.id.event_icon)).setImageResource(R.drawable.red);
                    itemView.findViewById(R.id.event_icon).setVisibility(View.VISIBLE);
                }
                else if (matchEvent.getMatchEvent() == MatchEvent.YELLOW && itemView.findViewById(R.id.event_icon) != null) {

                    secondaryText = matchEvent.getChargeCode();

                    ((ImageView) itemView.findViewById(R.id.event_icon)).setImageResource(R.drawable.yellow);
                    itemView.findViewById(R.id.event_icon).setVisibility(View.VISIBLE);
                }
                else if (matchEvent.getMatchEvent() == MatchEvent.SUBSTITUTE && itemView.findViewById(R.id.event_icon) != null) {

                    ((ImageView) itemView.findViewById(R.id.event_icon)).setImageResource(R.drawable.substitute);
                    itemView.findViewById(R.id.event_icon).setVisibility(View.VISIBLE);

                    // subs are indicated with an icon, so don't show text in secondary row
                }
                else {

                    // Other event types show their name in a dedicated text badge when the layout
                    // has one. Otherwise the name goes into the secondary text, with the charge
                    // code appended as "<name>, <code>" only when the type needs one and a code is
                    // present.
                    if (itemView.findViewById(R.id.event_icon_text) != null) {

                        ((TextView) itemView.findViewById(R.id.event_icon_text)).setText(fragment.getString(matchEvent.getMatchEvent().getTextId()));
                        itemView.findViewById(R.id.event_icon_text).setVisibility(View.VISIBLE);
                    }
                    else {

                        secondaryText = fragment.getString(matchEvent.getMatchEvent().getTextId());

                        if (matchEvent.getMatchEvent().needsChargeCode()) {

                            if (matchEvent.getChargeCode() != null) {

                                secondaryText = secondaryText + ", " + matchEvent.getChargeCode();
                            }
                        }
                    }
                }
            }
            else {

                // An event with no type yet gets the no_value placeholder.
                secondaryText = fragment.getString(R.string.no_value);
            }

            // Layouts without a secondary view skip this text.
            if (itemView.findViewById(R.id.secondary) != null) {

                ((TextView) itemView.findViewById(R.id.secondary)).setText(secondaryText);
            }
        }
    }

    /**
     * Builds the function label from the period text, then appends the HTML-stripped event
     * description when the layout has dwf_match_event_id and a description exists. ": " is
     * inserted only when a period label came first, so a lone description has no leading colon.
     * The view is hidden when the result is empty.
     */
    private void fillFunctionRow(Fragment fragment, final DWFMatchEvent matchEvent) {

        String match_event_text = getPeriodText(fragment, matchEvent);

        if (itemView.findViewById(R.id.dwf_match_event_id) != null && !Util.isEmpty(matchEvent.getEventDescription())) {

            if (!Util.isEmpty(match_event_text)) {

                match_event_text += ": ";
            }

            match_event_text += Html.fromHtml(matchEvent.getEventDescription()).toString();
        }

        itemView.findViewById(R.id.function).setVisibility(Util.isEmpty(match_event_text) ? View.GONE : View.VISIBLE);
        ((TextView) itemView.findViewById(R.id.function)).setText(match_event_text);
    }

    /**
     * Returns "" without a period, and also when the period's text is empty, even if an offset
     * exists. A minute offset is added only for playable periods. With both parts the result is
     * "<period> <offset>", and the app-variant check in Util shortens this to the offset alone.
     */
    private String getPeriodText(Fragment fragment, final DWFMatchEvent matchEvent) {

        if (matchEvent.getPeriod() != null) {

            String periodText = fragment.getString(matchEvent.getPeriod() == null ? R.string.empty : matchEvent.getPeriod().getTextId());
            String offsetTimeText = "";

            if (matchEvent.getPeriod().isPlayable()) {

                offsetTimeText = getOffsetTimeText(matchEvent);
            }

            if (!Util.isEmpty(periodText)) {

                if (!Util.isEmpty(offsetTimeText)) {

                    if (Util.isVoetbalnlApp()) {

                        return offsetTimeText;
                    }

                    return periodText + " " + offsetTimeText;
                }

                return periodText;
            }
        }

        return "";
    }

    /**
     * The function text is the HTML-stripped description when there is one. Failing that, it is
     * the member's lower-cased function name, chosen with the member's union id. With neither, it
     * is empty.
     */
    private void fillLiveRow(Fragment fragment, final DWFMatchEvent matchEvent, final List<DWFMatchEvent> matchEvents, final Team homeTeam, final Team awayTeam) {

        String matchEventText = "";

        if (!Util.isEmpty(matchEvent.getEventDescription())) {

            matchEventText = Html.fromHtml(matchEvent.getEventDescription()).toString();
        }
        else if (matchEvent.getMember() != null) {

            matchEventText = matchEvent.getMember().getFunction() == null ? "" : fragment.getString(matchEvent.getMember().getFunction().getTextId(matchEvent.getMember().getUnionId())).toLowerCase();
        }

        ((TextView) itemView.findViewById(R.id.function)).setText(matchEventText);

        // The time appears only for playable periods and is formatted by the host activity, which
        // must be a DWFLiveActivity or the cast throws.
        if (matchEvent.getPeriod() != null && matchEvent.getPeriod().isPlayable()) {

            ((TextView) itemView.findViewById(R.id.time)).setText(((DWFLiveActivity) fragment.getActivity()).getFormattedTime(matchEvent));
        }
        else {

            ((TextView) itemView.findViewById(R.id.time)).setText("");
        }

        ((TextView) itemView.findViewById(R.id.period)).setText(matchEvent.getPeriod() == null ? R.string.empty : matchEvent.getPeriod().getTextId());

        // With a known event type the event view is shown and the colour strip takes the type's
        // colour. Otherwise the row shows "?" on a transparent strip.
        if (matchEvent.getMatchEvent() != null) {

            ((TextView) itemView.findViewById(R.id.event)).setVisibility(View.VISIBLE);

            // Goals show the running score computed from the full event list, the same text the
            // dry row uses.
            if (matchEvent.getMatchEvent() == MatchEvent.GOAL || matchEvent.getMatchEvent() == MatchEvent.OWN_GOAL) {

                ((TextView) itemView.findViewById(R.id.event)).setText(getScoreFor(matchEvent, matchEvents, homeTeam, awayTeam, fragment.getString(R.string.action_own_goal).toLowerCase()));
            }
            else if (matchEvent.getMatchEvent() == MatchEvent.CAP_NUMBER_CHANGE) {

                ((TextView) itemView.findViewById(R.id.event)).setText(matchEvent.getEventDescription());
            }
            else {

                // Cards show only their icon, so the event text is cleared; any other type shows
                // its name lower-cased with the English locale.
                if (matchEvent.getMatchEvent() == MatchEvent.RED && itemView.findViewById(R.id.event_icon) != null) {

                    ((TextView) itemView.findViewById(R.id.event)).setText("");
                    ((ImageView) itemView.findViewById(R.id.event_icon)).setImageResource(R.drawable.red);
                    itemView.findViewById(R.id.event_icon).setVisibility(View.VISIBLE);

                }
                else if (matchEvent.getMatchEvent() == MatchEvent.YELLOW && itemView.findViewById(R.id.event_icon) != null) {

                    ((TextView) itemView.findViewById(R.id.event)).setText("");
                    ((ImageView) itemView.findViewById(R.id.event_icon)).setImageResource(R.drawable.yellow);
                    itemView.findViewById(R.id.event_icon).setVisibility(View.VISIBLE);

                }
                else {

                    ((TextView) itemView.findViewById(R.id.event)).setText(fragment.getString(matchEvent.getMatchEvent().getTextId()).toLowerCase(Locale.ENGLISH));
                }
            }

            itemView.findViewById(R.id.event_color).setBackgroundResource(matchEvent.getMatchEvent().getColorId());
        }
        else {

            ((TextView) itemView.findViewById(R.id.event)).setText(fragment.getString(R.string.question_mark));
            itemView.findViewById(R.id.event_color).setBackgroundResource(R.color.transparent);
        }
    }

    /**
     * Walks matchEvents in list order and counts goals, crediting a goal to its team and an own
     * goal to the other side, with teams compared by reference. It stops after reaching event, so
     * the result is the score just after it; if event is absent, every goal is counted. Any goal
     * without a team returns "? - ?". The own-goal flag reflects the last goal counted. Example:
     * home GOAL, away GOAL, then the target away OWN_GOAL gives home 2, away 1, so the result is
     * "2 - 1 (own goal text)".
     */
    public String getScoreFor(final DWFMatchEvent event, final List<DWFMatchEvent> matchEvents, final Team homeTeam, final Team awayTeam, final String ownGoalText) {

        int homeGoals = 0;
        int awayGoals = 0;
        boolean isOwnGoal = false;

        for (DWFMatchEvent anEvent: matchEvents) {

            if (anEvent.getMatchEvent() == MatchEvent.GOAL || anEvent.getMatchEvent() == MatchEvent.OWN_GOAL) {

                if (anEvent.getTeam() == null) {
                    return "? - ?";
                }

                if (anEvent.getTeam() == homeTeam && anEvent.getMatchEvent() == MatchEvent.GOAL || anEvent.getTeam() == awayTeam && anEvent.getMatchEvent() == MatchEvent.OWN_GOAL) {

                    homeGoals++;
                }
                else {

                    awayGoals++;
                }

                isOwnGoal = anEvent.getMatchEvent() == MatchEvent.OWN_GOAL;

                if (anEvent == event) {

                    break;
                }
            }
        }

        return homeGoals + " - " + awayGoals + (isOwnGoal ? " (" + ownGoalText + ")" : "");
    }

    /**
     * A null string gives "", and a string already containing ":" is used unchanged. Otherwise the
     * numeric offset decides: a negative offset gives "". For KNZB, NHV and NBB the offset is
     * formatted as elapsed seconds, e.g. 754 becomes "12:34". For everything else the raw string
     * gets a minute mark, e.g. "12" becomes "12'".
     */
    private String getOffsetTimeText(final DWFMatchEvent matchEvent) {

        String offsetTimeString = matchEvent.getOffsetTimeString();

        if (offsetTimeString == null) {

            offsetTimeString = "";
        }
        else {

            if (!offsetTimeString.contains(":")) {

                int offsetTime = matchEvent.getOffsetTime();

                if (offsetTime < 0) {

                    offsetTimeString = "";
                }
                else if (Util.isKNZB(this) || Util.isNHV(this) || Util.isNBB(this)) {

                    offsetTimeString = DateUtils.formatElapsedTime(offsetTime);
                }
                else {

                    offsetTimeString = offsetTimeString + "'";
                }
            }
        }

        return offsetTimeString;
    }
}
