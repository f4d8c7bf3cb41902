/*
 * Fills a home-feed news card that tells a team manager about a person's presence. The title and
 * image come from the team, and the text is a sentence built from the person name, a localized
 * presence word and the match name. The base NotificationViewHolder fills the card first. Tapping
 * opens the match details through showMatchDetailsScreen, with 1 as its last argument.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.PresenceTeamManagerNotification;

public class PresenceTeamManagerNotificationViewHolder extends NotificationViewHolder {

    public PresenceTeamManagerNotificationViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_item_news);
    }

    @Override
    public void fillWith(final Fragment fragment, HomeItem homeItem, boolean showImage) {
        // The base fill runs first so that the title, image and text set below replace its values.
        super.fillWith(fragment, homeItem, showImage);

        final PresenceTeamManagerNotification notification = (PresenceTeamManagerNotification) homeItem;

        ((TextView) itemView.findViewById(R.id.title)).setText(notification.getTeam().getTeamName());
        notification.getTeam().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), showImage);

        itemView.findViewById(R.id.type).setVisibility(View.VISIBLE);
        ((ImageView) itemView.findViewById(R.id.type)).setImageResource(R.drawable.presence_homefeed);

        // The word starts empty, so an unknown or null status leaves the presence slot of the
        // sentence blank. Unlike the person's card, this card has no "none" wording.
        String letter = "";
        if ("PRESENT".equals(notification.getPresenceStatus())) {
            letter = fragment.getString(R.string.homeitem_presence_present);
        } else if ("RESERVE".equals(notification.getPresenceStatus())) {
            letter = fragment.getString(R.string.homeitem_presence_reserve);
        } else if ("ABSENT".equals(notification.getPresenceStatus())) {
            letter = fragment.getString(R.string.homeitem_presence_absent);
        }
        ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(R.string.notification_home_presence_teammanager, notification.getPersonName(), letter, notification.getMatchName()));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The match id is read from the captured notification when the card is tapped.
                showMatchDetailsScreen(fragment, (notification.getMatchId()), 1);
            }
        });
    }

}
