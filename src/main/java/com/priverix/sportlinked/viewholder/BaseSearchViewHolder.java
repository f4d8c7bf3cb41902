/*
 * Base for search result rows typed by the Searchable they show. Besides the inherited add row, it
 * can render a "search more" row; subclasses bind a result through one of two fillWith variants,
 * one for a plain Fragment with a click listener and one for an analytics fragment.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.dwf.DWFStyleFragment;
import com.priverix.sportlinked.model.Searchable;
import com.priverix.sportlinked.util.fragments.BaseSearchFragment;

public abstract class BaseSearchViewHolder<T extends Searchable> extends BaseAddViewHolder {

    public BaseSearchViewHolder(View view) {
        super(view);
    }

    /**
     * Turns the row into a "search more" entry with the search_light icon and a background chosen
     * by whether the fragment is a DWFStyleFragment. The fragment's more message goes in the
     * function line, the last name gets the empty string resource, and the secondary view is
     * hidden.
     */
    public void fillWithMore(BaseSearchFragment fragment, View.OnClickListener listener) {
        ((ImageView) itemView.findViewById(R.id.image)).setImageResource(R.drawable.search_light);
        itemView.findViewById(R.id.image).setBackgroundResource(fragment instanceof DWFStyleFragment ? R.drawable.circle_primary_dwf_add : R.drawable.circle_primary_add);
        ((TextView) itemView.findViewById(R.id.first_name)).setText(R.string.search_more);
        // The function line and detail_row are made visible explicitly, since fillWithAddButton
        // hides the function line and a recycled holder may carry either state.
        itemView.findViewById(R.id.function).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.detail_row).setVisibility(View.VISIBLE);
        ((TextView) itemView.findViewById(R.id.function)).setText(fragment.getMoreMessage());
        ((TextView) itemView.findViewById(R.id.last_name)).setText(R.string.empty);
        itemView.findViewById(R.id.secondary).setVisibility(View.GONE);
        itemView.setOnClickListener(listener);
    }

    public abstract void fillWith(Fragment fragment, T searchable, boolean onlyImages, View.OnClickListener listener);
    public abstract void fillWith(AnalyticsAppCompatFragment fragment, T searchable, boolean onlyImages);
}
