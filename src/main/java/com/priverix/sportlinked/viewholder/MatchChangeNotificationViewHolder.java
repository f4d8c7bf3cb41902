/*
 * Binds a match-change notification into the news layout, with a fixed title, type icon and app
 * image, and text taken from the notification. Tapping the item opens ProgramFragment unless the
 * host's user is a GuestUser.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.model.GuestUser;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.MatchChangeNotification;
import com.priverix.sportlinked.program.ProgramFragment;

public class MatchChangeNotificationViewHolder extends NotificationViewHolder {


    public MatchChangeNotificationViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_item_news);
    }

    @Override
    public void fillWith(final Fragment fragment, HomeItem neww, boolean showDetails) {
        super.fillWith(fragment, neww, showDetails);

        // The item must be a MatchChangeNotification, or this cast throws ClassCastException.
        MatchChangeNotification matchChange = (MatchChangeNotification) neww;

        ((TextView) itemView.findViewById(R.id.title)).setText(R.string.match_change);
        ((TextView) itemView.findViewById(R.id.text)).setText(matchChange.getText(fragment.getContext()));
        // The type icon is made visible on each bind because holders are recycled and the shared
        // layout may have hidden it for another item.
        itemView.findViewById(R.id.type).setVisibility(View.VISIBLE);
        ((ImageView) itemView.findViewById(R.id.type)).setImageResource(R.drawable.clubevent_homefeed);
        ((ImageView) itemView.findViewById(R.id.image)).setImageResource(R.drawable.appicon);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest users get no action on tap. The host fragment must be an AnalyticsFragment
                // both for the user check and to open the program screen.
                if (!(((AnalyticsFragment) fragment).getUser() instanceof GuestUser)) {
                    ((AnalyticsFragment) fragment).openFragment(new ProgramFragment());
                }
            }
        });
    }
}
