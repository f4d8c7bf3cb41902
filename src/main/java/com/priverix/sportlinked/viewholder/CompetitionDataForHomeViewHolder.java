/*
 * Renders the home card that pages through the next match, the last result and the current
 * standings in a ViewPager, with three indicator dots under it. The first time it binds with a
 * sentiment image available for the stored primary club, it loads that image from the cache and
 * crossfades from the image to the pager. The pager's page count and page order depend on which of
 * the next match, previous match and ranking snippet the item has. The selected page is kept in
 * selectedTab across rebinds, and the page-change listener and updateIndicators share it.
 */
package com.priverix.sportlinked.viewholder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.CurrentStandingsFragment;
import com.priverix.sportlinked.dashboard.LastResultFragment;
import com.priverix.sportlinked.dashboard.NextMatchFragment;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForHome;
import com.priverix.sportlinked.model.HomeContent;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.NavajoBitmap;
import com.priverix.sportlinked.model.SentimentImageHash;

public class CompetitionDataForHomeViewHolder extends BaseHomeItemViewHolder {
    /**
     * A value of -1 means no page has been chosen yet; afterwards it holds the last page shown, so
     * a rebind reopens the same page.
     */
    private int selectedTab = -1;
    /**
     * Cleared once the sentiment image has been shown, so later binds of this holder do not load
     * it or run the reveal animation again.
     */
    private boolean loadSentimentImage = true;

    public CompetitionDataForHomeViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_item_competitiondata);
    }

    @Override
    public void fillWith(final Fragment fragment, final HomeItem item, boolean cached) {
        if(loadSentimentImage){
            Activity activity = fragment.getActivity();
            SharedPreferences prefs = activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
            // The id may be null when no primary club was stored; a missing hash then makes
            // imagePath null and the load is skipped.
            String primaryClubId = prefs.getString("primaryClubId", null);
            String imagePath = HomeContent.getInstance(fragment.getContext()).getSentimentImageHash(primaryClubId);

            if(imagePath != null){
                Cache.getOrLoad(Cache.CacheType.SentimentImage, fragment.getActivity(), true, false, new Async.CacheListener() {
                    public void done(Object result) {
                        final NavajoBitmap navajoBitmap = (NavajoBitmap)result;
                        showBitmap(navajoBitmap);
                    }

                    public void showBitmap(final NavajoBitmap navajoBitmap) {
                        final Activity activity = fragment.getActivity();
                        if (activity != null) {
                            // The bitmap and the animation have to be applied on the UI thread,
                            // and that is only possible while the fragment still has an activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageView) itemView.findViewById(R.id.sentiment_image)).setImageBitmap(navajoBitmap.getBitmap());
                                    revealPager();
                                    loadSentimentImage = false;
                                }
                            });
                        }
                    }

                    public void error() {

                    }
                }, new SentimentImageHash(imagePath));
            }
        }


        ((ViewPager) itemView.findViewById(R.id.pager)).setAdapter(new FragmentStatePagerAdapter(fragment.getChildFragmentManager()) {

            // Counts one page for each piece of data that is present. Example: a next match and a
            // ranking with rows but no previous match give 2. The ranking snippet must not be
            // null.
            @Override
            public int getCount() {
                int items = 0;
                if (((CompetitionDataForHome) item).getNext() != null) {
                    items++;
                }
                if (((CompetitionDataForHome) item).getPrevious() != null) {
                    items++;
                }
                if (((CompetitionDataForHome) item).getRankingSnippet().size() > 0) {
                    items++;
                }
                return items;
            }

            @Override
            public Fragment getItem(int position) {
                // Pages always come in the order next match, last result, standings, with absent
                // ones left out. Example with all three: position 1 is reduced to 0 and gives
                // LastResultFragment, and position 2 becomes 1 and gives standings. With no next
                // match, position 0 gives LastResultFragment directly.
                if (((CompetitionDataForHome) item).getNext() != null && position == 0) {
                    return new NextMatchFragment();
                }
                else if (((CompetitionDataForHome) item).getPrevious() != null) {
                    if (((CompetitionDataForHome) item).getNext() != null) {
                        position--;
                    }
                    if (position == 0) {
                        return new LastResultFragment();
                    } else {
                        return new CurrentStandingsFragment();
                    }
                } else {
                    // With neither a previous match nor a next match at position 0, only the
                    // standings page remains.
                    return new CurrentStandingsFragment();
                }
            }
        });
        ((ViewPager) itemView.findViewById(R.id.pager)).addOnPageChangeListener(pageChangeListener);
        // On the first bind the page comes from HomeContent, but it is forced to 0 when there is
        // no next-match page, because the page order changes.
        if (selectedTab == -1) {
            selectedTab = HomeContent.getInstance(fragment.getActivity()).getSelectTab();
            if (((CompetitionDataForHome) item).getNext() == null) {
                selectedTab = 0;
            }
        }
        ((ViewPager) itemView.findViewById(R.id.pager)).setCurrentItem(selectedTab);
        // Called directly so that the dots and selectedTab stay in step even when setCurrentItem
        // leaves the page unchanged and no selection event fires.
        updateIndicators(selectedTab);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            updateIndicators(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Stores the position and lights the one dot that matches it. Dots two and three are hidden
     * when the adapter has too few pages; for example, a count of 2 shows dots one and two only.
     * It needs the adapter to be set first.
     */
    private void updateIndicators(int position) {
        selectedTab = position;
        ((ImageView) itemView.findViewById(R.id.dot_1)).setImageResource((position == 0) ? R.drawable.circle_active : R.drawable.circle_inactive);
        ((ImageView) itemView.findViewById(R.id.dot_2)).setImageResource((position == 1) ? R.drawable.circle_active : R.drawable.circle_inactive);
        ((ImageView) itemView.findViewById(R.id.dot_3)).setImageResource((position == 2) ? R.drawable.circle_active : R.drawable.circle_inactive);
        itemView.findViewById(R.id.dot_2).setVisibility(((ViewPager) itemView.findViewById(R.id.pager)).getAdapter().getCount() > 1 ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.dot_3).setVisibility(((ViewPager) itemView.findViewById(R.id.pager)).getAdapter().getCount() > 2 ? View.VISIBLE : View.GONE);
    }

    private void revealPager(){
        // Below SDK 14 the image container is hidden at once and no crossfade runs.
        if (Build.VERSION.SDK_INT < 14) {
            itemView.findViewById(R.id.sentiment_image_container).setVisibility(View.GONE);
        }
        else{
            itemView.findViewById(R.id.sentiment_image_container).setVisibility(View.VISIBLE);
            // The pager is made transparent before it becomes visible, so it does not flash at
            // full opacity before the fade starts.
            itemView.findViewById(R.id.pager).setAlpha(0f);
            itemView.findViewById(R.id.pager).setVisibility(View.VISIBLE);
            // Both animations wait 1000 ms and then run for 1500 ms, so the pager fades in while
            // the image fades out over the same interval.
            itemView.findViewById(R.id.pager).animate().alpha(1f).setDuration(1500).setStartDelay(1000).setListener(null);
            itemView.findViewById(R.id.sentiment_image_container).animate().alpha(0f).setDuration(1500).setStartDelay(1000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once faded, the container is set to GONE so it takes no space and no
                    // touches.
                    itemView.findViewById(R.id.sentiment_image_container).setVisibility(View.GONE);
                }
            });
        }
    }
}
