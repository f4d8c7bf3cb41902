/*
 * Binds a club notification in the home feed. It shows the club name as the title, a match-style
 * type icon and the club image. The message gets a trailing lowercase "more" link when the
 * notification carries a link.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.ClubNotification;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.util.Util;

public class ClubNotificationViewHolder extends NotificationViewHolder {
    public ClubNotificationViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_item_news);
    }

    @Override
    public void fillWith(final Fragment fragment, HomeItem item, boolean onlyImageIfNotAlreadyLoaded) {
        super.fillWith(fragment, item, onlyImageIfNotAlreadyLoaded);

        final ClubNotification notification = (ClubNotification) item;

        ((TextView) itemView.findViewById(R.id.title)).setText(notification.getClub().getClubName());
        itemView.findViewById(R.id.type).setVisibility(View.VISIBLE);
        ((ImageView) itemView.findViewById(R.id.type)).setImageResource(R.drawable.match_homefeed);

        String uri = notification.getLink();
        if (!Util.isEmpty(uri)) {
            if (!uri.startsWith("http")) {
                uri = "http://" + uri;
            }
            // The message and a space are joined with an anchor parsed by Html.fromHtml. The link
            // colour and LinkMovementMethod set next make that anchor coloured and tappable.
            CharSequence text = TextUtils.concat(notification.getMessage() + " ", Html.fromHtml("<a href=\"" + uri + "\">" + fragment.getString(R.string.more).toLowerCase() + "</a>"));
            ((TextView) itemView.findViewById(R.id.text)).setText(text);
            ((TextView) itemView.findViewById(R.id.text)).setLinkTextColor(fragment.getResources().getColor(R.color.primary));
            ((TextView) itemView.findViewById(R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            ((TextView) itemView.findViewById(R.id.text)).setText(notification.getMessage());
        }
        // The bind flag is not forwarded here: false is always passed to fillImageView for the
        // club image.
        notification.getClub().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), false);
    }
}
