/*
 * Shows a team's match program as a list. The first row is a filter with a pool spinner and a
 * calendar-sync button; match rows follow, plus an ad slot when ads are enabled. setArguments must
 * run first so that team is set. refreshImpl then loads the Program through Cache for that team,
 * and its UI-thread callback stores the program and redraws both the spinner and the list. Picking
 * a spinner entry sets the shared pool field, which getItems passes to Program.filterByPool. The
 * sync button asks the server for the team's calendar link and reports the outcome with
 * Util.showText.
 */
package com.priverix.sportlinked.team;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.UserAsync;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.Program;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.PoolViewHolder;
import com.priverix.sportlinked.viewholder.ProgramItemMatchViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class TeamProgramFragment extends RefreshableSubFragment {

    /**
     * Team whose program is shown. It is read from the arguments bundle and used as the key for
     * both the Cache load and the calendar-link request.
     */
    private Team team;
    /**
     * Last program loaded. While it is null, the spinner shows a single empty entry and the list
     * has no match rows.
     */
    private Program program;
    /**
     * Pool chosen in the spinner, or null for the full program; getItems passes it to
     * Program.filterByPool.
     */
    private Pool pool;

    @Override
    public int getTitle() {
        return R.string.program_allcaps;
    }

    @Override
    public int getRootLayout() { return R.layout.fragment_list; }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);

        team = Team.fromBundle(arguments);
    }

    @Override
    public String[] refreshFor() { return new String[] { "FINALIZE", "UPDATEMATCH" }; }

    /**
     * Must run before refreshAdapter is called, because refreshAdapter casts the list's adapter to
     * TeamProgramAdapter.
     */
    @Override
    public void initUI() {
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new TeamProgramAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    /**
     * Delegates to the adapter so that the spinner entries and the list rows are notified
     * together.
     */
    private void refreshAdapter() {
        ((TeamProgramAdapter) ((RecyclerView) findViewById(R.id.list)).getAdapter()).refreshAdapter();
    }

    private void showSyncCalendarDialog() {
        final Activity activity = getActivity();
        new AlertDialog.Builder(activity)
            .setTitle(R.string.sync_calendar)
            .setMessage(R.string.sync_calendar_message)
            .setPositiveButton(R.string.retrieve_calendar_link, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog cannot be cancelled, so the user waits for the request to end;
                    // each of the three listener outcomes dismisses it.
                    final ProgressDialog d = new ProgressDialog(activity);
                    d.setCancelable(false);
                    d.setMessage(activity.getString(R.string.loading));
                    d.show();

                    // The request is keyed by the current user and this fragment's team.
                    UserAsync.getIcalLink(activity, getUser(), team, new Async.WebserviceListener() {
                        @Override
                        public void onError(int messageId, Style style) {
                            d.dismiss();
                            Util.showText(activity, messageId, style);
                        }

                        @Override
                        public void onConditionErrors(Message conditionErrors) {
                            d.dismiss();
                            Report.conditionErrors(activity, conditionErrors);
                        }

                        @Override
                        public void onResult(Navajo parsed) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    d.dismiss();
                                    Util.showText(activity, R.string.calendar_link_sent, Style.CONFIRM);
                                }
                            });
                        }
                    });
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show();
    }

    @Override
    public void refreshImpl(boolean force, final Activity activity) {
        // force is passed straight to Cache.getOrLoad, and done casts the loaded object to
        // Program.
        Cache.getOrLoad(Cache.CacheType.Program, activity, force, false, new Async.CacheListener() {
            @Override
            public void done(Object program) {
                onProgramLoaded((Program) program);
            }

            public void onProgramLoaded(final Program program) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored on the UI thread, where both adapters read it, before
                        // refreshAdapter redraws the rows from it.
                        TeamProgramFragment.this.program = program;
                        refreshAdapter();
                        doneRefreshing();
                    }
                });
            }

            @Override
            public void error() {
                // On failure the previously loaded program, if any, stays in place and the list is
                // redrawn from it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAdapter();
                    }
                });
                doneRefreshing();
            }
        }, team);
    }

    /**
     * Spinner entries: with two or more pools, a full-program entry at position 0 followed by one
     * entry per pool. A single pool gives just that pool, and no program or no pools gives one
     * empty entry.
     */
    class TeamProgramPoolAdapter extends BaseAdapter {
        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            PoolViewHolder holder;

            if (view == null) {
                holder = new PoolViewHolder(parent);
            } else {
                holder = new PoolViewHolder(view);
            }

            // Example: with three pools the count is 4, position 0 shows the full program, and
            // position 2 shows pools.get(1).
            if (program != null && program.getPools().size() > 1 && position == 0) {
                holder.fillWithFullProgram();
            } else {
                if (program == null || program.getPools().size() == 0) {
                    holder.fillWithEmptyProgram();
                } else {
                    // Math.max keeps the index at 0 in the single-pool case, where position 0 is
                    // the pool itself and no offset applies.
                    holder.fillWith(TeamProgramFragment.this, program.getPools().get(Math.max(position - 1, 0)));
                }
            }

            return holder.itemView;
        }

        @Override
        public int getCount() {
            if (program == null || program.getPools().size() == 0) {
                return 1;
            } else {
                // Example: one pool gives 1 entry, while three pools give 4 because of the extra
                // full-program entry.
                return program.getPools().size() > 1 ? program.getPools().size() + 1 : program.getPools().size();
            }
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            return getView(position, view, parent);
        }
    }

    /**
     * Supplies the filter row layout, the ad slot and the match items to
     * AdvancedRecyclerViewAdapter, and binds the filter and match rows.
     */
    class TeamProgramAdapter extends AdvancedRecyclerViewAdapter {
        private TeamProgramPoolAdapter poolAdapter = new TeamProgramPoolAdapter();
        private AdapterView.OnItemSelectedListener poolFilterListener = new AdapterView.OnItemSelectedListener() {
            // Remembers the last handled position so that a repeated callback for the same
            // position does not refresh again.
            private int selectedPosition = -1;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    // Mirrors TeamProgramPoolAdapter. With two or more pools, position 0 means all
                    // pools and position n means pools.get(n - 1); with one or no pools the filter
                    // is always null.
                    if (program == null || program.getPools().size() <= 1 || position == 0) {
                        pool = null;
                    } else {
                        pool = program.getPools().get(position - 1);
                    }

                    TeamProgramFragment.this.refreshAdapter();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder contentViewHolder, Object object) {
            bindProgramItem((ProgramItemMatchViewHolder) contentViewHolder, (ProgramItem) object);
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup viewGroup, int i) {
            return createProgramItemViewHolder(viewGroup, i);
        }

        public TeamProgramAdapter() {
            super(false, true);
        }

        @Override
        public int[] getAdPositions() {
            // Puts an ad at index 2 only when ads are enabled; null means no ad rows.
            return Util.isAdsEnabled() ? new int[] {2} : null;
        }

        @Override
        public Ad getAd(int pos) {
            return new Ad("teampaginaprogramma");
        }

        @Override
        public Fragment getAdFragment() {
            return TeamProgramFragment.this;
        }

        @Override
        public int getFilterLayout() {
            return R.layout.list_item_poolfilter;
        }

        @Override
        public List<ProgramItem> getItems() {
            // Returns an empty list rather than null while no program is loaded.
            return program == null ? new ArrayList<ProgramItem>() : program.filterByPool(pool);
        }

        /**
         * Swallows the IllegalStateException that RecyclerView throws when notified during a
         * layout or scroll pass.
         */
        public void refreshAdapter() {
            try {
                poolAdapter.notifyDataSetChanged();
                super.notifyDataSetChanged();
            } catch (IllegalStateException ignore) {}
        }

        public ProgramItemMatchViewHolder createProgramItemViewHolder(ViewGroup parent, int viewType) {
            return new ProgramItemMatchViewHolder(parent);
        }

        public void bindProgramItem(ProgramItemMatchViewHolder holder, ProgramItem programItem) {
            ProgramItemMatch match = (ProgramItemMatch) programItem;
            // Flags whether this team plays at home or away, so the holder can mark that side.
            boolean highlighted = team.equals(match.getHomeTeam());
            boolean highlightedAway = team.equals(match.getAwayTeam());
            holder.fillWith(TeamProgramFragment.this, match, false, highlighted, highlightedAway);
            // Hides the function container in every match row of this list.
            holder.itemView.findViewById(R.id.function_container).setVisibility(View.GONE);
        }

        @Override
        public void onBindFilterViewHolder(RecyclerView.ViewHolder filterViewHolder) {
            // The null-adapter check makes this setup run once per spinner view, so rebinding the
            // filter row does not reset the listener or the selection.
            if( ((AppCompatSpinner) filterViewHolder.itemView.findViewById(R.id.competitions)).getAdapter() == null ) {
                ((AppCompatSpinner) filterViewHolder.itemView.findViewById(R.id.competitions)).setAdapter(poolAdapter);
                ((AppCompatSpinner) filterViewHolder.itemView.findViewById(R.id.competitions)).setOnItemSelectedListener(poolFilterListener);

                filterViewHolder.itemView.findViewById(R.id.sync_calendar).setVisibility(Util.isVoetbalnlApp() ? View.GONE : View.VISIBLE);
                filterViewHolder.itemView.findViewById(R.id.sync_calendar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSyncCalendarDialog();
                    }
                });
            }
        }
    }
}
