/*
 * Binds a car presence notification for a person in the home feed. After the shared notification
 * binding it shows the team name and image and a car type icon. It then builds a sentence from the
 * presence status and the match name, and tapping the row opens the match details.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.CarPersonNotification;
import com.priverix.sportlinked.model.HomeItem;

public class CarPersonNotificationViewHolder extends NotificationViewHolder {
    public CarPersonNotificationViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_item_news);
    }

    @Override
    public void fillWith(final Fragment fragment, HomeItem item, boolean onlyImageIfNotAlreadyLoaded) {
        super.fillWith(fragment, item, onlyImageIfNotAlreadyLoaded);

        final CarPersonNotification notification = (CarPersonNotification) item;

        ((TextView) itemView.findViewById(R.id.title)).setText(notification.getTeam().getTeamName());
        notification.getTeam().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), onlyImageIfNotAlreadyLoaded);
        itemView.findViewById(R.id.type).setVisibility(View.VISIBLE);
        ((ImageView) itemView.findViewById(R.id.type)).setImageResource(R.drawable.car_homefeed);

        // The status fills the first format argument of the notification text and the match name
        // the second. The locked format is used when isPreviousLocked returns true.
        String status;

        // Status values are compared against the literals, so a null status just falls through.
        // Anything other than PRESENT, RESERVE or ABSENT falls back to homeitem_presence_none.
        if ("PRESENT".equals(notification.getPresenceStatus())) {
            status = fragment.getString(R.string.homeitem_car_present);
        } else if ("RESERVE".equals(notification.getPresenceStatus())) {
            status = fragment.getString(R.string.homeitem_car_reserve);
        } else if ("ABSENT".equals(notification.getPresenceStatus())) {
            status = fragment.getString(R.string.homeitem_car_absent);
        } else {
            status = fragment.getString(R.string.homeitem_presence_none);
        }

        ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(notification.isPreviousLocked() ? R.string.notification_home_car_person_locked : R.string.notification_home_car_person, status, notification.getMatchName()));
        // The listener is replaced on every bind, so a recycled holder opens the match of the
        // notification it currently shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMatchDetailsScreen(fragment, notification.getMatchId(), 2);
            }
        });
    }
}
