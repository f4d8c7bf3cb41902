/*
 * Shows one training session as a scrolling list: a header with date, time, location, dressing
 * room, remarks, the user's presence buttons, presence totals and a club ad, followed by a
 * trainers section. The training item comes from the arguments bundle, and the attendee group is
 * loaded through Cache into `group`. Each load ends in refreshList, which redraws the list, and
 * rebinding the header recomputes the totals and `userAttendee`. A presence tap sends the user's
 * new status through TrainingAsync and reloads the group. Tapping an attendee card flips it into
 * `selectedAttendees`, and while any are selected an action mode offers SMS or e-mail to them.
 */
package com.priverix.sportlinked.training;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemTraining;
import com.priverix.sportlinked.model.TrainingAttendee;
import com.priverix.sportlinked.model.TrainingGroup;
import com.priverix.sportlinked.program.ProgramFragment;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.FlipAnimation;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.RecyclerViewAdapterSection;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.AdViewHolder;
import com.priverix.sportlinked.viewholder.TrainingAttendeeViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class TrainingDetailsFragment extends AnalyticsAppCompatFragment implements DetailFragment
{
	/**
	 * Parsed from the arguments in setArguments and read by the title, the header binding, every
	 * load and every presence update, so arguments must be set before any of those run.
	 */
	private ProgramItemTraining programItem;
	/**
	 * Null until the first cache load delivers; while null, updatePresenceViews does nothing and
	 * the trainers section is empty.
	 */
	private TrainingGroup group;
	/**
	 * Attendees whose cards show their back side. Adding the first one starts the action mode,
	 * removing the last one finishes it, and destroying the mode clears the list.
	 */
	private List<TrainingAttendee> selectedAttendees = new ArrayList<>();
	/**
	 * The logged-in user's own attendee, assigned in updatePresenceViews; while null, presence
	 * taps and the stats links do nothing.
	 */
	private TrainingAttendee userAttendee;

    @Override
    public int getTitle()
    {
        return R.string.training;
    }

    @Override
    public String getDynamicTitle()
    {
        return programItem.getTrainingSchema().getName();
    }

    @Override
	public void setArguments(Bundle args)
	{
		super.setArguments(args);

		programItem = ProgramItemTraining.fromBundle(args);
	}

    @Override
    public int getRootLayout ()
    {
        return R.layout.fragment_recycleview;
    }

    @Override
    public void initUIAfterActionBar ()
    {
        if (getActivity() != null)
        {
            RecyclerView list = (RecyclerView) findViewById(R.id.list);
            list.setNestedScrollingEnabled(false);
            // Attendees are laid out in a single vertical column, with divider lines added by the
            // item decoration below.
            list.setLayoutManager(new LinearLayoutManager(getActivity()));
            list.setAdapter(new TrainingAttendeeAdapter());
            list.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        }
    }

    /**
     * The reload flag is passed straight to Cache.getOrLoad. onResume, a successful save and the
     * end of the action mode pass true; the presence error paths pass false.
     */
    private void loadTrainingGroup(final Activity activity, boolean reload)
    {
        Cache.getOrLoad(Cache.CacheType.TrainingGroup, activity, reload, false, new Async.CacheListener()
        {
            public void onGroupLoaded(final TrainingGroup group)
            {
                // Assigning the group and refreshing the list both happen on the UI thread,
                // whichever thread calls the listener, because refreshList touches views.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        TrainingDetailsFragment.this.group = group;

                        refreshList();
                    }
                });
            }

            @Override
            public void done(Object returnValue) {
                onGroupLoaded((TrainingGroup) returnValue);
            }

            // A failed load leaves the previous group and the list as they were, with no message.
            @Override
            public void error() {

            }
        }, programItem);
    }

    /**
     * `v` is the tapped presence button, and its id picks the new status. A locked attendee who is
     * not a trainer is refused with an info message before anything is sent.
     */
    private void updatePresence(final Activity activity, View v)
    {
        if (activity == null || userAttendee == null)
            return;
        else if (userAttendee.isLocked() && !userAttendee.isTrainer())
        {
            Util.showText(activity, R.string.change_training_presence_not_allowed, Style.INFO);
            return;
        }

        // The three buttons stay disabled until a reload rebinds the header, where
        // updatePresenceViews enables them again. Every response path below reloads, so they do
        // come back on.
        findViewById(R.id.present).setEnabled(false);
        findViewById(R.id.reserve).setEnabled(false);
        findViewById(R.id.absent).setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.saving));
        progressDialog.show();

    	TrainingGroup updateGroup = new TrainingGroup();

        // The status is set on the local userAttendee object before sending, so the request
        // carries the new value.
        switch (v.getId())
        {
        	case R.id.present:
        		userAttendee.setPresent();
        		break;
        	case R.id.reserve:
        		userAttendee.setReserve();
        		break;
        	case R.id.absent:
        		userAttendee.setAbsent();
        		break;
        }

    	updateGroup.add(userAttendee);

		// On success the returned document is cached and the group is reloaded with reload true.
		// Both error paths dismiss the dialog, report the problem and reload with reload false.
		TrainingAsync.updatePresence(activity, programItem, userAttendee, new Async.WebserviceListener()
        {
            @Override
            public void onResult(Navajo result)
            {
            	Cache.save(Cache.CacheType.TrainingGroup, result, programItem, activity);
        		loadTrainingGroup(activity, true);
        		progressDialog.dismiss();
            }

            @Override
            public void onError(int errorMessageId, Style style)
            {
            	progressDialog.dismiss();
                Util.showText(activity, errorMessageId, style);
                loadTrainingGroup(activity, false);
            }

            @Override
            public void onConditionErrors(Message conditionErrors)
            {
            	progressDialog.dismiss();
                Report.conditionErrors(activity, conditionErrors);
                loadTrainingGroup(activity, false);
            }
        });
    }

	/**
	 * Recomputes the header from `group`, given the header view. userAttendee is first looked up
	 * with getUserMember; inside the loop, if the user is a Person, any attendee with the same
	 * person id replaces it.
	 */
	private void updatePresenceViews(View view)
	{
		Activity activity = getActivity();

		if(activity == null || group == null)
			return;

		view.findViewById(R.id.present).setEnabled(true);
        view.findViewById(R.id.reserve).setEnabled(true);
        view.findViewById(R.id.absent).setEnabled(true);

        userAttendee = group.getUserMember(getUser());
        // The lock icon depends on the getUserMember result, which is taken before the loop may
        // replace userAttendee.
        view.findViewById(R.id.locked).setVisibility(userAttendee != null && userAttendee.isLocked() ? View.VISIBLE : View.GONE);

        // Same "GLOBAL"/"presenceShowStaff" preference, default true, that the presence list's
        // show_staff menu item writes.
        boolean showStaff = activity.getSharedPreferences("GLOBAL", 0).getBoolean("presenceShowStaff", true);

        int countPresent = 0, countReserve = 0, countAbsent = 0;

        for (TrainingAttendee attendee : group)
        {
            // Without braces this if covers only the counting chain, so the person-id match below
            // runs for trainers too. Absent is tested first, so each attendee is counted at most
            // once. Example: three present players plus one present trainer with showStaff false
            // gives a present total of 3.
            if(showStaff || !attendee.isTrainer())
	            if (attendee.isAbsent())
	                ++countAbsent;
	            else if (attendee.isPresent())
	                ++countPresent;
	            else if (attendee.isReserve())
	                ++countReserve;

            // Set presence of logged in user
        	if (getUser() instanceof Person && attendee.getPersonId().equals(((Person) getUser()).getPersonId()))
        		userAttendee = attendee;
        }

        ((TextView) view.findViewById(R.id.total_present)).setText(String.valueOf(countPresent));
        ((TextView) view.findViewById(R.id.total_reserve)).setText(String.valueOf(countReserve));
        ((TextView) view.findViewById(R.id.total_absent)).setText(String.valueOf(countAbsent));

    	// The current status button gets a light icon on a coloured circle (green, yellow or red),
    	// and the other two get a coloured icon on a plain circle.
    	if (userAttendee != null)
    	{
	        ((ImageView) view.findViewById(R.id.present)).setImageResource(userAttendee.isPresent() ? R.drawable.check_large_light : R.drawable.check_positive_color);
	        view.findViewById(R.id.present).setBackgroundResource(userAttendee.isPresent() ? R.drawable.circle_green : R.drawable.circle);

	        ((ImageView) view.findViewById(R.id.reserve)).setImageResource(userAttendee.isReserve() ? R.drawable.question_large_light : R.drawable.question_neutral_color);
	        view.findViewById(R.id.reserve).setBackgroundResource(userAttendee.isReserve() ? R.drawable.circle_yellow : R.drawable.circle);

	        ((ImageView) view.findViewById(R.id.absent)).setImageResource(userAttendee.isAbsent() ? R.drawable.cross_large_light : R.drawable.cross_negative_color);
	        view.findViewById(R.id.absent).setBackgroundResource(userAttendee.isAbsent() ? R.drawable.circle_red : R.drawable.circle);
    	}
	}

    /**
     * Casts the activity to NavigationActivity outside the try. In dual-column mode it also
     * refreshes the ProgramFragment in content_frame, and any exception there, such as another
     * fragment type in that frame, is swallowed.
     */
    private void refreshList()
    {
    	FragmentActivity activity = getActivity();

    	if (activity != null)
    	{
	        if(((NavigationActivity)activity).isDualColumn())
	        {
	            try
	            {
		        	ProgramFragment programFragment = (ProgramFragment) ((NavigationActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
		            programFragment.refreshImpl(true, activity);
	            }
	            catch (Exception e)
	            {
	            }
	        }

	        ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
    	}
    }

	/**
	 * Reloads on every resume. Finishing a leftover action mode calls onDestroyActionMode, which
	 * clears the selection and reloads again.
	 */
	@Override
	public void onResume()
    {
		super.onResume();
		loadTrainingGroup(getActivity(), true);

		if(actionMode != null)
			actionMode.finish();
	}

	/**
	 * A hidden front image means the card is currently selected, so the flip runs in reverse. The
	 * selection list changes only when the animation ends.
	 */
	protected void flipCard(final View cardView, final TrainingAttendee attendee)
	{
		final View image = cardView.findViewById(R.id.image);
		final View backImage = cardView.findViewById(R.id.back);
		FlipAnimation flipAnimation = new FlipAnimation(image, backImage);
		final boolean wasSelected = image.getVisibility() == View.GONE;
		if (wasSelected)
			flipAnimation.reverse();
		flipAnimation.setAnimationListener(new Animation.AnimationListener()
		{
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            	if (wasSelected)
            	{
            		selectedAttendees.remove(attendee);
            		if (selectedAttendees.size() == 0 && actionMode != null)
            			actionMode.finish();
            	}
            	else
            	{
            		selectedAttendees.add(attendee);
            		// Reaching exactly one selection starts the action mode, and
            		// onCreateActionMode stores it in actionMode.
            		if (selectedAttendees.size() == 1)
            			((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
            	}

        		// Invalidating makes onPrepareActionMode run again, which reapplies the bar
        		// colour.
        		if(actionMode != null && selectedAttendees.size() != 0)
        			actionMode.invalidate();

            	cardView.findViewById(R.id.row).setBackgroundColor(getResources().getColor(selectedAttendees.contains(attendee) ? R.color.list_item_edit_selected : R.color.transparent));
            }
        });
		((ViewGroup)image.getParent()).startAnimation(flipAnimation);
	}

	ActionMode.Callback actionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Colours the bar by finding the close button, first by the framework id and then by
			// the app's own id, and painting its parent with the primary colour. This runs 10 ms
			// later in a posted Runnable, and nothing happens if neither id is found.
			final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();

			// Set the background color of the action mode bar to the primary color
            decorView.postDelayed(new Runnable()
            {
            	public void run()
            	{
            		int closeButtonId = getResources().getIdentifier("action_mode_close_button", "id", "android");
	    			View closeButton = decorView.findViewById(closeButtonId);

	    			if (closeButton == null)
	    				closeButton = decorView.findViewById(R.id.action_mode_close_button);

	    			if (closeButton != null)
	    				((View) closeButton.getParent()).setBackgroundColor(getResources().getColor(R.color.primary));
            	}
            }, 10);

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Clearing the selection and reloading rebinds every card, so onBindAttendee shows
			// each one front side up again.
			actionMode = null;
    		selectedAttendees.clear();

			FragmentActivity activity = getActivity();
			if (activity != null)
				loadTrainingGroup(activity, true);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.training_cab, menu);
			actionMode = mode;
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			Activity activity = getActivity();
			if(activity == null)
				return true;

		    switch(item.getItemId())
		    {
		    	case R.id.sms:
		    		// The phone lists of all selected attendees are appended to a single "smsto:"
		    		// URI. If a lookup throws, its message is shown and false is returned before
		    		// mode.finish(), so the action mode stays open.
		    		String smstoUri = "smsto:";

		    		try
		    		{
			    		for(TrainingAttendee attendee : selectedAttendees)
			    			smstoUri += attendee.getPhoneList(activity);
		    		}
		    		catch(Exception e)
		    		{
		    			Util.showText(activity, e.getMessage(), Style.INFO);
		    			return false;
		    		}

		    		Uri uri = Uri.parse(smstoUri);
		    		Intent i = new Intent(Intent.ACTION_SENDTO, uri);

		    		try
		    		{
		    			activity.startActivity(i);
		    		}
		    		catch(ActivityNotFoundException e)
		    		{
		    			// With no SMS app the user gets an info message, and the action mode still
		    			// finishes below.
		    			Util.showText(activity, R.string.no_sms_app_installed, Style.INFO);
		    		}
		    		break;
		    	case R.id.mail:
		    		// Addresses of all selected attendees go into EXTRA_EMAIL, with the training
		    		// schema name as the subject, through a chooser. A lookup failure is handled
		    		// the same way as for SMS.
		    		List<String> eMailList = new ArrayList<>();

		    		try
		    		{
			    		for(TrainingAttendee attendee : selectedAttendees)
			    			eMailList.addAll(attendee.getEmailAddresses(activity));
		    		}
		    		catch(Exception e)
		    		{
		    			Util.showText(activity, e.getMessage(), Style.INFO);
		    			return false;
		    		}

		    		Intent eMailIntent = new Intent(Intent.ACTION_SEND);
		    		eMailIntent.setType("plain/text");

		    		eMailIntent.putExtra(Intent.EXTRA_EMAIL, eMailList.toArray(new String[eMailList.size()]));
		    		eMailIntent.putExtra(Intent.EXTRA_SUBJECT, programItem.getTrainingSchema().getName());
		    		activity.startActivity(Intent.createChooser(eMailIntent, activity.getString(R.string.send_message)));
		    		break;
		    }

			// Any item that reaches this point, including an unknown id, ends the action mode and
			// so triggers onDestroyActionMode.
			mode.finish();
			return true;
		}
	};

	/**
	 * The list has the training header as its filter row, then a single section of trainers under
	 * a titled header row.
	 */
	class TrainingAttendeeAdapter extends AdvancedRecyclerViewAdapter
	{
		public TrainingAttendeeAdapter()
		{
			super(true, true);
		}

		@Override
		public List<RecyclerViewAdapterSection<TrainingAttendee>> getSections()
		{
			List<RecyclerViewAdapterSection<TrainingAttendee>> sections = new ArrayList<>();
			sections.add(new RecyclerViewAdapterSection<TrainingAttendee>()
			{
				@Override
				public String getTitle()
				{
					return getString(R.string.trainer_allcaps);
				}

				@Override
				public List<TrainingAttendee> getSectionItems()
				{
					// An empty list stands in until the group has loaded.
					return group == null ? new ArrayList<>() : group.getTrainers();
				}
			});
			return sections;
		}

		@Override
		public int getFilterLayout()
		{
			return R.layout.header_training_details;
		}

        @Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getHeaderLayout()
		{
			return R.layout.list_item_header;
		}

		@Override
		public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup viewGroup, int viewType)
		{
			return createAttendeeViewHolder(viewGroup, viewType);
		}

		/**
		 * Each header bind re-attaches the click listeners and calls updatePresenceViews, so the
		 * totals and buttons follow the current `group`.
		 */
		@Override
		public void onBindFilterViewHolder(final RecyclerView.ViewHolder viewHolder)
		{
			// Day
			((TextView) viewHolder.itemView.findViewById(R.id.day)).setText(DateUtil.getFormattedDayNameWithNumberAndMonth(programItem.getTimestamp()));

			// Time
			((TextView) viewHolder.itemView.findViewById(R.id.time)).setText(programItem.isAllDay() ? getString(R.string.all_day) : (DateUtil.getFormattedTime(programItem.getStartTime()) + " - " + DateUtil.getFormattedTime(programItem.getEndTime()) + " " + getString(R.string.hour)));

			// Location
			((TextView) viewHolder.itemView.findViewById(R.id.training_location)).setText(programItem.getLocationWithoutDressingRoom());

			// Dressing room
			((TextView) viewHolder.itemView.findViewById(R.id.dressing_room)).setText(programItem.getDressingRoom());

			// Remarks
			((TextView) viewHolder.itemView.findViewById(R.id.remarks)).setText(programItem.getRemarks());

			// All three presence buttons share one listener, and updatePresence tells them apart
			// by view id.
			View.OnClickListener presenceClickListener = new View.OnClickListener()
			{
		        @Override
		        public void onClick(View view)
		        {
		        	updatePresence(getActivity(), view);
		        }
		    };

		    // Presence options
			viewHolder.itemView.findViewById(R.id.present).setOnClickListener(presenceClickListener);
			viewHolder.itemView.findViewById(R.id.reserve).setOnClickListener(presenceClickListener);
			viewHolder.itemView.findViewById(R.id.absent).setOnClickListener(presenceClickListener);

			// Stats
			View.OnClickListener statsClickListener = new View.OnClickListener()
			{
		        @Override
		        public void onClick(View view)
		        {
		        	final Activity activity = getActivity();
		            // The stats links open TrainingPresenceListFragment. This fragment's own
		            // arguments bundle, enlarged with the user's attendee and the group, is passed
		            // on as-is, so it still holds the program item that the new fragment parses.
		            if (activity != null && userAttendee != null)
					{
			        	activity.runOnUiThread(new Runnable()
			        	{
							@Override
							public void run()
							{
								Fragment fragment = new TrainingPresenceListFragment();
					    	    getArguments().putAll(userAttendee.asBundle());
					    	    getArguments().putAll(group.asBundle());
								fragment.setArguments(getArguments());
				                openFragment(fragment);
							}
			        	});
					}
		        }
		    };

			viewHolder.itemView.findViewById(R.id.total_present).setOnClickListener(statsClickListener);
			viewHolder.itemView.findViewById(R.id.total_reserve).setOnClickListener(statsClickListener);
			viewHolder.itemView.findViewById(R.id.total_absent).setOnClickListener(statsClickListener);
			viewHolder.itemView.findViewById(R.id.full_list).setOnClickListener(statsClickListener);

			updatePresenceViews(viewHolder.itemView);

			// Ads
	        final ViewGroup adLayout = (ViewGroup) viewHolder.itemView.findViewById(R.id.ad);

            // The ad is built only while its container is not yet visible, so later rebinds of the
            // header don't add it again. removeAllViews clears whatever the container held before
            // the first fill.
            if (adLayout.getVisibility() != View.VISIBLE)
            {
            	adLayout.setVisibility(View.VISIBLE);
            	adLayout.removeAllViews();

				AdViewHolder adViewHolder = new AdViewHolder(adLayout);
				adViewHolder.fillWith(TrainingDetailsFragment.this, new Ad("clubhoofdsponsor", programItem.getTrainingSchema().getClubId()), false);
				adLayout.addView(adViewHolder.itemView);
            }
		}

		public TrainingAttendeeViewHolder createAttendeeViewHolder(ViewGroup parent, int viewType)
		{
			return new TrainingAttendeeViewHolder(parent);
		}

		/**
		 * Binding restores the selected look from selectedAttendees, so a recycled view shows the
		 * right side and background whatever its previous attendee was.
		 */
		public void onBindAttendee(final TrainingAttendeeViewHolder holder, final TrainingAttendee attendee)
		{
			holder.fillWith(TrainingDetailsFragment.this, attendee, false,
			new View.OnClickListener()
			{
		        @Override
		        public void onClick(View view)
		        {
		        	flipCard(holder.itemView, attendee);
		        }
		    });

			holder.itemView.findViewById(R.id.row).setBackgroundColor(getResources().getColor(selectedAttendees.contains(attendee) ? R.color.list_item_edit_selected : R.color.transparent));
			holder.itemView.findViewById(R.id.image).setVisibility(selectedAttendees.contains(attendee) ? View.GONE : View.VISIBLE);
	        holder.itemView.findViewById(R.id.back).setVisibility(selectedAttendees.contains(attendee) ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onBindContentViewHolder(RecyclerView.ViewHolder viewHolder, Object item)
		{
			onBindAttendee((TrainingAttendeeViewHolder) viewHolder, (TrainingAttendee) item);
		}
	}
}
