/*
 * Shows a two-state favorite toggle for the item a subclass returns from getFavoritable, and keeps
 * it in step with the user's stored favorites. onResumeImpl wires the two toggle views and loads
 * the favorites asynchronously into the favorites field. updateFavoriteState then shows whichever
 * view matches membership, always on the UI thread. A click flips the views at once, sets
 * requestPending and sends an add or remove request. The listener stores the response as the new
 * favorites, clears the flag and refreshes the view. A nested pager adapter serves a fixed list of
 * fragments.
 */
package com.priverix.sportlinked.util.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.UserAsync;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Favoritable;
import com.priverix.sportlinked.model.Favorites;
import com.priverix.sportlinked.util.Util;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public abstract class BaseFavoriteFragment extends RefreshFragment {

    /**
     * Pager adapter over a caller-supplied list of fragments, with page titles taken from
     * fragments that implement AnalyticsTitleFragment.
     */
    public class DetailsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Held as given, not copied, so count, items and positions all read this list directly.
         */
        List<Fragment> fragments;

        public DetailsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getItemPosition(Object object) {
            // Matches by identity: a fragment still in the list reports its index, and one no
            // longer in it reports POSITION_NONE so the pager drops its page on the next
            // notifyDataSetChanged.
            for (int i = 0; i < fragments.size(); i ++) {
                if (fragments.get(i) == object) return i;
            }
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(final int pos) {
            return fragments.get(pos);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any other fragment gets an empty title; getTitle yields a string resource id,
            // resolved through the outer fragment's getString.
            return fragments.get(position) instanceof AnalyticsTitleFragment ? getString(((AnalyticsTitleFragment) fragments.get(position)).getTitle()) : "";
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    /**
     * True from the moment an add or remove request is sent until its listener answers; while set,
     * updateFavoriteState does nothing, so a stale set cannot undo the toggle the user just made.
     */
    private boolean requestPending = false;

    /**
     * Null until the first load completes, then replaced by the saved response of each successful
     * add or remove.
     */
    private Favorites favorites;

    @Override
    public final int getRootLayout() {
        // Subclasses cannot change this layout, which must contain both the favorite_on and
        // favorite_off views used below.
        return R.layout.fragment_favorite_simple;
    }

    @Override
    public void onResumeImpl() {
        findViewById(R.id.favorite_off).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The toggle flips before the server answers; if the request fails,
                // updateFavoriteState restores the view from the unchanged favorites.
                v.setVisibility(View.GONE);
                findViewById(R.id.favorite_on).setVisibility(View.VISIBLE);
                addFavorite(getActivity());
            }

        });

        findViewById(R.id.favorite_on).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                v.setVisibility(View.GONE);
                findViewById(R.id.favorite_off).setVisibility(View.VISIBLE);
                removeFavorite(getActivity());
            }

        });

        // Captured once so the callbacks, which may run later, use this same activity.
        final Activity activity = this.getActivity();
        this.getUser().getOrLoadFavorites(
                activity,
                true,
                false,
                new Async.CacheListener() {

                    @Override
                    public void done(Object object) {
                        onFavoritesLoaded((Favorites) object);
                    }

                    // A failed load leaves favorites unchanged, and the toggle keeps whatever
                    // visibility it already had.
                    @Override
                    public void error() {
                    }

                    public void onFavoritesLoaded(final Favorites favorites) {
                        BaseFavoriteFragment.this.favorites = favorites;

                        // The listener may run off the UI thread, so the view update is posted to
                        // it.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateFavoriteState();
                            }

                        });
                    }

                });
    }

    private void updateFavoriteState() {
        // Nothing is shown before the first load, and nothing changes while a request is pending.
        if (this.favorites == null || this.requestPending) {
            return;
        }

        // Membership relies on the collection's contains, and so on how Favoritable compares
        // items.
        final boolean favorite = this.favorites.getFavoritables().contains(this.getFavoritable());

        // When the item counts as a favorite, a per-item counter in the "GLOBAL" preferences,
        // keyed "favoritable-" plus the cache id, is incremented. For example, a stored 2 becomes
        // 3. The host's menu is then rebuilt, so the host activity must be a NavigationActivity.
        if (favorite && this.getActivity() != null) {
            final SharedPreferences globalSettings = this.getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
            final String key = "favoritable-" + this.getFavoritable().getCacheId();
            final int newVal = globalSettings.getInt(key, 0) + 1;
            globalSettings.edit().putInt(key, newVal).commit();
            ((NavigationActivity) this.getActivity()).initMenu();
        }

        // Exactly one of the two views is left visible.
        findViewById(R.id.favorite_off).setVisibility(favorite ? View.GONE : View.VISIBLE);
        findViewById(R.id.favorite_on).setVisibility(favorite ? View.VISIBLE : View.GONE);
    }
    private void removeFavorite(final Activity activity) {
        this.requestPending = true;
        UserAsync.removeFavorite(activity, this.getFavoritable(), new Async.WebserviceListener() {

            @Override
            public void onResult(final Navajo navajo) {
                if (activity != null) {
                    // The response is saved to the cache, and the object Cache.save returns
                    // becomes the new favorites.
                    BaseFavoriteFragment.this.favorites = (Favorites) Cache.save(Cache.CacheType.Favorites, navajo, getUser(), activity);
                    Util.showText(activity, R.string.favorite_removed, Style.CONFIRM);
                    // Cleared before the update is posted; otherwise updateFavoriteState would
                    // return early and the view would not be refreshed.
                    requestPending = false;

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateFavoriteState();
                            // A local broadcast whose action is the Favorites class name tells
                            // listeners for that action that the set has changed.
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Favorites.class.getName()));
                        }
                    });
                }
            }

            @Override
            public void onError(final int errorMessage, final Style style) {
                if (activity != null) {
                    // The passed style is not used; errors always show in the ALERT style.
                    Util.showText(activity, errorMessage, Style.ALERT);
                    requestPending = false;

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateFavoriteState();
                        }
                    });
                }
            }

            @Override
            public void onConditionErrors(final Message conditions) {
                if (activity != null) {
                    try {
                        // Shows the Description property of the first condition message. Any
                        // failure reading it is swallowed, so the pending flag is still cleared
                        // below.
                        final String description = ((Message) conditions.getElements().get(0)).getProperty("Description").getValue();
                        Util.showText(activity, description, Style.ALERT);
                    } catch (final Exception e) {
                    }

                    requestPending = false;

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateFavoriteState();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as removeFavorite, differing only in the request sent and the confirmation text.
     */
    private void addFavorite(final Activity activity) {
        this.requestPending = true;
        UserAsync.addFavorite(activity, this.getFavoritable(), new Async.WebserviceListener() {

            @Override
            public void onResult(final Navajo navajo) {
                if (activity != null) {
                    BaseFavoriteFragment.this.favorites = (Favorites) Cache.save(Cache.CacheType.Favorites, navajo, getUser(), activity);
                    Util.showText(activity, R.string.favorite_added, Style.CONFIRM);
                    requestPending = false;

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateFavoriteState();
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Favorites.class.getName()));
                        }

                    });
                }
            }

            @Override
            public void onError(final int errorMessage, final Style style) {
                if (activity != null) {
                    Util.showText(activity, errorMessage, Style.ALERT);
                    requestPending = false;

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateFavoriteState();
                        }
                    });
                }
            }

            @Override
            public void onConditionErrors(final Message conditions) {
                if (activity != null) {
                    try {
                        final String description = ((Message) conditions.getElements().get(0)).getProperty("Description").getValue();
                        Util.showText(activity, description, Style.ALERT);
                    } catch (final Exception e) {
                    }

                    requestPending = false;

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateFavoriteState();
                        }
                    });
                }
            }
        });
    }

    /**
     * The item this fragment toggles, read on every state check and request; its cache id also
     * forms the preference counter key.
     */
    public abstract Favoritable getFavoritable();
}
