/*
 * Shows one side's roster in the live match screen as a sectioned list and passes the member a
 * user picks on to the hosting live activity. setArguments chooses the side through isHome, and
 * every adapter and update call fetches that team from DWFManager again. The adapter rebuilds its
 * sections from the team each time they are requested. updateUI saves the team before asking the
 * list to redraw, and setTeamMember checks the activity's selected events before assigning.
 */
package com.priverix.sportlinked.dwf.live;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.DWFMatchEvent;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberDWF;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.FlipAnimation;
import com.priverix.sportlinked.util.ui.RecyclerViewAdapterSection;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TeamMemberDWFViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class DWFLiveTeamFragment extends AnalyticsFragment
{

	@Override
	public int getRootLayout()
	{
		return R.layout.fragment_dwf_live_team;
	}

	@Override
	public void setArguments(Bundle arguments) {
		super.setArguments(arguments);
		// When the key is absent, getBoolean yields false, and that side is used.
		isHome=arguments.getBoolean("isHome");
	}

	class TeamMemberAdapter extends AdvancedRecyclerViewAdapter
	{
		public TeamMemberAdapter()
		{
			super(true, false);
		}

		/**
		 * Each section builds a fresh list from the team when asked, casting every member to
		 * TeamMemberDWF, so the team must hold only that type or the cast fails.
		 */
		private void addSection( List<RecyclerViewAdapterSection<TeamMemberDWF>> sections, final String title, final Team team) {
			sections.add(new RecyclerViewAdapterSection<TeamMemberDWF>() {
				@Override
				public String getTitle() {
					return title;
				}

				@Override
				public List<TeamMemberDWF> getSectionItems() {

					List<TeamMemberDWF> items = new ArrayList<>();
					for (TeamMember teamMember : team) {
						items.add( (TeamMemberDWF) teamMember );
					}
					return items;
				}
			});

		}

		@Override
		public List<RecyclerViewAdapterSection<TeamMemberDWF>> getSections()
		{
			ArrayList<RecyclerViewAdapterSection<TeamMemberDWF>> sections = new ArrayList<>();

			// When base players are allowed, the starters appear under the team name, followed by
			// a substitutes section; otherwise all players share the team-name section. Staff
			// always come last, giving three or two sections.
			if( DWFManager.allowsBasePlayers() ) {
				addSection(sections, DWFManager.getTeam(isHome).getTeamName(), DWFManager.getTeam(isHome).getBasePlayers());
				addSection(sections, getString(R.string.substitutes_allcaps), DWFManager.getTeam(isHome).getSubs());
			} else {
				addSection(sections, DWFManager.getTeam(isHome).getTeamName(), DWFManager.getTeam(isHome).getPlayers());
			}
			addSection(sections, getString(R.string.staff_allcaps), DWFManager.getTeam(isHome).getStaff());
			return sections;
		}

		@Override
		public int getHeaderLayout() {
			return R.layout.list_item_header_dwf;
		}

		@Override
		public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType)
		{
			return createMemberViewHolder(parent, viewType);
		}

		@Override
		public void onBindContentViewHolder(RecyclerView.ViewHolder holder, Object item)
		{
			bindViewHolder( (TeamMemberDWFViewHolder) holder, (TeamMemberDWF)item);
		}

		public TeamMemberDWFViewHolder createMemberViewHolder(ViewGroup parent, int viewType)
		{
			return new TeamMemberDWFViewHolder( R.layout.list_item_person_live, parent );
		}

		public void bindViewHolder(TeamMemberDWFViewHolder holder, TeamMemberDWF memberOrStaff)
		{
			holder.fillWithLive(DWFLiveTeamFragment.this, memberOrStaff, isHome);
		}
	}

	@Override
	public void initUI()
	{
		((RecyclerView)findViewById(R.id.list)).setNestedScrollingEnabled(false);
		((RecyclerView)findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
		((RecyclerView)findViewById(R.id.list)).setAdapter(new TeamMemberAdapter());
		((RecyclerView)findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
	}

	/**
	 * Flips between two views of a card by animating their shared parent. If the first view is
	 * already GONE, the animation runs reversed and turns back to it. The optional listener
	 * follows the flip's start and end.
	 */
	public void flipCard(View parent, TeamMember memberOrStaff, View first, View second, Animation.AnimationListener l) {
		ViewGroup container = (ViewGroup) first.getParent();
		FlipAnimation flipAnimation = new FlipAnimation(first, second);

		// set reversed
		if( first.getVisibility()==View.GONE ) {
			flipAnimation.reverse();
		}
		if( l!=null ) {
			flipAnimation.setAnimationListener(l);
		}
		container.startAnimation(flipAnimation);
	}

	/**
	 * Selects which team DWFManager returns for every list and update call; it is set from the
	 * fragment arguments.
	 */
	private boolean isHome;

	public void updateUI() {

		Team team = DWFManager.getTeam(isHome);
		// The team is saved through the live activity before the list redraws, so the stored copy
		// matches what is shown.
		team.save(getLiveActivity());

		((RecyclerView)findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
	}

	public void setTeamMember(TeamMember member) {

		DWFLiveActivity activity = getLiveActivity();

		// Returns quietly when the fragment is not attached to an activity.
		if( activity==null ) {
			return;
		}

		// Only players are checked: if any selected event is a yellow or red card, an alert is
		// shown and the member is not assigned. Staff members skip this check.
		if ( !(member.isStaff()) ) {
			for (DWFMatchEvent event : getLiveActivity().getSelectedEvents()) {
				if(event.getMatchEvent() != null && ( event.getMatchEvent() == MatchEvent.YELLOW || event.getMatchEvent() == MatchEvent.RED ) ){
					Util.showText(getActivity(), R.string.player_cannot_get_card, Style.ALERT);
					return;
				}
			}
		}

		// The side's team is passed along with the member, so the activity knows which team the
		// pick came from.
		activity.setTeamMember( DWFManager.getTeam(isHome), member);
	}

	/**
	 * Casts the host, so this fragment must live inside a DWFLiveActivity.
	 */
	private DWFLiveActivity getLiveActivity() {
		return (DWFLiveActivity) getActivity();
	}

}
