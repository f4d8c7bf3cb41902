/*
 * Detail page for a person: a header with photo, name and age class above a swipeable pager of
 * sub-pages whose set depends on loaded data. A refresh loads the person's competition data, then
 * adds or removes the teams and official sub-pages, and loads the signed-in user's data to decide
 * on the contact sub-page. The subFragments list backs the pager and is changed only inside
 * runnables posted to the UI thread, each followed by a pager update. Persons whose id starts with
 * "PRIVATE" get no UI, and on resume a privacy notice is shown and the page is popped. After each
 * refresh, when a contact sub-page exists and is idle, the contact details are reloaded to refresh
 * the header.
 */
package com.priverix.sportlinked.person;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.ContactDataForPerson;
import com.priverix.sportlinked.model.Favoritable;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.BaseFavoriteFragment;
import com.priverix.sportlinked.util.fragments.DetailFragment;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class PersonFragment extends BaseFavoriteFragment implements UnionAware, DetailFragment {

    private Person person;
    /**
     * Sub-pages shown in the pager, in the order they were added; holds at most one fragment per
     * class.
     */
    private List<Fragment> subFragments = new ArrayList<Fragment>();
    /**
     * Keeps the page-change listener from being added more than once when initUIAfterRefresh runs
     * again.
     */
    private boolean pagerListenerPending = true;

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        person = Person.fromBundle(arguments);
    }

    @Override
    public String[] refreshFor() {
        return new String[]{"FINALIZE"};
    }

    @Override
    public int getTitle() {
        return R.string.person_details_title;
    }

    @Override
    public String getUnionId() {
        return person.getUnionId();
    }

    @Override
    public void initUIAfterRefresh() {
        // Private persons get none of the header or pager set-up; onResumeImpl leaves the page for
        // them.
        if (!person.getPersonId().startsWith("PRIVATE")) {
            final FragmentActivity activity = getActivity();

            findViewById(R.id.person_image).setVisibility(View.VISIBLE);
            findViewById(R.id.club_logo).setVisibility(View.GONE);
            person.fillImageView(activity, ((ImageView) findViewById(R.id.person_image)), false, false);

            ((TextView) findViewById(R.id.title)).setText(person.getFullName(false));
            findViewById(R.id.details).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.details)).setText(person.getAgeClass());


            ((ViewPager) findViewById(R.id.pager)).setAdapter(new DetailsPagerAdapter(getChildFragmentManager(), subFragments));

            if (pagerListenerPending) {
                ((ViewPager) findViewById(R.id.pager)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Pull-to-refresh is enabled only while the pager is idle, so a horizontal
                        // swipe between pages is not taken as a refresh gesture.
                        findViewById(R.id.swipeContainer).setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
                    }
                });
                pagerListenerPending = false;
            }

            // Tabs stay hidden until updatePager shows them after the sub-pages change.
            findViewById(R.id.indicator).setVisibility(View.GONE);
            ((TabLayout) findViewById(R.id.indicator)).setTabMode(TabLayout.MODE_FIXED);
            // Linking the tabs to the pager is posted so it runs on a later UI-thread pass, after
            // the adapter set above is in place.
            findViewById(R.id.indicator).post(new Runnable() {
                @Override
                public void run() {
                    ((TabLayout) findViewById(R.id.indicator)).setupWithViewPager((ViewPager) findViewById(R.id.pager));
                }
            });
        }
    }

    @Override
    public void onResumeImpl() {
        super.onResumeImpl();
        // Private persons cannot be viewed: a notice is shown and the back stack is popped,
        // returning to the previous page.
        if (person.getPersonId().startsWith("PRIVATE")) {
            Util.showText(getActivity(), R.string.not_allowed_privacy, Style.INFO);
            ((AppCompatActivity) getActivity()).getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Reloads the person's contact details with force set and writes the name and age class of the
     * loaded person into the header, posted on the window's decor view so it runs on the UI
     * thread. Nothing is written when the data is null or the fragment has no activity.
     */
    private void removeFavorite(Activity activity) {
        person.getOrLoadContactDetails(activity, true, new Async.BaseCacheListener() {
            @Override
            public void done(Object data) {
                ContactDataForPerson contact = (ContactDataForPerson) data;
                updateHeader(contact);
            }

            public void updateHeader(final ContactDataForPerson contact) {
                if (contact != null && getActivity() != null) {
                    ((ViewGroup) getActivity().getWindow().getDecorView()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.title)).setText(contact.getPerson().getFullName(false));
                            ((TextView) findViewById(R.id.details)).setText(contact.getPerson().getAgeClass());
                        }
                    });
                }
            }
        });
    }

    @Override
    public void refreshImpl(final boolean forceRefresh, final Activity activity) {
        // The first load fetches competition data for the shown person, passed as the last
        // argument.
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForUser, activity, forceRefresh, false, new Async.CacheListener() {
            @Override
            public void done(Object data) {
                CompetitionDataForUser user = (CompetitionDataForUser) data;
                onUserLoaded(user);
            }

            @Override
            public void error() {
                doneRefreshing();
            }

            public void onUserLoaded(final CompetitionDataForUser user) {
                // The teams and official sub-pages depend only on the person's own data, so they
                // are settled before the second load starts.
                ensureTeamsFragment(activity, user);
                ensureOfficialFragment(activity, user);
                // The second load fetches the signed-in user's competition data, needed to find a
                // team the two share.
                Cache.getOrLoad(Cache.CacheType.CompetitionDataForUser, activity, forceRefresh, false, new Async.CacheListener() {
                    @Override
                    public void done(Object data) {
                        CompetitionDataForUser otherUser = (CompetitionDataForUser) data;
                        onCommonTeamUserLoaded(otherUser);
                    }

                    public void onCommonTeamUserLoaded(CompetitionDataForUser otherUser) {
                        ensureContactFragment(activity, otherUser, user, person);
                    }

                    // If the signed-in user's data fails to load, the contact sub-page is left as
                    // it was.
                    @Override
                    public void error() {
                    }
                }, getUser());

                // doneRefreshing runs once the second load has been started, without waiting for
                // it, so the contact sub-page can appear after the refresh has ended.
                doneRefreshing();
            }
        }, person);
    }

    private PersonContactFragment findContactFragment() {
        for (Fragment fragment : subFragments) {
            if (fragment instanceof PersonContactFragment) {
                return (PersonContactFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public void doneRefreshing() {
        super.doneRefreshing();
        // After the base class ends the refresh, the header is refreshed from the contact details,
        // but only when a contact sub-page exists and is not itself refreshing.
        PersonContactFragment contact = findContactFragment();
        if (contact != null) {
            if (!contact.isRefreshing()) {
                removeFavorite(getActivity());
            }
        }
    }

    private void ensureTeamsFragment(Activity activity, CompetitionDataForUser user) {
        // A teams sub-page exists only while the person has at least one team; the arguments are
        // copied into a new Bundle so each sub-page gets the person without sharing this
        // fragment's bundle.
        if (user.getTeams().size() > 0) {
            if (getTeamsSubFragment() == null) {
                Fragment fragment = new PersonTeamsFragment();
                fragment.setArguments(new Bundle(getArguments()));
                addSubFragment(activity, fragment);
            }
        } else {
            removeSubFragment(activity, getTeamsSubFragment());
        }
    }

    private void ensureOfficialFragment(Activity activity, CompetitionDataForUser user) {
        // Shown for union officials or for anyone with at least one official match.
        if (user.isUnionOfficial() || user.getOfficialMatches().allMatches().size() > 0) {
            if (getOfficialSubFragment() == null) {
                Fragment fragment = new OfficialFragment();
                fragment.setArguments(new Bundle(getArguments()));
                addSubFragment(activity, fragment);
            }
        } else {
            removeSubFragment(activity, getOfficialSubFragment());
        }
    }

    private void ensureContactFragment(Activity activity, CompetitionDataForUser otherUser, CompetitionDataForUser user, Person person) {
        // otherUser holds the signed-in user's data and user holds the shown person's.
        Team commonTeam = findCommonTeam(otherUser, user);

        boolean ourPerson = getUser().equals(person);
        // Contact details are offered only to someone sharing a team with the person, or on the
        // signed-in person's own page; if the user plays in teams A and B and the person in B and
        // C, team B is found and merged into the contact page's arguments.
        if (commonTeam != null || ourPerson) {
            if (getContactSubFragment() == null) {
                Fragment fragment = new PersonContactFragment();
                Bundle arguments = new Bundle(getArguments());
                if (commonTeam != null) {
                    arguments.putAll(commonTeam.asBundle());
                }
                fragment.setArguments(arguments);
                addSubFragment(activity, fragment);
            }
        } else {
            removeSubFragment(activity, getContactSubFragment());
        }
    }

    /**
     * Compares teams by cache id and returns the matching team from the shown person's list, or
     * null when none match or the signed-in user is not a Person. The break leaves only the inner
     * loop, so with several shared teams the match found for the last matching team of the
     * signed-in user is returned.
     */
    @Nullable
    private Team findCommonTeam(CompetitionDataForUser otherUser, CompetitionDataForUser user) {
        Team commonTeam = null;
        if (getUser() instanceof Person) {
            for (Team otherTeam : otherUser.getTeams()) {
                for (Team team : user.getTeams()) {
                    if ((otherTeam.getCacheId().equals(team.getCacheId()))) {
                        commonTeam = team;
                        break;
                    }
                }
            }
        }
        return commonTeam;
    }

    @Override
    public List<Fragment> getSubFragments() {
        return subFragments;
    }

    @Override
    public Favoritable getFavoritable() {
        return person;
    }

    /**
     * This lookup and the two below return the first sub-page of the given class, or null when
     * that page is not in the pager.
     */
    private Fragment getContactSubFragment() {
        for (Fragment fragment1 : subFragments) {
            if (fragment1 instanceof PersonContactFragment) {
                return fragment1;
            }
        }
        return null;
    }

    private Fragment getOfficialSubFragment() {
        for (Fragment fragment : subFragments) {
            if (fragment instanceof OfficialFragment) {
                return fragment;
            }
        }
        return null;
    }


    private Fragment getTeamsSubFragment() {
        for (Fragment fragment : subFragments) {
            if (fragment instanceof PersonTeamsFragment) {
                return fragment;
            }
        }
        return null;
    }

    private void updatePager() {
        // The data can arrive after the page was left; a page without its activity has no tabs to update.
        if (getActivity() == null) {
            return;
        }
        // Sub-pages have changed, so the tabs are shown.
        findViewById(R.id.indicator).setVisibility(View.VISIBLE);
        PagerAdapter pagerAdapter = ((ViewPager) findViewById(R.id.pager)).getAdapter();
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The duplicate check runs inside the posted runnable rather than at the caller, because a
     * second refresh can queue another add for the same class before the first has run; comparing
     * exact classes keeps one page per class.
     */
    private void addSubFragment(Activity activity, final Fragment subFragment) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment fragment : subFragments) {
                    if (subFragment.getClass().equals(fragment.getClass())) {
                        return;
                    }
                }

                subFragments.add(subFragment);
                updatePager();
            }
        });
    }

    /**
     * A null fragment means the page is absent, so nothing is queued.
     */
    private void removeSubFragment(Activity activity, final Fragment subFragment) {
        if (subFragment != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    subFragments.remove(subFragment);
                    updatePager();
                }
            });
        }
    }
}
