/*
 * Supplies the location tab's base class with the address, navigation query and phone number of
 * the match's facility, and optionally shows an ad above it. refreshImpl loads the MatchFacility
 * from the cache for this match, stores it, then updates the UI and ends the refresh on the UI
 * thread. The getters read that stored facility, so they depend on a completed load.
 */
package com.priverix.sportlinked.program;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.MatchFacility;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.BaseLocationFragment;
import com.priverix.sportlinked.viewholder.AdViewHolder;

public class MatchDetailsLocationFragment extends BaseLocationFragment {
    private ProgramItemMatch match;
    private MatchFacility facility;

    @Override
    public String getAddress() {
        return facility.getAddress();
    }

    /**
     * Joins the street and city with "+" for spaces, for example "Main Street 1" and "Some Town"
     * give "Main+Street+1+Some+Town"; any exception, such as a null facility or field, yields an
     * empty query.
     */
    @Override
    public String getNavigationQuery() {
        String navigationQuery = "";
        try {
            navigationQuery = facility.getFacilityAddress().replace(" ", "+") + "+" + facility.getFacilityCity().replace(" ", "+");
        } catch (Exception e) {}
        return navigationQuery;
    }

    @Override
    public String getPhoneNumber() {
        return facility.getFacilityPhoneNumber();
    }


    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        match = ProgramItemMatch.fromBundle(bundle);
    }

    @Override
    public void initUI() {
        if (Util.isAdsEnabled()) {
            ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad);
            // A visible container means the ad was already added; the method then returns at once
            // and also skips super.initUI.
            if (adContainer.getVisibility() == View.VISIBLE) {
                return;
            }
            adContainer.setVisibility(View.VISIBLE);
            adContainer.removeAllViews();
            AdViewHolder holder = new AdViewHolder(adContainer);
            holder.fillWith(this, new Ad("wedstrijddetails"), false);
            adContainer.addView(holder.itemView);
        }
        super.initUI();
    }

    /**
     * The invalidate flag is passed to the cache unchanged; on success the facility is stored
     * before updateUI runs, so the getters see the new data.
     */
    @Override
    public void refreshImpl(boolean invalidate, final Activity activity) {
        Cache.getOrLoad(Cache.CacheType.MatchFacility, activity, invalidate, false, new Async.CacheListener() {
            @Override
            public void done(Object o) {
                setFacility((MatchFacility) o);
            }

            public void setFacility(final MatchFacility data) {
                facility = data;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                        doneRefreshing();
                    }
                });
            }

            // On failure the first and third address lines are hidden and the second is shown;
            // doneRefreshing still runs, so the refresh state always ends.
            @Override
            public void error() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.address1).setVisibility(View.INVISIBLE);
                        findViewById(R.id.address2).setVisibility(View.VISIBLE);
                        findViewById(R.id.address3).setVisibility(View.INVISIBLE);
                        doneRefreshing();
                    }
                });
            }
        }, match);
    }
}
