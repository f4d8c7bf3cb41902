/*
 * Hosts the persons, teams and clubs favorite lists as three tabs of a ViewPager inside a
 * refreshable screen. On the first initUIAfterRefresh it creates the three child fragments, wires
 * the pager, tab strip and swipe container together, and selects the page named by the "page"
 * argument. refreshImpl loads the Favorites through the user object and, on the UI thread, pushes
 * each list into its child fragment before signalling doneRefreshing. The add menu item opens a
 * search whose target is the current tab index, the same 0, 1, 2 order that TabsAdapter.getItem
 * uses.
 */
package com.priverix.sportlinked.favorites;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Favorites;
import com.priverix.sportlinked.util.fragments.RefreshFragment;

import java.lang.reflect.Field;

public class FavoritesFragment extends RefreshFragment {
    private FavoritePersonsFragment personsFragment;
    private FavoriteTeamsFragment teamsFragment;
    private FavoriteClubsFragment clubsFragment;
    private TabsAdapter pagerAdapter;
    /**
     * Makes initUIAfterRefresh build the pager only once per fragment instance, even though
     * refreshes call it repeatedly.
     */
    private boolean firstInit;

    {
        // Runs in the instance initializer so the options menu with the add item is requested for
        // every instance before it is attached.
        setHasOptionsMenu(true);
        firstInit = true;
    }

    public FavoritesFragment() {
    }

    @Override
    public int getTitle() {
        return R.string.favorites;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_favorites_overview;
    }

    @Override
    public String[] refreshFor() {
        return new String[]{Favorites.class.getName()};
    }

    @Override
    public void initUIAfterRefresh() {
        if (firstInit) {
            // Each child is created only if missing and shares this fragment's arguments Bundle,
            // so the child searches inherit the same keys.
            if (personsFragment == null) {
                personsFragment = new FavoritePersonsFragment();
                personsFragment.setArguments(getArguments());
            }
            if (teamsFragment == null) {
                teamsFragment = new FavoriteTeamsFragment();
                teamsFragment.setArguments(getArguments());
            }
            if (clubsFragment == null) {
                clubsFragment = new FavoriteClubsFragment();
                clubsFragment.setArguments(getArguments());
            }

            pagerAdapter = new TabsAdapter(getChildFragmentManager());

            ((ViewPager) findViewById(R.id.pager)).setAdapter(pagerAdapter);
            // Tab setup and page selection are posted to run after the pending layout pass;
            // setCurrentItem uses the "page" argument, default 0, without animation.
            findViewById(R.id.indicator).post(new Runnable() {
                @Override
                public void run() {
                    ((TabLayout) findViewById(R.id.indicator)).setupWithViewPager(((ViewPager) findViewById(R.id.pager)));
                    ((ViewPager) findViewById(R.id.pager)).setCurrentItem(getArguments().getInt("page", 0), false);
                }
            });
            ((ViewPager) findViewById(R.id.pager)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(final int position, float positionOffset, final int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(final int position) {
                }

                @Override
                public void onPageScrollStateChanged(final int state) {
                    // The swipeContainer view is enabled only while the pager is idle, so it
                    // responds only when no horizontal page drag or settle is in progress.
                    findViewById(R.id.swipeContainer).setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
                }
            });

            firstInit = false;
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.add(0, 1, 0, R.string.add_favorite);
        item.setIcon(R.drawable.add_navigationbar_item);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Bundle args = new Bundle(getArguments());
                // Uses the current pager index as searchTarget: 0 persons, 1 teams, 2 clubs,
                // matching the values the child fragments send.
                args.putInt("searchTarget", ((ViewPager) findViewById(R.id.pager)).getCurrentItem());
                Fragment fragment = new FavoritesSearchFragment();
                fragment.setArguments(args);
                openFragment(fragment);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears Fragment's private mChildFragmentManager by reflection after detaching, so a
            // later getChildFragmentManager call builds a new manager instead of returning the
            // detached one; a missing or inaccessible field is rethrown as RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    class TabsAdapter extends FragmentPagerAdapter {
        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragments created in initUIAfterRefresh; positions outside 0 to 2 would
            // yield null, but getCount limits the pager to those three.
            AnalyticsTitleFragment analyticsTitleFragment = null;
            switch (position) {
                case 0:
                    analyticsTitleFragment = personsFragment;
                    break;
                case 1:
                    analyticsTitleFragment = teamsFragment;
                    break;
                case 2:
                    analyticsTitleFragment = clubsFragment;
                    break;
            }

            return analyticsTitleFragment;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            Activity activity = getActivity();
            // Takes each tab title from its fragment's getTitle and falls back to an empty string
            // when the fragment is not attached to an activity.
            return activity == null ? "" : activity.getString(((AnalyticsTitleFragment) getItem(position)).getTitle());
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    @Override
    public void refreshImpl(boolean force, final Activity activity) {
        // Relies on initUIAfterRefresh having created the three child fragments, since the success
        // path dereferences all of them.
        getUser().getOrLoadFavorites(activity, force, false, new Async.CacheListener() {
            @Override
            public void done(final Object object) {
                showFavorites((Favorites) object);
            }

            @Override
            public void error() {
                // A load failure only ends the refresh; the child lists keep whatever they showed
                // before.
                doneRefreshing();
            }

            public void showFavorites(final Favorites favorites) {
                // Moves the list updates onto the main thread whichever thread calls done, then
                // ends the refresh after all three lists are set.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        teamsFragment.setFavoriteTeams(favorites.getFavoriteTeams());
                        personsFragment.setFavoritePersons(favorites.getFavoritePersons());
                        clubsFragment.setFavoriteClubs(favorites.getFavoriteClubs());

                        doneRefreshing();
                    }
                });
            }
        });
    }
}
