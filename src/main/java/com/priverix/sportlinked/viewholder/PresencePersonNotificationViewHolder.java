/*
 * Fills a home-feed news card for a presence notification addressed to the person. The title and
 * image come from the team, and the text is a sentence built from the match name and a localized
 * presence word. The base NotificationViewHolder fills the card first, and this class then
 * overwrites the title, image, type icon and text. Tapping the card opens the match details
 * through the inherited showMatchDetailsScreen, with 2 as its last argument.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.PresencePersonNotification;

public class PresencePersonNotificationViewHolder extends NotificationViewHolder {

    public PresencePersonNotificationViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_item_news);
    }

    @Override
    public void fillWith(final Fragment fragment, HomeItem homeItem, boolean showImage) {
        // The base fill runs first so that the fields set below replace whatever it wrote.
        super.fillWith(fragment, homeItem, showImage);

        // The cast holds only if the adapter hands this holder PresencePersonNotification items;
        // any other HomeItem throws ClassCastException.
        final PresencePersonNotification notification = (PresencePersonNotification) homeItem;

        ((TextView) itemView.findViewById(R.id.title)).setText(notification.getTeam().getTeamName());
        notification.getTeam().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), showImage);

        // Visibility is set on every bind because it persists on a recycled view.
        itemView.findViewById(R.id.type).setVisibility(View.VISIBLE);
        ((ImageView) itemView.findViewById(R.id.type)).setImageResource(R.drawable.presence_homefeed);

        // Status strings are matched exactly. Any other value, including null, falls to the "none"
        // wording, because "PRESENT".equals(null) is false. The chosen word fills the second slot
        // of a template, and isPreviousLocked picks which template is used.
        String letter;
        if ("PRESENT".equals(((PresencePersonNotification) homeItem).getPresenceStatus())) {
            letter = fragment.getString(R.string.homeitem_presence_present);
        } else if ("RESERVE".equals(((PresencePersonNotification) homeItem).getPresenceStatus())) {
            letter = fragment.getString(R.string.homeitem_presence_reserve);
        } else if ("ABSENT".equals(((PresencePersonNotification) homeItem).getPresenceStatus())) {
            letter = fragment.getString(R.string.homeitem_presence_absent);
        } else {
            letter = fragment.getString(R.string.homeitem_presence_none);
        }
        ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(notification.isPreviousLocked() ? R.string.notification_home_presence_person_locked : R.string.notification_home_presence_person, notification.getMatchName(), letter));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification is captured as final, so the match id is read when the card is
                // tapped.
                showMatchDetailsScreen(fragment, (notification.getMatchId()), 2);
            }
        });
    }

}
