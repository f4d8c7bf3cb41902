/*
 * Binds one crowdfunding campaign card: the club's logo and name, the post time, the campaign
 * title and description, a progress bar of amount donated against target, and a button that opens
 * the donation URL. When the parent news item holds more than one campaign, the card gets a fixed
 * width so that cards sit side by side in a horizontal list. Otherwise the card fills the width.
 */
package com.priverix.sportlinked.viewholder;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.model.CrowdFundingNewsItem;
import com.priverix.sportlinked.util.DateUtil;

import java.text.DecimalFormat;

public class CrowdFundingItemViewHolder extends RecyclerView.ViewHolder {
    public CrowdFundingItemViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crowdfunding, parent, false));
    }

    public void fillWith(final Fragment fragment, CrowdFundingNewsItem newsItem, final CrowdFundingNewsItem.CrowdFundingItem item, boolean cached) {
        // Width is min(600dp, root width) minus 48dp, in pixels. Example at density 3 on a 1080 px
        // root: 1800 is capped to 1080, and 144 is subtracted to give 936 px. The fragment must be
        // an AnalyticsFragment for the cast to succeed.
        if (newsItem.size() > 1) {
            int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, fragment.getResources().getDisplayMetrics());
            width = Math.min(width, ((AnalyticsFragment)fragment).getRoot().getWidth())
                    - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, fragment.getResources().getDisplayMetrics());
            itemView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else{
            itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        newsItem.getClub().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), cached);
        ((TextView) itemView.findViewById(R.id.title)).setText(newsItem.getClub().getClubName());
        ((TextView) itemView.findViewById(R.id.time)).setText(DateUtil.getShortTimeString(newsItem.getTimestamp()));
        // The type icon that this layout shares with other feed items is not used for
        // crowdfunding.
        itemView.findViewById(R.id.type).setVisibility(View.GONE);
        ((TextView) itemView.findViewById(R.id.crowdfunding_title)).setText(item.getTitle());
        ((TextView) itemView.findViewById(R.id.description)).setText(item.getDescription());
        ((ProgressBar) itemView.findViewById(R.id.progress)).setMax(item.getTargetAmount());
        ((ProgressBar) itemView.findViewById(R.id.progress)).setProgress(item.getDonated());
        ((TextView) itemView.findViewById(R.id.donated)).setText(new DecimalFormat("€ #0.##").format(item.getDonated() / 100.0));
        ((TextView) itemView.findViewById(R.id.target)).setText(new DecimalFormat("€ #0.##").format(item.getTargetAmount() / 100.0));
        itemView.findViewById(R.id.donate_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the donation URL with an ACTION_VIEW intent, so the system chooses which
                // app handles the link.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getDonateURL())));
            }
        });
    }
}
