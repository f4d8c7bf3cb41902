/*
 * Shows DWFManager's info text and a button that opens result details for the preceding match. The
 * union id comes from the current match in DWFManager and serves both as this fragment's
 * UnionAware value and as part of the target Match.
 */
package com.priverix.sportlinked.dwf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.results.ResultDetailsFragment;

public class DWFPrecedingMatchFragment extends AnalyticsAppCompatFragment implements DWFStyleFragment, UnionAware {

    @Override
    public String getUnionId() {
        return DWFManager.getMatch().getUnionId();
    }

    @Override
    public int getTitle() {
        return R.string.preceding_match;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_dwf_preceding_match;
    }

    @Override
    public void initUIAfterActionBar() {
        ((TextView) findViewById(R.id.info)).setText(DWFManager.getInfo());

        findViewById(R.id.to_preceding_match).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment resultDetailsFragment = new ResultDetailsFragment();
                Bundle args = new Bundle();
                // The target Match is built only from the current union id and DWFManager's
                // preceding match id, then passed to ResultDetailsFragment as a bundle.
                args.putAll(new Match(getUnionId(), DWFManager.getPrecedingMatchId()).asBundle());
                resultDetailsFragment.setArguments(args);
                openFragment(resultDetailsFragment);
            }
        });
    }
}
