/*
 * Shows a crowdfunding home item as a horizontal RecyclerView with one CrowdFundingItemViewHolder
 * card per campaign. fillWith stores the fragment and the news item in fields that the inner
 * adapter reads every time it binds a card. The list, its adapter and its divider are rebuilt only
 * when a different news item object is bound.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.CrowdFundingNewsItem;
import com.priverix.sportlinked.model.HomeItem;

public class CrowdFundingNewsItemViewHolder extends BaseHomeItemViewHolder {
    /**
     * This is the adapter's data source; it stays null until the first fillWith call, and the
     * adapter must not be asked for its count before then.
     */
    private CrowdFundingNewsItem newsItem;
    private Fragment fragment;
    /**
     * Kept so that a rebuild can remove the earlier divider before adding a new one.
     */
    private DividerItemDecoration divider;

    public CrowdFundingNewsItemViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_item_crowdfunding);
    }

    @Override
    public void fillWith(Fragment fragment, HomeItem item, boolean cached) {
        CrowdFundingNewsItem crowdFundingNewsItem = (CrowdFundingNewsItem)item;
        if (this.fragment != fragment){
            this.fragment = fragment;
        }
        // The check compares references, so binding the same instance again keeps the existing
        // adapter and its scroll position.
        if (newsItem != crowdFundingNewsItem){
            newsItem = crowdFundingNewsItem;
            ((RecyclerView)itemView.findViewById(R.id.items)).setAdapter(new CrowdFundingItemAdapter());
            ((RecyclerView)itemView.findViewById(R.id.items)).setNestedScrollingEnabled(false);
            ((RecyclerView)itemView.findViewById(R.id.items)).setLayoutManager(new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.HORIZONTAL));
            // Without this removal, every rebuild would stack another divider decoration on the
            // list.
            if (divider != null) {
                ((RecyclerView) itemView.findViewById(R.id.items)).removeItemDecoration(divider);
            }
            // Dividers are added only between several cards; a single card fills the width and
            // gets none.
            if (crowdFundingNewsItem.size() > 1) {
                divider = new DividerItemDecoration(((RecyclerView) itemView.findViewById(R.id.items)).getContext(), DividerItemDecoration.HORIZONTAL);
                divider.setDrawable(fragment.getResources().getDrawable(R.drawable.horizontal_divider));
                ((RecyclerView) itemView.findViewById(R.id.items)).addItemDecoration(divider);
            }
        }
    }

    /**
     * Reads the outer fields at bind time instead of keeping its own copies, so it always binds
     * from the item most recently set.
     */
    class CrowdFundingItemAdapter extends RecyclerView.Adapter{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((CrowdFundingItemViewHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            return newsItem.size();
        }

        public CrowdFundingItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new CrowdFundingItemViewHolder(parent);
        }

        public void bindItemViewHolder(CrowdFundingItemViewHolder holder, int position) {
            // Each card gets the whole news item as well as its own campaign, because the card's
            // width, logo and time come from the news item. Images are always requested with
            // cached set to false.
            holder.fillWith(fragment, newsItem, (CrowdFundingNewsItem.CrowdFundingItem) newsItem.get(position), false);
        }
    }
}
