/*
 * Shows a transfer notification in the home feed on the news layout. After the base notification
 * bind, it shows the destination club's image and name and a transfer type icon. The body text
 * comes from a string resource looked up by the notification's text id and filled with its
 * arguments through String.format. A tap opens MyTransfersFragment.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.TransferNotification;
import com.priverix.sportlinked.person.MyTransfersFragment;
import com.priverix.sportlinked.util.Util;

public class TransferNotificationViewHolder extends NotificationViewHolder {
	public TransferNotificationViewHolder(ViewGroup parent) {
		super(parent, R.layout.home_item_news);
	}
	
	@Override
	public void fillWith(final Fragment fragment, final HomeItem item, boolean shortenFirstName) {
		super.fillWith(fragment, item, shortenFirstName);
		
		// The item must be a TransferNotification, or this cast throws.
		final TransferNotification notification = (TransferNotification)item;
		notification.getTransferTo().fillImageView(fragment.getActivity(), (ImageView)itemView.findViewById(R.id.image), shortenFirstName);
		itemView.findViewById(R.id.type).setVisibility(View.VISIBLE);
		
		((TextView)itemView.findViewById(R.id.title)).setText(notification.getTransferTo().getClubName());
		((TextView)itemView.findViewById(R.id.text)).setText(String.format(Util.getStringResourceByName(fragment.getContext(), notification.getTextId()), notification.getArgs()));
		((ImageView)itemView.findViewById(R.id.type)).setImageResource(R.drawable.transfer_homefeed);
		// The click handler casts the fragment to AnalyticsFragment, so the hosting fragment must
		// be one.
		itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((AnalyticsFragment)fragment).openFragment(new MyTransfersFragment());
			}});
	}
}
