/*
 * Builds a tabbed wizard for creating one match event. setArguments reads the match, the event
 * being edited and an optional title. initUIAfterActionBar then picks the step pages from the
 * event's type and team and from the match's union checks. The pages are kept in childFragments,
 * which the inner adapter feeds to a ViewPager tied to a TabLayout. next() refreshes every page
 * and moves one tab on, and chargeCodeMissing() reports an incomplete charge-code step;
 * setArguments must run before initUIAfterActionBar, because the latter reads both event and
 * match.
 */
package com.priverix.sportlinked.dwf;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;

import java.util.ArrayList;
import java.util.List;

public class DWFMatchEventCreateFragment extends DWFBaseFragment implements UnionAware,DetailFragment {


    /**
     * Read from the "dwfMatchEvent" argument and shared with the step pages through
     * getDWFMatchEvent; the cast throws ClassCastException if that key holds another type.
     */
    private DWFMatchEvent event;

    /**
     * List order is tab order and adapter position; the list is rebuilt on every
     * initUIAfterActionBar call.
     */
    private List<AbstractDWFMatchEventCreateChildFragment> childFragments;

    /**
     * Stays new_event unless the arguments carry "titleId".
     */
    private int titleResId = R.string.new_event;

    @Override
    public int getTitle() {
        return titleResId;
    }

    @Override
    public String getUnionId() {
        // match is null until setArguments has run, so calling this earlier throws
        // NullPointerException.
        return match.getUnionId();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must be non-null here, since it is dereferenced without a check.
        match = ProgramItemMatch.fromBundle(args);
        event = (DWFMatchEvent) args.get("dwfMatchEvent");
        if (args.containsKey("titleId")) {
            titleResId = args.getInt("titleId");
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_create_matchevent;
    }

    /**
     * Assigned only in setArguments.
     */
    private ProgramItemMatch match = null;

    @Override
    public void initUIAfterActionBar() {

        // Keeps the keyboard closed when the wizard opens, even though later pages hold text
        // fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // The final size of this list also becomes the offscreen page limit, so every page stays
        // alive while the user swipes.
        childFragments = new ArrayList<>();

        // A team page is added only when no team is set yet and the event is not a TEAM_PENALTY;
        // goals get their own team page. For example, a null type with a null team gives
        // SelectTeam, SelectPlayer, ChargeCode, then a time page: four tabs, or five when the
        // match is KNBSB.
        if (event.getTeam() == null && event.getMatchEvent() != MatchEvent.TEAM_PENALTY) {
            if (event.getMatchEvent() == MatchEvent.GOAL) {
                childFragments.add(new DWFMatchEventCreateSelectTeamGoalFragment());
            } else {
                childFragments.add(new DWFMatchEventCreateSelectTeamFragment());
            }
        }

        childFragments.add(new DWFMatchEventCreateSelectPlayerFragment());

        // A substitution needs a second person, so a second player page is added with
        // "otherPerson" set to true.
        if (event.getMatchEvent() == MatchEvent.SUBSTITUTE) {
            AbstractDWFMatchEventCreateChildFragment fragment = new DWFMatchEventCreateSelectPlayerFragment();

            Bundle b = new Bundle();
            b.putBoolean("otherPerson", true);
            fragment.setArguments(b);
            childFragments.add(fragment);
        }

        // The charge-code page is added only while the event type is still unknown, because
        // picking a row there also sets the type.
        if (event.getMatchEvent() == null) {
            childFragments.add(new DWFMatchEventCreateSelectChargeCodeFragment());
        }

        if (Util.isKNBSB(match)) {
            childFragments.add(new DWFMatchEventCreateRemarksFragment());
        }

        // Exactly one time page is always added, and it is always last.
        if (Util.isKNVB(match) && DWFManager.mandatoryEventTime()) {
            childFragments.add(new DWFMatchEventCreateSelectAutomaticTimeFragment());
        } else {
            childFragments.add(new DWFMatchEventCreateSelectTimeFragment());
        }

        ((ViewPager) findViewById(R.id.pager)).setAdapter(new MatchEventPagerAdapter(getChildFragmentManager()));
        ((ViewPager) findViewById(R.id.pager)).setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Hides the keyboard on every page change so it does not stay over pages that have
                // no text input.
                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(getRoot().getWindowToken(), 0);
            }

        });

        // Posting defers the tab setup until the indicator view is attached; any exception from
        // setupWithViewPager is ignored.
        findViewById(R.id.indicator).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ((TabLayout) findViewById(R.id.indicator)).setupWithViewPager(((ViewPager) findViewById(R.id.pager)));
                } catch (Exception e) {
                }
            }
        });
        ((ViewPager) findViewById(R.id.pager)).setOffscreenPageLimit(childFragments.size());

    }


    public DWFMatchEvent getDWFMatchEvent() {
        return event;
    }

    public ProgramItemMatch getMatch() {
        return match;
    }


    class MatchEventPagerAdapter extends FragmentPagerAdapter {

        public MatchEventPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Matches by identity, not equals. Any fragment no longer in childFragments gets
         * POSITION_NONE, so the pager drops it.
         */
        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < childFragments.size(); i++) {
                if (childFragments.get(i) == object) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return childFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each page supplies its own title as a string resource id.
            return getString(childFragments.get(position).getTitle());
        }

        @Override
        public int getCount() {
            return childFragments.size();
        }

    }

    /**
     * Refreshes this fragment and every page so they show the latest event state, then animates
     * one tab forward; on the last tab ViewPager keeps the position unchanged.
     */
    public void next() {
        updateUI();

        for (AbstractDWFMatchEventCreateChildFragment fragment : childFragments) {
            fragment.updateUI();
        }
        ((ViewPager) findViewById(R.id.pager)).setCurrentItem(((ViewPager) findViewById(R.id.pager)).getCurrentItem() + 1, true);
    }


    /**
     * Can return true only when a charge-code page is in the list. Because && binds tighter than
     * ||, the result is true when the type is null, or when the type has a non-empty code list and
     * no code has been chosen. For example, RED with two codes and no chosen code gives true,
     * while a type whose list is null gives false.
     */
    public boolean chargeCodeMissing() {

        for (int i = 0; i < childFragments.size(); i++) {
            if (childFragments.get(i) instanceof DWFMatchEventCreateSelectChargeCodeFragment) {
                List<DWFChargeCode> chargeCodes = DWFManager.getChargeCodes(getDWFMatchEvent().getMatchEvent());

                if (getDWFMatchEvent().getMatchEvent() == null
                        || chargeCodes != null && chargeCodes.size() != 0 && getDWFMatchEvent().getChargeCode() == null) {
                    return true;
                }
            }
        }

        return false;
    }


    public void updateUI() {
        ArrayList<DWFMatchEvent> matchEvents = new ArrayList<>(DWFManager.getMatchEvents(false));

        matchEvents.add(this.event);
    }

}
