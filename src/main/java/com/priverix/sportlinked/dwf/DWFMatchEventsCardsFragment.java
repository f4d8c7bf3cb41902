/*
 * Shows the match's card-type events (discipline case, yellow, two minutes, red and team penalty)
 * with an add-card menu, titled by whether Util.isKNBSB holds for the current match.
 */
package com.priverix.sportlinked.dwf;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.util.Util;

import java.util.List;

public class DWFMatchEventsCardsFragment
    extends AbstractDWFMatchEventsFragment {

    @Override
    public int getTitle() {
        if (Util.isKNBSB(DWFManager.getMatch())) {
            return R.string.discipline_cases_allcaps;
        } else {
            return R.string.cards_allcaps;
        }
    }

    @Override
    protected int getAddTitleId() {
        return R.string.add_card;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops whatever the superclass put in the menu so only the card menu is shown.
        menu.clear();
        inflater.inflate(R.menu.card_menu, menu);
    }

    @Override
    protected void updateFiltered(List<DWFMatchEvent> _filtered) {
        _filtered.clear();
        // The combined list of all card types from DWFManager's match events, in list order.
        _filtered.addAll(DWFManager.getMatchEvents(false).filter(MatchEvent.DISCIPLINE_CASE, MatchEvent.YELLOW, MatchEvent.TWO_MINUTES, MatchEvent.RED,
                                                                 MatchEvent.TEAM_PENALTY));
    }

    /**
     * No single event type is preset, because this screen covers several card types.
     */
    @Override
    protected MatchEvent getMatchEvent() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item, FragmentActivity activity, DWFMatchEventFragment topFragment) {
        boolean result = false;
        switch (item.getItemId()) {
            // Only add_card is handled here; every other item goes to the superclass handler.
            case R.id.add_card : {
                openCreateMatchEvent();
                result = true;
                break;
            }
            default : {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

}
