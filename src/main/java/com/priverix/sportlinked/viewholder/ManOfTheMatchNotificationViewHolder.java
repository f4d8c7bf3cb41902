/*
 * Binds a man-of-the-match home-feed item, choosing what to show by the notification's concrete
 * subclass. fillWith first lets the superclass fill the shared notification fields. It then sets
 * the team image, name and icon, shows or hides the vote and share buttons, and fills the text for
 * one of three subtypes. A request to vote opens a vote fragment built from the notification's
 * bundle. A voted notice names the voted person, and a winner notice lists the winners in a nested
 * RecyclerView through the inner PersonAdapter; getExpiryText formats the deadline used in the
 * first two texts.
 */
package com.priverix.sportlinked.viewholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.manofthematch.ManOfTheMatchVoteFragment;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.ManOfTheMatchBaseNotification;
import com.priverix.sportlinked.model.ManOfTheMatchRequestToVoteNotification;
import com.priverix.sportlinked.model.ManOfTheMatchVotedNotification;
import com.priverix.sportlinked.model.ManOfTheMatchWinnerNotification;
import com.priverix.sportlinked.model.Notification;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;

import java.util.List;

public class ManOfTheMatchNotificationViewHolder extends NotificationViewHolder {


    public ManOfTheMatchNotificationViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_item_motm);
    }

    /**
     * homeItem must be a ManOfTheMatchBaseNotification, or the cast below throws
     * ClassCastException. View holders are recycled, so every view that only some subtypes use is
     * reset on each bind before the subtype branch fills it again.
     */
    @Override
    public void fillWith(final Fragment fragment, final HomeItem homeItem, boolean showDetails) {
        super.fillWith(fragment, homeItem, showDetails);

        final ManOfTheMatchBaseNotification notification = (ManOfTheMatchBaseNotification) homeItem;

        notification.getTeam().fillImageView(fragment.getActivity(),
                (ImageView) itemView.findViewById(R.id.image), showDetails);

        itemView.findViewById(R.id.type).setVisibility(View.VISIBLE);
        ((ImageView) itemView.findViewById(R.id.type)).setImageResource(R.drawable.homefeed_motm);

        ((TextView) itemView.findViewById(R.id.title)).setText(notification.getTeam().getTeamName());
        ((ViewGroup) itemView.findViewById(R.id.motm_result)).removeAllViews();

        // Visibility is recomputed on every bind, so a recycled holder never keeps the vote or
        // share button of an earlier item. Vote shows only for a request to vote, and share only
        // for a winner notice.
        itemView.findViewById(R.id.vote).setVisibility(notification instanceof ManOfTheMatchRequestToVoteNotification? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.share).setVisibility(notification instanceof ManOfTheMatchWinnerNotification ? View.VISIBLE : View.GONE);
        // The listener is attached even while the button is hidden. It shares a capture of the
        // whole item view under the fixed title "Man of the Match".
        itemView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.share(fragment.getActivity(), itemView, "Man of the Match");
            }
        });

        // At most one branch runs, chosen by subclass.
        if (notification instanceof ManOfTheMatchRequestToVoteNotification) {

            ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(R.string.home_item_motm_requesttovote, notification.getMatchName(), getExpiryText(notification)));

            // Each tap builds a fresh ManOfTheMatchVoteFragment whose arguments are a copy of the
            // notification's bundle. The host fragment must be an AnalyticsFragment, which opens
            // the new fragment.
            itemView.findViewById(R.id.vote).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment2 = new ManOfTheMatchVoteFragment();
                    Bundle args = new Bundle();
                    args.putAll(((ManOfTheMatchRequestToVoteNotification) notification).asBundle());
                    fragment2.setArguments(args);
                    ((AnalyticsFragment) fragment).openFragment(fragment2);
                }
            });

        } else if (notification instanceof ManOfTheMatchVotedNotification) {

            ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(R.string.home_item_motm_voted, ((ManOfTheMatchVotedNotification) notification).getPersonName(), notification.getMatchName(), getExpiryText(notification)));

        } else if (notification instanceof ManOfTheMatchWinnerNotification) {

            ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(R.string.home_item_motm_winner, notification.getMatchName()));

            ((RecyclerView) itemView.findViewById(R.id.motm_result)).setNestedScrollingEnabled(false);
            ((RecyclerView) itemView.findViewById(R.id.motm_result)).setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
            ((RecyclerView) itemView.findViewById(R.id.motm_result)).setAdapter(new PersonAdapter(fragment, ((ManOfTheMatchWinnerNotification) notification).getWinners()));
        }

    }

    /**
     * Joins the textual day, computed from the expiry's Unix timestamp, with the formatted time of
     * the same expiry, separated by one space.
     */
    private String getExpiryText(Notification notification) {
        return DateUtil.getFormattedDayTextual(DateUtil.toUnixTimestamp(notification.getExpires())) + " " + DateUtil.getFormattedTimeFromDate(notification.getExpires());

    }

    /**
     * Feeds the winners list into PersonViewHolder rows for the motm_result RecyclerView. Details
     * are turned off for every row.
     */
    class PersonAdapter extends RecyclerView.Adapter {

        private List<Person> persons;
        private Fragment fragment;

        public PersonAdapter(Fragment fragment, List<Person> persons) {
            this.persons = persons;
            this.fragment = fragment;
        }

        public PersonViewHolder createPersonViewHolder(ViewGroup parent, int viewType) {
            return new PersonViewHolder(parent, false);
        }

        /**
         * The stored fragment must be an AnalyticsAppCompatFragment at bind time, or this cast
         * throws.
         */
        public void bindPersonViewHolder(PersonViewHolder holder, int position) {
            holder.fillWith((AnalyticsAppCompatFragment) fragment, persons.get(position), false);
        }

        /**
         * The untyped Adapter overrides delegate to the typed helpers above, so the holder cast
         * happens in one place.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPersonViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPersonViewHolder((PersonViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // The row count follows the list size, so an empty winners list yields an empty
            // RecyclerView.
            return persons.size();
        }
    }
}
