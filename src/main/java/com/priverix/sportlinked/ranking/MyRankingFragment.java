/*
 * Shows the user's ranking screen by hosting one RankingParentFragment in the wrapper layout. The
 * refresh step loads nothing itself and finishes at once; initUIAfterRefresh then places the
 * child, which does its own loading. The union id comes from the current user, and sharing uses
 * the child's view.
 */
package com.priverix.sportlinked.ranking;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.util.Shareable;
import com.priverix.sportlinked.util.fragments.RefreshFragment;

import java.util.ArrayList;
import java.util.List;

public class MyRankingFragment extends RefreshFragment implements UnionAware, Shareable {

    /**
     * Created once with this fragment and reused, so each initUIAfterRefresh puts the same
     * instance into the wrapper.
     */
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
    public void initUIAfterRefresh() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wrapper, rankingFragment);
        transaction.commit();
    }

    @Override
    public void refreshImpl(boolean fromCache, final Activity activity) {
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
