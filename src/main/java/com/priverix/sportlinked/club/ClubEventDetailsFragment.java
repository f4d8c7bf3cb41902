/*
 * Shows one club event's details and lets the signed-in user answer whether they will attend.
 * setArguments reads the event from the bundle. refreshGroup, called on resume, after a save and
 * when action mode ends, loads the event's attendee group through Cache and stores it on the UI
 * thread before calling refreshList. refreshList rebinds the adapter, whose header shows the event
 * details, presence counts and the user's buttons, and whose single section lists the group's
 * managers. A presence tap changes the user's attendee locally and saves it through ClubAsync,
 * then reloads on success or restores the old answer on failure. Tapping a manager row flips its
 * card and toggles selection, which starts and ends a contextual action mode for mailing or
 * texting the selected attendees.
 */
package com.priverix.sportlinked.club;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import com.priverix.sportlinked.model.ClubAttendee;
import com.priverix.sportlinked.model.ClubEventGroup;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemClubEvent;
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
import com.priverix.sportlinked.viewholder.ClubAttendeeViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class ClubEventDetailsFragment extends AnalyticsAppCompatFragment implements DetailFragment {

    /**
     * The event being shown, set only by setArguments; titles, header binding and saving all read
     * it, so arguments must be set before the fragment is used.
     */
    private ProgramItemClubEvent clubEvent;
    /**
     * Last loaded attendee group, null until the first load finishes; the header binding and the
     * manager section treat null as nothing to show.
     */
    private ClubEventGroup eventGroup;
    /**
     * Attendees whose card currently shows its back; it changes only when a flip animation ends,
     * and its size decides when action mode starts and finishes.
     */
    private List<ClubAttendee> selectedAttendees = new ArrayList<>();
    /**
     * The user's own entry in eventGroup, found again on every header bind; while null, presence
     * taps and the count and full-list clicks do nothing.
     */
    private ClubAttendee userAttendee;
    // The attendee bindPresenceViews added for a user not yet in the group.
    private ClubAttendee localAttendee;

    @Override
    public int getTitle() {
        return R.string.club_event;
    }

    @Override
    public String getDynamicTitle() {
        return clubEvent.getName();
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // The same bundle must carry a ProgramItemClubEvent; the count and full-list listener
        // later adds to this bundle and hands it to the presence list fragment.
        clubEvent = ProgramItemClubEvent.fromBundle(bundle);
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_recycleview;
    }

    @Override
    public void initUIAfterActionBar() {
        final Activity activity = getActivity();
        if (activity != null) {
            ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
            ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
            ((RecyclerView) findViewById(R.id.list)).setAdapter(new ClubAttendeeAdapter());
            ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        }
    }

    /**
     * The group is keyed by clubEvent, and every call in this file passes forceLoad true. The
     * result is posted with runOnUiThread, so eventGroup is written and the list rebound on the UI
     * thread. error() does nothing, which leaves the previously shown group in place.
     */
    private void refreshGroup(final Activity activity, boolean forceLoad) {
        Cache.getOrLoad(Cache.CacheType.ClubEventGroup, activity, forceLoad, false, new Async.CacheListener() {
            @Override
            public void done(Object data) {
                showGroup((ClubEventGroup) data);
            }

            public void showGroup(final ClubEventGroup data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned before refreshList so the rebound header and manager section
                        // read the new group.
                        eventGroup = data;
                        refreshList();
                    }
                });
            }

            @Override
            public void error() {
            }

        }, clubEvent);
    }

    /**
     * A locked answer may be changed only by a manager. Otherwise the three buttons are disabled
     * and a non-cancelable dialog is shown, so a second tap cannot start a second save. The new
     * state is set on userAttendee before the request, so the request carries it. Example: a
     * present user taps absent; setAbsent runs and the request is sent. On failure, onSaveFailed
     * receives wasPresent true and calls setPresent.
     */
    private void updatePresence(final Activity activity, View view) {
        if (activity == null || userAttendee == null)
            return;

        if (userAttendee.isLocked() && !userAttendee.isManager())
            Util.showText(activity, R.string.change_clubevent_presence_not_allowed, Style.INFO);
        else {
            // These buttons are enabled again only by bindPresenceViews, which runs through
            // refreshList on both the success path (after the reload) and the failure path.
            findViewById(R.id.present).setEnabled(false);
            findViewById(R.id.reserve).setEnabled(false);
            findViewById(R.id.absent).setEnabled(false);
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.saving));
            progressDialog.show();
            final ClubEventGroup tempGroup = new ClubEventGroup();
            // Kept so a failed save can put the attendee back as it was.
            final ClubAttendee attendee = userAttendee;
            // The three flags are read before the switch changes the state, so they hold the
            // answer as it was before the tap.
            final boolean wasPresent = attendee.isPresent();
            final boolean wasReserve = attendee.isReserve();
            final boolean wasAbsent = attendee.isAbsent();

            // The clicked button's id picks the new state. Any other id leaves the state as it is,
            // but the request is still sent.
            switch (view.getId()) {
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
            tempGroup.add(userAttendee);

            // On success the response is saved as the event's cached group, and a forced reload
            // then shows the server's data. The dialog is dismissed right after that reload
            // starts.
            ClubAsync.updatePresence(activity, clubEvent, userAttendee, new Async.WebserviceListener() {
                @Override
                public void onResult(Navajo navajo) {
                    Cache.save(Cache.CacheType.ClubEventGroup, navajo, clubEvent, activity);
                    refreshGroup(activity, true);
                    progressDialog.dismiss();
                }

                @Override
                public void onError(int string, Style style) {
                    // Both failure paths dismiss the dialog, report the problem and then roll back
                    // through onSaveFailed.
                    progressDialog.dismiss();
                    Util.showText(activity, string, style);
                    onSaveFailed(activity, attendee, wasPresent, wasReserve, wasAbsent);
                }

                @Override
                public void onConditionErrors(Message message) {
                    progressDialog.dismiss();
                    Report.conditionErrors(activity, message);
                    onSaveFailed(activity, attendee, wasPresent, wasReserve, wasAbsent);
                }
            });
        }
    }

    /**
     * Runs on the UI thread: puts the attendee back as it was before the failed save (a local
     * attendee without an answer is taken out again, the next bind adds a fresh one) and rebinds
     * the header, which enables the presence buttons again.
     */
    private void onSaveFailed(final Activity activity, final ClubAttendee attendee, final boolean wasPresent, final boolean wasReserve, final boolean wasAbsent) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The checks run absent, then present, then reserve, the same priority the header
                // uses when it counts. The attendee is removed only when it had no answer and is
                // the locally added one, so an unanswered placeholder does not stay in the group.
                if (wasAbsent)
                    attendee.setAbsent();
                else if (wasPresent)
                    attendee.setPresent();
                else if (wasReserve)
                    attendee.setReserve();
                else if (attendee == localAttendee && eventGroup != null)
                    eventGroup.remove(attendee);
                refreshList();
            }
        });
    }

    /**
     * Rebuilds the header from eventGroup. It enables the buttons, finds the user's attendee and
     * adds a placeholder when needed, counts answers per state and colours the buttons. Without an
     * activity or a group it returns before enabling anything, so buttons disabled by a save stay
     * disabled.
     */
    private void bindPresenceViews(View view) {
        Activity activity = getActivity();
        if (activity == null || eventGroup == null)
            return;

        int totalPresent = 0;
        int totalReserved = 0;
        int totalAbsent = 0;
        view.findViewById(R.id.present).setEnabled(true);
        view.findViewById(R.id.reserve).setEnabled(true);
        view.findViewById(R.id.absent).setEnabled(true);
        // The group's own lookup result; the loop below can replace it with a match by person id.
        userAttendee = eventGroup.getUserMember(getUser());
        view.findViewById(R.id.locked).setVisibility(userAttendee != null && userAttendee.isLocked() ? View.VISIBLE : View.GONE);

        // Only for events that invite everybody and only when the user is a Person. The new
        // attendee is added to eventGroup itself, so a later save and the counts see it. It lasts
        // until refreshGroup replaces the group.
        if (clubEvent.isEverybodyInvited() && userAttendee == null && getUser() instanceof Person) {
            userAttendee = new ClubAttendee((Person) getUser());
            localAttendee = userAttendee;
            eventGroup.add(userAttendee);
        }

        // Defaults to true, so managers are counted unless the GLOBAL preference turns them off.
        // It affects only the totals, not the lookup of the user's attendee.
        boolean showStaff = activity.
                getSharedPreferences("GLOBAL", Context.MODE_PRIVATE)
                .getBoolean("presenceShowStaff", true);

        for (ClubAttendee clubAttendee : eventGroup) {
            // Example: one present manager and two absent members with showStaff false gives
            // present 0, reserve 0, absent 2. An attendee with none of the three states is counted
            // nowhere.
            if ((showStaff || !clubAttendee.isManager())) {
                if (clubAttendee.isAbsent())
                    totalAbsent++;
                else if (clubAttendee.isPresent())
                    totalPresent++;
                else if (clubAttendee.isReserve())
                    totalReserved++;
            }
            // The user is matched by person id across the whole group, and the last match wins
            // over getUserMember's result.
            if (getUser() instanceof Person) {
                if (clubAttendee.getPersonId().equals(((Person) getUser()).getPersonId()))
                    userAttendee = clubAttendee; // Also (re)set the user's attendee from the loaded group
            }
        }

        ((TextView) view.findViewById(R.id.total_present)).setText(String.valueOf(totalPresent));
        ((TextView) view.findViewById(R.id.total_reserve)).setText(String.valueOf(totalReserved));
        ((TextView) view.findViewById(R.id.total_absent)).setText(String.valueOf(totalAbsent));

        // A selected button gets the light icon on a coloured circle and the others get a coloured
        // icon on a plain circle. Without a user attendee this is skipped, and the buttons keep
        // the images they already had.
        if (userAttendee != null) {
            ((ImageView) view.findViewById(R.id.present)).setImageResource(userAttendee.isPresent() ?
                    R.drawable.check_large_light : R.drawable.check_positive_color);
            view.findViewById(R.id.present).setBackgroundResource(userAttendee.isPresent() ?
                    R.drawable.circle_green : R.drawable.circle);

            ((ImageView) view.findViewById(R.id.reserve)).setImageResource(userAttendee.isReserve() ?
                    R.drawable.question_large_light : R.drawable.question_neutral_color);
            view.findViewById(R.id.reserve).setBackgroundResource(userAttendee.isReserve() ?
                    R.drawable.circle_yellow : R.drawable.circle);

            ((ImageView) view.findViewById(R.id.absent)).setImageResource(userAttendee.isAbsent() ?
                    R.drawable.cross_large_light : R.drawable.cross_negative_color);
            view.findViewById(R.id.absent).setBackgroundResource(userAttendee.isAbsent() ?
                    R.drawable.circle_red : R.drawable.circle);
        }
    }

    /**
     * Rebinding the adapter reruns onBindFilterViewHolder, which is where the counts and button
     * states are recomputed. In dual-column mode the program list in content_frame is also
     * refreshed, so it shows the new presence.
     */
    private void refreshList() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            /* In dual-column layout the program list is refreshed as well,
             * so changes in presence show up there*/
            if (((NavigationActivity) activity).isDualColumn()) {
                // Any exception from the cast or the refresh is swallowed, so a non-program
                // fragment in content_frame does not stop the list update below.
                try {
                    ((ProgramFragment)
                            ((NavigationActivity) activity).getSupportFragmentManager().
                                    findFragmentById(R.id.content_frame)).refreshImpl(true, activity);
                } catch (Exception e) {
                    /* Catch cast exception on refresh when the fragment is not a program list*/
                }
            }

            ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Shows a header laid out by getFilterLayout with the event details and presence, followed by
     * one titled section of manager rows.
     */
    class ClubAttendeeAdapter extends AdvancedRecyclerViewAdapter {

        public ClubAttendeeAdapter() {
            super(true, true);
            setSupportsNoResults(false);
        }

        @Override
        public int getFilterLayout() {
            return R.layout.header_clubevent_details;
        }

        @Override
        public void onBindFilterViewHolder(RecyclerView.ViewHolder viewHolder) {
            // The presence card is hidden for events without attendance, but its views are still
            // bound below.
            viewHolder.itemView.findViewById(R.id.presence_card).
                    setVisibility(clubEvent.hasAttendence() ? View.VISIBLE : View.GONE);

            ((TextView) viewHolder.itemView.findViewById(R.id.day)).setText(DateUtil.getFormattedDayNameWithNumberAndMonth(clubEvent.getTimestamp()));
            ((TextView) viewHolder.itemView.findViewById(R.id.time)).setText(clubEvent.isAllDay() ? getString(R.string.all_day) :
                    (DateUtil.getFormattedTime(clubEvent.getStartTime())
                            + " - " + DateUtil.getFormattedTime(clubEvent.getEndTime())
                            + " " + getString(R.string.hour)));
            ((TextView) viewHolder.itemView.findViewById(R.id.event_location)).setText(clubEvent.getLocation());
            ((TextView) viewHolder.itemView.findViewById(R.id.website)).setText(clubEvent.getUrl());
            ((TextView) viewHolder.itemView.findViewById(R.id.remarks)).setText(clubEvent.getRemarks());

            // One listener serves all three buttons; updatePresence tells them apart by view id.
            View.OnClickListener onClickPresenceListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updatePresence(getActivity(), view);
                }
            };

            viewHolder.itemView.findViewById(R.id.present).setOnClickListener(onClickPresenceListener);
            viewHolder.itemView.findViewById(R.id.reserve).setOnClickListener(onClickPresenceListener);
            viewHolder.itemView.findViewById(R.id.absent).setOnClickListener(onClickPresenceListener);

            // Opens the presence list for the counts and the full-list link, and only when the
            // user has an attendee. The new fragment gets this fragment's own argument bundle,
            // extended with the user's attendee and the group.
            View.OnClickListener onClickListListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Activity activity = getActivity();
                    if (activity != null && userAttendee != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Fragment fragment = new ClubEventPresenceListFragment();
                                getArguments().putAll(userAttendee.asBundle());
                                getArguments().putAll(eventGroup.asBundle());
                                fragment.setArguments(getArguments());
                                openFragment(fragment);
                            }
                        });
                    }
                }
            };

            viewHolder.itemView.findViewById(R.id.total_present).setOnClickListener(onClickListListener);
            viewHolder.itemView.findViewById(R.id.total_reserve).setOnClickListener(onClickListListener);
            viewHolder.itemView.findViewById(R.id.total_absent).setOnClickListener(onClickListListener);
            viewHolder.itemView.findViewById(R.id.full_list).setOnClickListener(onClickListListener);

            // Called on every header bind, so each notifyDataSetChanged recomputes the counts from
            // the current group.
            bindPresenceViews(viewHolder.itemView);

            final ViewGroup container = ((ViewGroup) viewHolder.itemView.findViewById(R.id.ad));
            // The container's visibility acts as the marker: the ad is built only while the
            // container is not yet visible, so later rebinds of the same header do not add it
            // again.
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
                container.removeAllViews(); // Remove previous ad views
                AdViewHolder holder = new AdViewHolder(container);
                holder.fillWith(ClubEventDetailsFragment.this, new Ad("clubhoofdsponsor", clubEvent.getClub().getClubId()), false);
                container.addView(holder.itemView);
            }
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.list_item_header;
        }

        /**
         * The single section shows the group's managers, or an empty list while no group has
         * loaded, under the contact title.
         */
        @Override
        public List<RecyclerViewAdapterSection<ClubAttendee>> getSections() {
            List<RecyclerViewAdapterSection<ClubAttendee>> training = new ArrayList<>();
            training.add(new RecyclerViewAdapterSection<ClubAttendee>() {
                @Override
                public List<ClubAttendee> getSectionItems() {
                    return eventGroup == null ? new ArrayList<ClubAttendee>() : eventGroup.getManagers();
                }

                @Override
                public String getTitle() {
                    return getString(R.string.contact_allcaps);
                }
            });
            return training;
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder viewHolder, Object object) {
            bindAttendee((ClubAttendeeViewHolder) viewHolder, (ClubAttendee) object);
        }

        /**
         * Highlight, image and back visibility are derived from selectedAttendees on every bind,
         * so a recycled or rebound row shows the right face. A tap on the row flips its card.
         */
        public void bindAttendee(final ClubAttendeeViewHolder holder, final ClubAttendee attendee) {
            holder.fillWith(ClubEventDetailsFragment.this, attendee, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flipCard(holder.itemView, attendee);
                }
            });
            holder.itemView.findViewById(R.id.row).setBackgroundColor(getResources().
                    getColor(selectedAttendees.contains(attendee) ?
                            R.color.list_item_edit_selected : R.color.transparent));
            holder.itemView.findViewById(R.id.image).setVisibility(selectedAttendees.contains(attendee) ?
                    View.GONE : View.VISIBLE);
            holder.itemView.findViewById(R.id.back).setVisibility(selectedAttendees.contains(attendee) ?
                    View.VISIBLE : View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return createAttendeeViewHolder(parent, viewType);
        }

        public ClubAttendeeViewHolder createAttendeeViewHolder(ViewGroup parent, int viewType) {
            return new ClubAttendeeViewHolder(parent);
        }
    }

    /**
     * The direction comes from the front's current visibility, and the selection changes only when
     * the animation ends. Example: with nothing selected, a tap flips forward; at the end the
     * attendee is added, the size becomes 1 and action mode starts. A second tap reverses; at the
     * end the attendee is removed, the size becomes 0 and the mode finishes.
     */
    protected void flipCard(final View view, final ClubAttendee attendee) {
        final View cardFront = view.findViewById(R.id.image);
        final View cardBack = view.findViewById(R.id.back);
        final ViewGroup cardContainer = (ViewGroup) cardFront.getParent();

        final FlipAnimation flipAnimation = new FlipAnimation(cardFront, cardBack);

        final boolean removing = cardFront.getVisibility() == View.GONE; // GONE means the back is shown, so we're deselecting
        if (removing) {
            flipAnimation.reverse();
        }
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (removing) {
                    selectedAttendees.remove(attendee);
                    if (selectedAttendees.size() == 0 && actionMode != null) // Last item removed, end action mode
                        actionMode.finish();
                } else {
                    selectedAttendees.add(attendee);
                    if (selectedAttendees.size() == 1) // First item, start action mode
                        ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                }
                // invalidate reruns onPrepareActionMode, which recolours the action bar.
                if (actionMode != null && selectedAttendees.size() != 0)
                    actionMode.invalidate(); // Update actionmode border color
                // The row background is set here too, because the adapter is not rebound when a
                // card flips.
                view.findViewById(R.id.row).setBackgroundColor(getResources().
                        getColor(selectedAttendees.contains(attendee) ?
                        R.color.list_item_edit_selected : R.color.transparent));
            }
        });
        cardContainer.startAnimation(flipAnimation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume forces a reload. Any open action mode is finished, and its destroy callback
        // then clears the selection and reloads again.
        refreshGroup(getActivity(), true);
        if (actionMode != null)
            actionMode.finish();
    }

    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs 10 ms later, once the bar's views exist. The close button is looked up by the
            // framework id first and then by the app's id, and its parent gets the primary colour;
            // if neither is found, nothing changes.
            final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
            decorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int id = getResources().getIdentifier("action_mode_close_button", "id", "android");
                    View view = decorView.findViewById(id);
                    if (view == null)
                        // In support mode, the ID has changed so look again...
                        view = decorView.findViewById(R.id.action_mode_close_button);
                    if (view != null)
                        ((View) view.getParent()).setBackgroundColor(getResources().getColor(R.color.primary));
                }
            }, 10);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the field lets flipCard and onResume see that no mode is open. Clearing the
            // selection and reloading rebinds every row to its front.
            ClubEventDetailsFragment.this.actionMode = null;
            selectedAttendees.clear();
            FragmentActivity activity = getActivity();
            if (activity != null)
                refreshGroup(activity, true);
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.training_cab, menu);
            // Stored so flipCard and onResume can invalidate or finish this mode.
            ClubEventDetailsFragment.this.actionMode = actionMode;
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            final Activity activity = getActivity();
            // When detached, the click counts as handled but the mode is left open.
            if (activity == null)
                return true;
            switch (item.getItemId()) {
                case R.id.mail:
                    // Collects the addresses of every selected attendee. If a lookup throws, its
                    // message is shown and false is returned, so the mode stays open. Otherwise a
                    // chooser opens with the addresses and the event name as subject.
                    List<String> mails = new ArrayList<>();
                    try {
                        for (ClubAttendee attendee : selectedAttendees) {
                            mails.addAll(attendee.getEmailAddresses(activity));
                        }
                    } catch (Exception e) {
                        Util.showText(activity, e.getMessage(), Style.INFO);
                        return false;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, mails.toArray(new String[mails.size()]));
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, clubEvent.getName());
                    activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.send_message)));
                    break;

                case R.id.sms:
                    // Each attendee's phone list is appended straight after "smsto:"; no separator
                    // between attendees is added here.
                    String phoneNumbers = "smsto:";
                    try {
                        for (ClubAttendee attendee : selectedAttendees) {
                            phoneNumbers = phoneNumbers + attendee.getPhoneList(activity);
                        }
                    } catch (Exception e) {
                        Util.showText(activity, e.getMessage(), Style.INFO);
                        return false;
                    }
                    Uri uri = Uri.parse(phoneNumbers);
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    // Without an app to handle the intent, a message is shown and nothing crashes.
                    try {
                        activity.startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        Util.showText(activity, R.string.no_sms_app_installed, Style.INFO);
                    }
                    break;
            }
            // Reached after mail, after sms, or for any other item, and it finishes the mode; its
            // destroy callback clears the selection.
            actionMode.finish();
            return true;
        }
    };
}
