/*
 * Shows the general team tab: three TeamSelectionFragment children, each in its own container,
 * plus up to two ad slots. On the first initUI the children are added in one transaction. On later
 * calls, the tabFragments entries are replaced by the fragments the child manager already holds,
 * found by tag. refreshImpl passes a refresh on to each child that is a RefreshableSubFragment.
 */
package com.priverix.sportlinked.team;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.viewholder.AdViewHolder;

public class TeamGeneralFragment extends RefreshableSubFragment {
    /**
     * Three instances of the same class; only their index tells them apart, through the selector
     * argument and the tag.
     */
    private AnalyticsTitleFragment[] tabFragments = new AnalyticsTitleFragment[]{
            new TeamSelectionFragment(), new TeamSelectionFragment(), new TeamSelectionFragment()};
    /**
     * containerIds and tabIndices pair with tabFragments by index, so all three arrays need the
     * same length.
     */
    private int[] containerIds = new int[]{R.id.selection, R.id.staff, R.id.guests};
    private int[] tabIndices = new int[]{0, 1, 2};

    @Override
    public int getTitle() {
        return R.string.team_allcaps;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_team_general;
    }

    @Override
    public void initUI() {
        // Children are added only while there are no child fragments. After that, later initUI
        // calls leave the existing children in place.
        if (getChildFragmentManager().getFragments().isEmpty()) {
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < tabFragments.length; i++) {
                // Each child gets its own copy of the arguments plus its selector. For example,
                // entry 1 goes into R.id.staff with selector 1.
                Bundle args = new Bundle(getArguments());
                args.putInt("selector", tabIndices[i]);
                tabFragments[i].setArguments(args);

                // The tag is the class string plus the index, which is the same key the restore
                // branch looks up.
                trans.add(containerIds[i], tabFragments[i], tabFragments[i].getClass().toString() + i);
            }
            trans.commitAllowingStateLoss();
            // Runs the add right away, so the children are attached before the rest of initUI
            // continues.
            getChildFragmentManager().executePendingTransactions();
        } else {
            for (int i = 0; i < tabFragments.length; i++) {
                // Restored fragments are the ones actually shown. Swapping them into the array
                // makes refreshImpl reach them; a tag with no match keeps the array entry.
                AnalyticsTitleFragment restored = (AnalyticsTitleFragment) getChildFragmentManager()
                        .findFragmentByTag(tabFragments[i].getClass().toString() + i);
                if (restored != null) {
                    tabFragments[i] = restored;
                }
            }
        }

        if (Util.isAdsEnabled()) {
            ViewGroup ad = ((ViewGroup) findViewById(R.id.ad));
            // A visible slot was filled on an earlier call. Returning here also skips the second
            // slot and super.initUI().
            if (ad.getVisibility() == View.VISIBLE) {
                return;
            }
            ad.setVisibility(View.VISIBLE);
            ad.removeAllViews();
            AdViewHolder holder = new AdViewHolder(ad);
            holder.fillWith(this, new Ad("team"), false);
            ad.addView(holder.itemView);
        }

        ViewGroup ad = ((ViewGroup) findViewById(R.id.ad_2));
        if (ad.getVisibility() == View.VISIBLE) {
            return;
        }
        ad.setVisibility(View.VISIBLE);
        ad.removeAllViews();
        AdViewHolder holder = new AdViewHolder(ad);
        // The second slot is filled whatever the ads setting is, using the club id from the
        // arguments.
        holder.fillWith(this, new Ad("clubhoofdsponsor", Team.fromBundle(getArguments()).getClubId()), false);
        ad.addView(holder.itemView);

        super.initUI();
    }

    @Override
    public void refreshImpl(boolean forced, Activity activity) {
        for (AnalyticsTitleFragment f : tabFragments) {
            if (f instanceof RefreshableSubFragment) {
                ((RefreshableSubFragment) f).refresh(forced);
            }
        }
    }
}
