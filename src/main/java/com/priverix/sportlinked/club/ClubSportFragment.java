/*
 * Lists the sports a club offers, one text row per entry. refreshImpl loads SportsForClub through
 * Cache. On success it runs on the UI thread: it stores the result, shows either the no-results
 * view or the sports container depending on size, then rebuilds the rows with refreshSports. On
 * error, sports from an earlier load stay shown.
 */
package com.priverix.sportlinked.club;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.SportsForClub;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;

public class ClubSportFragment extends RefreshableSubFragment {

    private Club club;
    /**
     * Null until the first successful load; the error path treats null like an empty result.
     */
    private SportsForClub sports;

    @Override
    public int getTitle() {
        return R.string.all_sports;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_club_sports;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        club = Club.fromBundle(args);
    }

    @Override
    public void refreshImpl(boolean force, final Activity activity) {
        Cache.<SportsForClub, Club>getOrLoad(Cache.CacheType.SportsForClub, activity, force, false, new Async.CacheListener<SportsForClub>() {

            @Override
            public void done(SportsForClub sports) {
                showSports(sports);
            }

            public void showSports(final SportsForClub sports) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ClubSportFragment.this.sports = sports;
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        // Toggled as a pair with the next line, so exactly one of no_results and
                        // the sports container is visible.
                        findViewById(R.id.no_results).setVisibility(ClubSportFragment.this.sports.size() == 0 ? View.VISIBLE : View.GONE);
                        findViewById(R.id.sports).setVisibility(ClubSportFragment.this.sports.size() == 0 ? View.GONE : View.VISIBLE);
                        refreshSports();
                        doneRefreshing();
                    }
                });
            }

            @Override
            public void error() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        findViewById(R.id.no_results).setVisibility(ClubSportFragment.this.sports == null || ClubSportFragment.this.sports.size() == 0 ? View.VISIBLE : View.GONE);
                        findViewById(R.id.sports).setVisibility(ClubSportFragment.this.sports == null || ClubSportFragment.this.sports.size() == 0 ? View.GONE : View.VISIBLE);
                        doneRefreshing();
                    }
                });
            }
        }, club);
    }

    private void refreshSports() {
        // Rows are skipped when no inflater is available, as on a page that was left.
        if (getActivity() != null && getLayoutInflater(null) != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.sports);
            // Cleared first so each refresh replaces the rows instead of appending to them.
            layout.removeAllViews();
            // One row per key, showing its mapped value, in the order keySet yields.
            for (String key : sports.keySet()) {
                View v = getLayoutInflater(null).inflate(R.layout.list_item_sport, layout, false);
                ((TextView) v.findViewById(R.id.text)).setText(sports.get(key));
                layout.addView(v);
            }
        }
    }
}
