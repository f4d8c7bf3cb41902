/*
 * Binds a union news item into the news-card layout: the union logo and id as header, the article
 * title and intro, an image loaded asynchronously, and a short timestamp. Tapping the card opens
 * the article URL with ACTION_VIEW.
 */
package com.priverix.sportlinked.viewholder;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.HomeContentAsync;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.UnionNewsItem;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;

public class UnionNewsItemViewHolder extends BaseHomeItemViewHolder {
    public UnionNewsItemViewHolder(ViewGroup view) {
        super(view, R.layout.home_item_news);
    }

    @Override
    public void fillWith(final Fragment fragment, HomeItem item, boolean marked) {
        final UnionNewsItem newsItem = (UnionNewsItem) item;

        ((ImageView) itemView.findViewById(R.id.image)).setImageResource(Util.getLogoForUnion(newsItem
                .getUnionId()));
        ((TextView) itemView.findViewById(R.id.title)).setText(newsItem.getUnionId());
        ((TextView) itemView.findViewById(R.id.item_title)).setText(newsItem.getTitle());
        ((TextView) itemView.findViewById(R.id.text)).setText(newsItem.getIntro());

        // The title line and media view are made visible here rather than relying on the layout's
        // default state.
        itemView.findViewById(R.id.item_title).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.media).setVisibility(View.VISIBLE);
        HomeContentAsync.setUnionNewsImage(fragment.getActivity(), newsItem, this.itemView.findViewById(R.id.media));
        ((TextView) itemView.findViewById(R.id.time)).setText(DateUtil.getShortTimeString(newsItem.getTimestamp()));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is turned into a string and parsed as a Uri. startActivity throws
                // ActivityNotFoundException if no app can view it.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newsItem.getNewsUrl().toString())));

            }
        });
    }
}
