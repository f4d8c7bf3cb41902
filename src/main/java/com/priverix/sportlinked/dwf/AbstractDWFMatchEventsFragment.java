/*
 * Lists match events in a RecyclerView with an add row, and lets the user select events by
 * flipping their cards so they can be removed. The add row opens DWFMatchEventCreateFragment with
 * a new event preset by subclass hooks: event type, title and an optional team. updateFiltered,
 * supplied by subclasses, decides which events fill the list. The adapter binding, flipCard and
 * the action-mode callback all share selectedEvents. The first selection starts a contextual
 * action mode, removing the last selection finishes it, and the remove action deletes every
 * selected event from DWFManager's list. The parent fragment is cast to DWFMatchEventFragment so
 * it can share the action mode and be refreshed.
 */
package com.priverix.sportlinked.dwf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.AddRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.FlipAnimation;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.MatchEventViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDWFMatchEventsFragment extends DWFBaseFragment {

	/**
	 * Filled from the arguments in setArguments and copied into each new event.
	 */
	protected ProgramItemMatch match = null;
	private List<DWFMatchEvent> selectedEvents = new ArrayList<DWFMatchEvent>();
	/**
	 * The same list object goes to the adapter and to updateFiltered. Subclasses refill it, then
	 * updateUI notifies the adapter.
	 */
	private List<DWFMatchEvent> matchEvents;

	protected CompetitionDataForUser competitionDataForUser;

	public AbstractDWFMatchEventsFragment() {
		this.matchEvents = new ArrayList<DWFMatchEvent>();
		setHasOptionsMenu(true);
	}

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.remove_from_selection:
				// Removes each selected event from DWFManager's event list, then re-filters this
				// list.
				for (DWFMatchEvent selectedEvent : selectedEvents) {
					DWFManager.getMatchEvents(false).remove(selectedEvent);
				}
				updateUI();
				// Any exception from refreshing the parent is swallowed, for example when the
				// parent is not a DWFMatchEventFragment.
				try {
					((DWFMatchEventFragment)getParentFragment()).updateUI();
				} catch (Exception e) {
				}
				selectedEvents.clear();
				break;
			default:
				break;
			}
			// Every action, handled or not, ends the mode, which triggers onDestroyActionMode.
			mode.finish();
			return true;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getActivity().getMenuInflater().inflate(R.menu.match_events_cab, menu);
			// Stored so flipCard can later invalidate or finish this mode.
			actionMode = mode;
			return true;
		}

		// Clearing the selection and rebinding puts every card back on its front with a
		// transparent row.
		public void onDestroyActionMode(ActionMode mode) {
			((DWFMatchEventFragment)getParentFragment()).setActionMode(null);
			selectedEvents.clear();
			updateUI();
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			final ViewGroup decorView = (ViewGroup)getActivity().getWindow().getDecorView();
			// The close-button lookup is posted 10 ms later, after this callback has returned, so
			// the mode's views are searched for after they are set up.
			decorView.postDelayed(new Runnable() {
				@Override
				public void run() {

					// The platform's own close-button id is resolved by name at runtime.
					int identifier = getResources().getIdentifier("action_mode_close_button", "id", "android");
					View child = decorView.findViewById(identifier);

					// Fall back to the support library's close button
					if (child == null) {
						child = decorView.findViewById(R.id.action_mode_close_button);
					}
					if (child != null) {
						((View)child.getParent()).setBackgroundColor(getResources().getColor(R.color.primary_dwf));
					}
				}
			}, 10);
			((DWFMatchEventFragment)getParentFragment()).setActionMode(mode);
			// The mode title shows how many events are selected. invalidate() reruns this method
			// after each change.
			Util.setActionModeTitle(getActivity(), actionMode, selectedEvents.size());
			return false;
		}
	};

	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
		match = ProgramItemMatch.fromBundle(bundle);
	}

	@Override
	final public int getRootLayout() {
		return R.layout.fragment_match_events_items;
	}

	@Override
	final public void initUIAfterActionBar() {
		((RecyclerView)findViewById(R.id.items)).setNestedScrollingEnabled(false);
		((RecyclerView)findViewById(R.id.items)).setLayoutManager(new LinearLayoutManager(getActivity()));
		((RecyclerView)findViewById(R.id.items)).setAdapter(new MatchEventAdapter());
		((RecyclerView)findViewById(R.id.items)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
		// Subclass hook that runs after the list is set up and before the first fill.
		initUIAfterList();
		updateUI();
	}

	public void initUIAfterList() {
	}

	class MatchEventAdapter extends AddRecyclerViewAdapter {

		public MatchEventAdapter() {
			// Tapping the add row opens the create screen.
			super(matchEvents, true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCreateMatchEvent();
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			return new MatchEventViewHolder(parent);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, Object data) {
			bindMatchEvent(holder, (DWFMatchEvent)data);
		}

		/**
		 * Binding restores the selection state on recycled views. Selected events show the back
		 * view and the highlighted row, unselected ones show the image and a transparent row.
		 */
		public void bindMatchEvent(final RecyclerView.ViewHolder holder, final DWFMatchEvent matchEvent) {
			holder.itemView.findViewById(R.id.image).setVisibility(
					selectedEvents.contains(matchEvent) ? View.GONE : View.VISIBLE);
			holder.itemView.findViewById(R.id.back).setVisibility(
					selectedEvents.contains(matchEvent) ? View.VISIBLE : View.GONE);
			holder.itemView.findViewById(R.id.row)
					.setBackgroundColor(
							getResources().getColor(
									selectedEvents.contains(matchEvent) ? R.color.list_item_edit_selected_dwf
											: R.color.transparent));
			((MatchEventViewHolder)holder).fillWith(
					AbstractDWFMatchEventsFragment.this,
					matchEvent,
					matchEvents,
					DWFManager.getHomeTeam(),
					DWFManager.getAwayTeam(),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							flipCard(holder.itemView, matchEvent, holder.itemView.findViewById(R.id.image),
									holder.itemView.findViewById(R.id.back));
						}
					}, false);
		}

	}

	/**
	 * Default: no team is preset on new events. Subclasses may override this.
	 */
	protected Team getTeam() {
		return null;
	}

	protected final void updateUI() {
		// The list must be refilled before notifying, or the adapter shows stale rows.
		updateFiltered(matchEvents);
		((RecyclerView)findViewById(R.id.items)).getAdapter().notifyDataSetChanged();
	}

	protected abstract void updateFiltered(List<DWFMatchEvent> matchEvents);

	protected abstract MatchEvent getMatchEvent();

	protected abstract int getAddTitleId();

	protected final void openCreateMatchEvent() {
		// Type and team are set only when the subclass provides them. Otherwise the event keeps
		// what its constructor gives.
		DWFMatchEvent matchEvent = new DWFMatchEvent(match);
		if (getMatchEvent() != null) {
			matchEvent.setMatchEvent(getMatchEvent());
		}
		if (getTeam() != null) {
			matchEvent.setTeam(getTeam());
		}
		// Copies this fragment's arguments, which carry the match, and adds the new event and the
		// title id for the create screen.
		Bundle arguments = new Bundle(getArguments());
		arguments.putAll(matchEvent.asBundle());
		arguments.putInt("titleId", getAddTitleId());
		Fragment fragment = new DWFMatchEventCreateFragment();
		fragment.setArguments(arguments);
		openFragment(fragment);
	}

	protected void flipCard(final View container, final DWFMatchEvent event, View visibleView, View hiddenView) {
		ViewGroup root = (ViewGroup)visibleView.getParent();

		FlipAnimation flipAnimation = new FlipAnimation(visibleView, hiddenView);
		// A card counts as selected when its front image is GONE, because the back is showing. The
		// flip is then reversed.
		boolean wasSelected = visibleView.getVisibility() == View.GONE;

		if (wasSelected) {
			flipAnimation.reverse();
		}

		flipAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Selection changes only once the animation ends. Deselecting the last event
				// finishes the mode, and onDestroyActionMode then clears and refreshes the list.
				if (wasSelected) {
					selectedEvents.remove(event);
					if (selectedEvents.size() == 0) {
						if (actionMode != null) {
							actionMode.finish();
						}
					}
				} else {
					selectedEvents.add(event);
					// Only the first selection starts the action mode. onCreateActionMode stores
					// it in actionMode.
					if (selectedEvents.size() == 1) {
						((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
					}
				}
				// invalidate reruns onPrepareActionMode, which refreshes the selected count in the
				// title.
				if (actionMode != null && selectedEvents.size() != 0) {
					actionMode.invalidate();
				}
				// No rebind happens after a flip, so the row colour is set here directly from the
				// new selection state.
				container.findViewById(R.id.row).setBackgroundColor(
						getResources().getColor(
								selectedEvents.contains(event) ? R.color.list_item_edit_selected_dwf
										: R.color.transparent));
			}

		});

		root.startAnimation(flipAnimation);
	}

	/**
	 * The default handles no menu item and returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item, FragmentActivity activity,
			DWFMatchEventFragment dwfMatchEventFragment) {
		return false;
	}

}
