/*
 * Hosts a RankingParentFragment in the wrapper layout and forwards the arguments it is given, such
 * as a pool or team bundle, to that child. The child then lists that pool or team instead of the
 * user's teams. Refreshing finishes at once, and the child loads the data after initUIAfterRefresh
 * adds it.
 */
package com.priverix.sportlinked.ranking;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.util.Shareable;
import com.priverix.sportlinked.util.fragments.RefreshFragment;

import java.util.ArrayList;
import java.util.List;

public class PoolRankingFragment extends RefreshFragment implements UnionAware, Shareable {

    private RankingParentFragment rankingFragment = new RankingParentFragment();

    @Override
    public String getUnionId() {
        return getUser().getUnionId();
    }

    @Override
    public int getTitle() {
        return R.string.ranking;
    }

    @Override
    public String[] refreshFor() {
        return new String[]{"FINALIZE"};
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_wrapper;
    }

    @Override
    public void setArguments(Bundle args) {
        // The bundle goes only to the child; super isn't called, so this fragment's own
        // getArguments() doesn't return it.
        rankingFragment.setArguments(args);
    }

    @Override
    public void initUIAfterRefresh() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wrapper, rankingFragment);
        transaction.commit();
    }

    @Override
    public void refreshImpl(boolean fromCache, Activity activity) {
        doneRefreshing();
    }

    @Override
    public List<Fragment> getSubFragments() {
        final List<Fragment> ret = new ArrayList<>();
        ret.add(rankingFragment);
        return ret;
    }

    @Override
    public View getShareView() {
        return rankingFragment.getShareView();
    }

}
