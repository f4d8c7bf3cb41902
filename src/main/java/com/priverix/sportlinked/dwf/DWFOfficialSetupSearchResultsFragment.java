/*
 * Searches for a person to fill one slot of DWFManager's officials list and, after the user
 * confirms, saves the chosen person into that slot through DWFAsync. setArguments must run first:
 * it reads the match, the zero-based slot index and flags from the bundle, and copies that slot's
 * search scope (club, union, club list) from DWFManager. doSearch runs either a club-referee
 * search or an official search limited to that scope. loadResultsFromNavajo turns the "Officials"
 * message into Official objects that carry the slot's base details, and removes duplicate entries
 * for the same person. After a successful save the manager is updated from the reply and the
 * fragment pops itself off the back stack.
 */
package com.priverix.sportlinked.dwf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Official;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Searchable;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.BaseSearchFragment;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.viewholder.OfficialViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class DWFOfficialSetupSearchResultsFragment extends BaseSearchFragment implements DWFStyleFragment, DetailFragment {
    /**
     * Bundle key for the zero-based index into DWFManager.getOfficials(). It defaults to 1 when
     * absent.
     */
    public static final String ARGUMENT_OFFICIAL_POSITION = "official_position";
    /**
     * Bundle key. When true, searches use the club-referee lookup instead of the scoped official
     * search.
     */
    public static final String ARGUMENT_CLUB_REFEREE = "club_referee";

    private ProgramItemMatch match;
    private int officialPosition;
    private boolean clubReferee;
    private boolean searchInClub;
    private boolean searchInUnion;
    private String clubSearchList;
    /**
     * Picks the dialog texts for an empty slot or for replacing an official. It is read from
     * "isEmpty" and defaults to true.
     */
    private boolean emptySlot;

    @Override
    public void setArguments(final Bundle bundle) {
        super.setArguments(bundle);
        this.match = ProgramItemMatch.fromBundle(bundle);
        this.officialPosition = bundle.getInt(ARGUMENT_OFFICIAL_POSITION, 1);
        this.clubReferee = bundle.getBoolean(ARGUMENT_CLUB_REFEREE, false);
        this.emptySlot = bundle.getBoolean("isEmpty", true);
        // These three reads require officialPosition to be a valid index into the officials list,
        // otherwise get throws here.
        this.searchInClub = DWFManager.getOfficials().get(officialPosition).isSearchInClub();
        this.searchInUnion = DWFManager.getOfficials().get(officialPosition).isSearchInUnion();
        this.clubSearchList = DWFManager.getOfficials().get(officialPosition).getClubSearchList();
        // The more option is enabled only when the slot has a non-empty club search list, and only
        // then is that list sent with searches.
        setMoreEnabled(!Util.isEmpty(this.clubSearchList));
    }

    @Override
    public String getUnionId() {
        return this.match.getUnionId();
    }

    @Override
    public int getMoreMessage() {
        return R.string.search_more_message_union;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(ViewGroup viewGroup) {
        return new OfficialViewHolder(viewGroup, DWFManager.isOfficial(getUser()), true, true);
    }

    @Override
    protected void doSearch(Activity activityContext, String searchWord, String lastName, String clubName, String betaalNummer, Async.WebserviceListener listener) {
        if (this.clubReferee) {
            // The club-referee search sends only the search word. The last name, club name and
            // scope flags are not used.
            DWFAsync.searchClubReferee(activityContext, searchWord, false, listener);
        } else {
            // Only the part of the slot's official code before the first ';' is sent, so "A;B"
            // sends "A". The club list goes along only while more is enabled, otherwise null is
            // passed.
            DWFAsync.searchOfficial(activityContext, searchWord, lastName, clubName, DWFManager.getOfficials().get(officialPosition).getOfficialCode().split(";")[0], searchInClub, searchInUnion, isMoreEnabled() ? clubSearchList : null, false, listener);
        }
    }

    @Override
    protected int getHint() {
        return R.string.search_help_official;
    }

    @Override
    public View.OnClickListener getOnClickListener(final Searchable searchable) {
        // Tapping a result asks for confirmation first. Cancel closes the dialog without saving.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity()).
                        setTitle(emptySlot ? R.string.save_changes_official_title_empty : R.string.save_changes_official_title).
                        setMessage(emptySlot ? R.string.save_changes_official_message_empty : R.string.save_changes_official_message).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Items built by loadResultsFromNavajo are Official instances, so
                                // this cast holds for this fragment's results.
                                saveOfficial((Official) searchable);
                            }
                        }).
                        setNegativeButton(android.R.string.cancel, null).
                        create().
                        show();
            }
        };
    }

    @Override
    protected List<Object> loadResultsFromNavajo(Navajo navajo) {
        final List<Object> list = new ArrayList<Object>();
        for (Message message : navajo.getMessage("Officials").getElements()) {
            // Each result is built for this match's union and then takes details from the slot's
            // current entry through copyBaseDetailsFrom.
            Official official = new Official(getUnionId(), message);
            official.copyBaseDetailsFrom(DWFManager.getOfficials().get(officialPosition));
            list.add(official);
        }
        // An entry is dropped when another entry has the same person id and its own official id is
        // -1. Walking backwards keeps the indices still to visit valid. Example: [P1 with -1, P1
        // with 7] removes index 0. If both have -1, the later one is removed and the first is
        // kept, because it has no partner left.
        for (int i = list.size() - 1; i >= 0; i--) {
            for (int j = 0; j < list.size(); j++) {
                if (i != j && ((Official) list.get(i)).getPersonId().equals(((Official) list.get(j)).getPersonId())
                        && ((Official) list.get(i)).getOfficialId() == -1) {
                    list.remove(i);
                    // After a removal, index i points at another element, so the inner scan stops.
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it blocks input with a non-cancelable
     * progress dialog and hides the keyboard before sending the insert.
     */
    private void saveOfficial(final Official official) {
        final Activity activity = getActivity();
        if (activity != null) {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setCancelable(false);
            progressDialog.show();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getRoot().getWindowToken(), 0);

            // The list index is zero-based but the service position is one-based, so slot index 0
            // is sent as 1.
            DWFAsync.insertOfficial(activity, official, officialPosition + 1, new Async.WebserviceListener() {
                @Override
                public void onResult(final Navajo navajo) {
                    // The dialog closes and the fragment pops only when DWFManager accepts the
                    // reply. Otherwise an alert is shown, the dialog is dismissed and the search
                    // stays open.
                    if (DWFManager.update(activity, navajo)) {
                        progressDialog.dismiss();
                        closeFragment();
                    } else {
                        onError(R.string.unknown_dwf_issue, Style.ALERT);
                    }
                }

                @Override
                public void onError(final int titleID, final Style style) {
                    Util.showText(activity, titleID, style);
                    progressDialog.dismiss();
                }

                @Override
                public void onConditionErrors(Message message) {
                    // Server condition errors are shown as a readable alert, and the user can pick
                    // another result.
                    Util.showText(activity, Util.toUserFriendlyMessage(message), Style.ALERT);
                    progressDialog.dismiss();
                }
            });
        }
    }

    public void closeFragment() {
        // In dual-column mode the DWFFragment in content_frame stays visible, so it is refreshed
        // before popping. The casts require a NavigationActivity and a DWFFragment in that frame.
        if (((NavigationActivity) getActivity()).isDualColumn()) {
            ((DWFFragment) getFragmentManager().findFragmentById(R.id.content_frame)).updateUI();
        }
        getFragmentManager().popBackStack();
    }

}
