/*
 * Lists the members a match event can be assigned to, grouped into titled sections chosen by the
 * event's type, and records the tapped member on the event returned by getDWFMatchEvent.
 * getSections builds the sections from the event's team and from DWFManager, and the inner adapter
 * binds one row per member. A row click stores the member, or the other member when the
 * "otherPerson" argument is set. For TEAM_PENALTY it also fills period, time and team, then
 * highlights the row and calls next(). The scrolling flag is shared by the scroll listener and row
 * binding, and the list is rebound once scrolling stops.
 */
package com.priverix.sportlinked.dwf;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberDWF;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.RecyclerViewAdapterSection;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TeamMemberDWFViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DWFMatchEventCreateSelectPlayerFragment
        extends AbstractDWFMatchEventCreateChildFragment {

    /**
     * Row that was last tapped; its background goes back to white when another row is tapped, so
     * only one row stays highlighted.
     */
    private View selectedView;
    /**
     * Cached from the arguments bundle in setArguments and read only by getTitle; the adapter
     * reads the same "otherPerson" key straight from getArguments.
     */
    private boolean otherPerson = false;
    /**
     * True while the list is dragged or settling; it is passed into each row bind and is set back
     * to false before the rebind that follows idle.
     */
    private boolean scrolling = false;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_event_select_player;
    }

    @Override
    public void initUI() {
        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new PlayerAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        // The adapter is attached above first, because updateUI calls getAdapter() on the list and
        // would fail on a null adapter.
        updateUI();
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);

        if (bundle != null) {
            // A missing key reads as false, so the main member is chosen unless the caller asks
            // for the other one.
            otherPerson = bundle.getBoolean("otherPerson", false);
        }
    }

    @Override
    public int getTitle() {
        // For SUBSTITUTE the title names the direction: otherPerson true gives the player-in title
        // and false the player-out title. Every other event type uses the generic player title.
        return getDWFMatchEvent().getMatchEvent() == MatchEvent.SUBSTITUTE ? (otherPerson ? R.string.player_in_allcaps : R.string.player_out_allcaps) : R.string.player_allcaps;
    }

    /**
     * Rebinds every row, so rows also pick up the current value of the scrolling flag.
     */
    @Override
    public void updateUI() {
        ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        ((RecyclerView) findViewById(R.id.list)).setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Dragging and settling both count as scrolling; only the idle state clears the
                // flag.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = true;
                }
                else {
                    scrolling = false;
                    // Rebind all rows once the list stops, so rows bound mid-scroll are bound
                    // again with scrolling false.
                    updateUI();
                }
            }
        });
        // The listener is set before super.onResume(). It replaces any listener set on an earlier
        // resume instead of adding another one.
        super.onResume();
    }

    /**
     * Sectioned adapter whose content rows are TeamMember items; headers use getHeaderLayout, and
     * content rows are created and bound by the methods below.
     */
    class PlayerAdapter extends AdvancedRecyclerViewAdapter {
        public PlayerAdapter() {
            super(true, false);
        }

        /**
         * Wraps the list in a section whose title is resolved from titleId on each getTitle call;
         * the list itself is returned as passed in, not copied.
         */
        private void addSection(List<RecyclerViewAdapterSection<TeamMember>> sections, final int titleId, final List<TeamMember> items) {
            sections.add(new RecyclerViewAdapterSection<TeamMember>() {
                @Override
                public String getTitle() {
                    return getString(titleId);
                }
                @Override
                public List<TeamMember> getSectionItems() {
                    return items;
                }
            });
        }

        @Override
        public List<RecyclerViewAdapterSection<TeamMember>> getSections() {
            // A new list is built on every call from the event's current type and team.
            ArrayList<RecyclerViewAdapterSection<TeamMember>> sections = new ArrayList<>();
            Team team = getDWFMatchEvent().getTeam();

            // Without a team no section is added, so the list stays empty until a team is chosen.
            if (team != null) {
                // A null event type must be handled before the switch, because switching on a null
                // enum throws NullPointerException. With no type set yet, all players plus staff
                // are offered.
                if (getDWFMatchEvent().getMatchEvent() == null) {
                    // When DWFManager allows base players, players are split into base players and
                    // substitutes; otherwise they form one players section. The same split repeats
                    // in the cases below.
                    if (DWFManager.allowsBasePlayers()) {
                        addSection(sections, R.string.base_players_allcaps, team.getBasePlayers());
                        addSection(sections, R.string.substitutes_allcaps, team.getSubs());
                    }
                    else {
                        addSection(sections, R.string.players_allcaps, team.getPlayers());
                    }

                    addSection(sections, R.string.staff_allcaps, team.getStaff());
                }
                else {
                    // Any event type without a case here adds no section and leaves the list
                    // empty.
                    switch (getDWFMatchEvent().getMatchEvent()) {
                        // Goals and own goals list players only, never staff.
                        case GOAL:
                        case OWN_GOAL:
                            if (DWFManager.allowsBasePlayers()) {
                                addSection(sections, R.string.base_players_allcaps, team.getBasePlayers());
                                addSection(sections, R.string.substitutes_allcaps, team.getSubs());
                            }
                            else {
                                addSection(sections, R.string.players_allcaps, team.getPlayers());
                            }
                            break;
                        // These events can also be given to staff, so the staff section follows
                        // the players.
                        case TWO_MINUTES:
                        case DISCIPLINE_CASE:
                        case RED:
                            if (DWFManager.allowsBasePlayers()) {
                                addSection(sections, R.string.base_players_allcaps, team.getBasePlayers());
                                addSection(sections, R.string.substitutes_allcaps, team.getSubs());
                            }
                            else {
                                addSection(sections, R.string.players_allcaps, team.getPlayers());
                            }

                            addSection(sections, R.string.staff_allcaps, team.getStaff());
                            break;
                        case YELLOW:
                            if (DWFManager.allowsBasePlayers()) {
                                addSection(sections, R.string.base_players_allcaps, team.getBasePlayers());
                                addSection(sections, R.string.substitutes_allcaps, team.getSubs());
                            }
                            else {
                                addSection(sections, R.string.players_allcaps, team.getPlayers());
                            }

                            // Yellow offers staff too, except when Util.isKNVB is true for the
                            // event.
                            if (!Util.isKNVB(getDWFMatchEvent())) {
                                addSection(sections, R.string.staff_allcaps, team.getStaff());
                            }
                            break;
                        case SUBSTITUTE:
                            // For the other person the substitutes come first, then base players;
                            // for the main member base players lead. Example: otherPerson true
                            // gives [substitutes, base players].
                            if (getArguments() != null && getArguments().getBoolean("otherPerson")) {
                                addSection(sections, R.string.substitutes_allcaps, team.getSubs());
                                addSection(sections, R.string.base_players_allcaps, team.getBasePlayers());
                            }
                            else {
                                addSection(sections, R.string.base_players_allcaps, team.getBasePlayers());
                                addSection(sections, R.string.substitutes_allcaps, team.getSubs());
                            }
                            break;
                        case TEAM_PENALTY:
                            // Team penalty ignores the chosen team and lists the member of every
                            // RED event from DWFManager, across both teams. A member with two RED
                            // events appears twice.
                            DWFMatchEvents events = DWFManager.getMatchEvents(false);
                            List<TeamMember> redMembers = new ArrayList<>();

                            for (DWFMatchEvent ev : events) {
                                if (ev.getMatchEvent() == MatchEvent.RED) {
                                    redMembers.add(ev.getMember());
                                }
                            }

                            addSection(sections, R.string.players_allcaps, redMembers);
                            break;
                    }
                }
            }

            return sections;
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.list_item_header_dwf;
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return createMemberViewHolder(parent, viewType);
        }

        /**
         * Every content row uses the same holder and layout; viewType is not used.
         */
        public TeamMemberDWFViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
            return new TeamMemberDWFViewHolder(parent, R.layout.actions_dwf, true);
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, Object item) {
            // The casts assume every content item is a TeamMemberDWF, because bindMemberViewHolder
            // casts the member again.
            bindMemberViewHolder((TeamMemberDWFViewHolder) holder, (TeamMember) item);
        }

        public void bindMemberViewHolder(TeamMemberDWFViewHolder viewHolder, final TeamMember teamMember) {
            // The scrolling flag is read at bind time, so each row sees the value from when it was
            // last bound.
            viewHolder.fillWith(DWFMatchEventCreateSelectPlayerFragment.this, (TeamMemberDWF) teamMember, false, scrolling, true, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear the previous highlight before storing the new choice, so only the
                    // tapped row stays marked.
                    if (selectedView != null) {
                        selectedView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                    }

                    // With the "otherPerson" argument the tap fills the event's other member;
                    // otherwise it fills the main member.
                    if (getArguments() != null && getArguments().getBoolean("otherPerson")) {
                        getDWFMatchEvent().setOtherMember(teamMember);
                    }
                    else {
                        getDWFMatchEvent().setMember(teamMember);
                    }

                    // Get Players time
                    if (getDWFMatchEvent().getMatchEvent() == MatchEvent.TEAM_PENALTY) {
                        DWFMatchEvents events = DWFManager.getMatchEvents(false);

                        for (DWFMatchEvent ev : events) {
                            // The loop does not stop at the first match. If the member has several
                            // RED events, the last one in the list supplies the period and offset
                            // time.
                            if (ev.getMatchEvent() == MatchEvent.RED && ev.getMember().equals(teamMember)) {
                                getDWFMatchEvent().setMember(ev.getMember());
                                getDWFMatchEvent().setPeriod(ev.getPeriod());
                                getDWFMatchEvent().setOffsetTime(ev.getOffsetTime());
                            }
                        }

                        // The team is derived from the member: getTeam(true) when the home team
                        // contains them, which is the same flag the team screen uses for home,
                        // otherwise getTeam(false).
                        getDWFMatchEvent().setTeam(DWFManager.getTeam(DWFManager.getHomeTeam().contains(teamMember)));
                    }

                    // The tapped row is highlighted and next() runs only after the event has been
                    // updated.
                    selectedView = v;
                    selectedView.setBackgroundColor(getActivity().getResources().getColor(R.color.grey_separator_johan));
                    next();
                }
            });
        }
    }
}
