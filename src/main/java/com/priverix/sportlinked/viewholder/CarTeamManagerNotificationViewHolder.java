/*
 * Binds a car notification addressed to a team manager. Like the person variant, it shows the team
 * name, the team image and a car icon, but its sentence names the person along with their presence
 * status and the match. Tapping the row opens the match details.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.CarTeamManagerNotification;
import com.priverix.sportlinked.model.HomeItem;

public class CarTeamManagerNotificationViewHolder extends NotificationViewHolder {
    public CarTeamManagerNotificationViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_item_news);
    }

    @Override
    public void fillWith(final Fragment fragment, HomeItem item, boolean onlyImageIfNotAlreadyLoaded) {
        super.fillWith(fragment, item, onlyImageIfNotAlreadyLoaded);

        final CarTeamManagerNotification notification = (CarTeamManagerNotification) item;

        ((TextView) itemView.findViewById(R.id.title)).setText(notification.getTeam().getTeamName());
        // The bind flag is passed straight on to the team's fillImageView.
        notification.getTeam().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), onlyImageIfNotAlreadyLoaded);
        itemView.findViewById(R.id.type).setVisibility(View.VISIBLE);
        ((ImageView) itemView.findViewById(R.id.type)).setImageResource(R.drawable.car_homefeed);

        // Stays empty when the presence status is none of the three values below, since there is no
        // fallback branch.
        String status = "";

        // Same mapping as the person variant, compared against the literals so a null status
        // selects no branch. The person name, status and match name fill the three format
        // arguments of the teammanager text.
        if ("PRESENT".equals(notification.getPresenceStatus())) {
            status = fragment.getString(R.string.homeitem_car_present);
        } else if ("RESERVE".equals(notification.getPresenceStatus())) {
            status = fragment.getString(R.string.homeitem_car_reserve);
        } else if ("ABSENT".equals(notification.getPresenceStatus())) {
            status = fragment.getString(R.string.homeitem_car_absent);
        }

        ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(R.string.notification_home_car_teammanager, notification.getPersonName(), status, notification.getMatchName()));
        // The listener is replaced on every bind, so a recycled holder opens the match of the
        // notification it now shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMatchDetailsScreen(fragment, notification.getMatchId(), 2);
            }
        });
    }
}
