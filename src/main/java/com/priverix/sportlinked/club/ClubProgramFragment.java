/*
 * Shows a club's program as a list filtered by sport through a spinner in the list's header row.
 * refreshImpl loads the club's Program through Cache, then on the UI thread stores it in program
 * and calls refreshList. refreshList hides the loading view and makes ClubProgramAdapter and
 * SportFilterAdapter re-read the program. Choosing a spinner entry sets sportFilter and calls
 * refreshList again, and getItems applies that filter. All three classes share program and
 * sportFilter, which are only written from UI-thread callbacks.
 */
package com.priverix.sportlinked.club;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.Program;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.ProgramItemMatchClub;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.ProgramItemClubEventViewHolder;
import com.priverix.sportlinked.viewholder.ProgramItemMatchViewHolder;
import com.priverix.sportlinked.viewholder.ProgramItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ClubProgramFragment extends RefreshableSubFragment {

    /**
     * Built from the arguments bundle, so setArguments must run before a refresh or a bind;
     * bindItem compares its id with each match's teams.
     */
    private Club club;
    /**
     * Passed to filterBySportDesc; set to null for the first spinner entry or when there is at
     * most one sport.
     */
    private String sportFilter;
    /**
     * Null until the first successful load, and getItems then yields an empty list; an error keeps
     * the previous value.
     */
    private Program program;

    @Override
    public int getTitle() {
        return R.string.program_allcaps;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_club_program;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        club = Club.fromBundle(args);
    }

    @Override
    public String[] refreshFor() {
        return new String[]{"FINALIZE", "UPDATEMATCH"};
    }

    @Override
    public void initUI() {
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new ClubProgramAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    private void refreshList() {
        findViewById(R.id.loading).setVisibility(View.GONE);
        ((ClubProgramAdapter) ((RecyclerView) findViewById(R.id.list)).getAdapter()).refreshData();
    }

    @Override
    public void refreshImpl(boolean force, final Activity activity) {
        // Both callbacks post their work to the UI thread before touching fields or views.
        Cache.<Program, Club>getOrLoad(Cache.CacheType.Program, activity, force, false, new Async.CacheListener<Program>() {

            @Override
            public void done(Program program) {
                showProgram(program);
            }

            public void showProgram(final Program program) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ClubProgramFragment.this.program = program;
                        refreshList();
                        doneRefreshing();
                    }
                });
            }

            @Override
            public void error() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The program from an earlier load, if any, stays listed; only the loading
                        // view is hidden.
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        doneRefreshing();
                    }
                });
            }
        }, club);
    }

    /**
     * The list has a filter row holding the sport spinner, then the filtered program items. When
     * ads are enabled, it also asks for an ad at position 2.
     */
    class ClubProgramAdapter extends AdvancedRecyclerViewAdapter {

        private final int matchViewType = 0;
        private final int eventViewType = 1;

        @Override
        public int getContentItemViewType(Object item) {
            return viewTypeOf((ProgramItem) item);
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
            bindItem((ProgramItemViewHolder) viewHolder, (ProgramItem) item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public int getFilterLayout() {
            return R.layout.list_item_programfilter_club;
        }

        @Override
        public int[] getAdPositions() {
            return Util.isAdsEnabled() ? new int[]{2} : null;
        }

        @Override
        public Ad getAd(int position) {
            return new Ad("clubpaginaprogramma");
        }

        @Override
        public Fragment getAdFragment() {
            return ClubProgramFragment.this;
        }

        public ClubProgramAdapter() {
            super(false, true);
        }

        @Override
        public List<ProgramItem> getItems() {
            // Rebuilt on every call from program and sportFilter, so a new filter or program only
            // shows after a notify.
            return program == null ? new ArrayList<ProgramItem>() : program.filterBySportDesc(sportFilter);
        }

        /**
         * Reads program directly, so refreshData notifies it whenever program changes.
         */
        private SportFilterAdapter sportFilterAdapter = new SportFilterAdapter();// start with NO sport filter

        private AdapterView.OnItemSelectedListener sportSelectedListener = new AdapterView.OnItemSelectedListener() {

            // Starts at -1 so the spinner's first selection, at position 0, still sets the filter
            // and refreshes; repeats of the current position are skipped.
            private int selectedPosition = -1;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    // Entry 0 means the full program only when there are two or more sports; with
                    // one sport the single entry is that sport, and filtering stays off. Example:
                    // with sports [A, B], position 2 sets sportFilter to get(1) = B.
                    if (program == null || program.getSportDescriptions().size() <= 1 || position == 0)
                        sportFilter = null;
                    else
                        sportFilter = program.getSportDescriptions().get(position - 1);

                    refreshList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        public void refreshData() {
            // The spinner is notified first, then the list. RecyclerView throws
            // IllegalStateException when notified during layout or scrolling, and such a refresh
            // is dropped.
            try {
                sportFilterAdapter.notifyDataSetChanged();
                super.notifyDataSetChanged();
            } catch (IllegalStateException e) {
                // Ignored to prevent app-wide crashing
            }
        }

        public int viewTypeOf(ProgramItem item) {
            // Only ProgramItemMatchClub gets the match layout; every other item, including other
            // match types, uses the event layout. Keep this in step with createItemViewHolder.
            return item instanceof ProgramItemMatchClub ? matchViewType : eventViewType;
        }

        public ProgramItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return viewType == matchViewType ? new ProgramItemMatchViewHolder(parent) : new ProgramItemClubEventViewHolder(parent);
        }

        public void bindItem(ProgramItemViewHolder h, final ProgramItem item) {
            // Non-match items get neither flag; a match whose two teams both carry this club's id
            // gets both.
            boolean isHome = item instanceof ProgramItemMatch && club.getClubId().equals(((ProgramItemMatch) item).getHomeTeam().getClubId());
            boolean isAway = item instanceof ProgramItemMatch && club.getClubId().equals(((ProgramItemMatch) item).getAwayTeam().getClubId());
            h.fillWith(ClubProgramFragment.this, item, false, isHome, isAway);
            // Hidden on every row after fillWith, whatever it set.
            h.itemView.findViewById(R.id.function_container).setVisibility(View.GONE);
        }

        @Override
        public void onBindFilterViewHolder(RecyclerView.ViewHolder viewHolder) {
            // A rebind of the filter row does not replace the adapter, the listener or its
            // selectedPosition.
            if (((AppCompatSpinner) viewHolder.itemView.findViewById(R.id.sports)).getAdapter() == null) {
                ((AppCompatSpinner) viewHolder.itemView.findViewById(R.id.sports)).setAdapter(sportFilterAdapter);// only do this once
                ((AppCompatSpinner) viewHolder.itemView.findViewById(R.id.sports)).setOnItemSelectedListener(sportSelectedListener);
            }
        }
    }

    /**
     * Spinner entries are derived from program. It shows one "no results" entry while nothing is
     * loaded or no sport is known, and one entry for a single sport. Otherwise it shows a "full
     * program" entry followed by one entry per sport.
     */
    class SportFilterAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FragmentActivity activity = getActivity();
            if (activity == null)
                // Activity gone
                return null;
            View v = LayoutInflater.from(activity).inflate(R.layout.list_item_text, parent, false);
            // Example: with [A, B], position 0 shows the full-program label and position 2 shows
            // B; with [A], position 0 shows A because Math.max clamps the index to 0.
            if (program == null || program.getSportDescriptions().size() <= 1 || position != 0)
                ((TextView) v.findViewById(R.id.text)).setText(program == null || program.getSportDescriptions().size() == 0 ? getString(R.string.no_results) : program.getSportDescriptions().get(Math.max(position - 1, 0)));
            else
                ((TextView) v.findViewById(R.id.text)).setText(R.string.full_program);
            return v;
        }

        @Override
        public int getCount() {
            if (program == null || program.getSportDescriptions().size() == 0)
                return 1;
            else
                return program.getSportDescriptions().size() > 1 ? program.getSportDescriptions().size() + 1 : program.getSportDescriptions().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows reuse getView, which inflates a fresh row each time and ignores
            // convertView.
            return getView(position, convertView, parent);
        }
    }
}
