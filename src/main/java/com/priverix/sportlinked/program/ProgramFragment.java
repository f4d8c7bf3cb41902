/*
 * Shows the signed-in user's program as a list with a filter header, an optional ad slot and a row
 * that warns about past matches. refreshImpl loads the Program through Cache and stores it on the
 * UI thread. initUIAfterRefresh installs a ProgramAdapter and separately loads competition data,
 * which is used to mark the user's own teams. The adapter reads the program through
 * Program.applyFilters, using booleans kept in the "GLOBAL" shared preferences under the
 * FilterItem keys. The spinner in the header writes those booleans. refreshList ties these
 * together and needs the list's adapter to be installed first; before that, getAdapter returns
 * null and the refresh() call throws a NullPointerException.
 */
package com.priverix.sportlinked.program;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.UserAsync;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Program;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemBlackOutDay;
import com.priverix.sportlinked.model.ProgramItemClubEvent;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.ProgramItemMatchOfficial;
import com.priverix.sportlinked.model.ProgramItemMatchSecretary;
import com.priverix.sportlinked.model.ProgramItemMatchTeamMember;
import com.priverix.sportlinked.model.ProgramItemTraining;
import com.priverix.sportlinked.model.ProgramItemVolunteerTask;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.ProgramItemBlackOutDayViewHolder;
import com.priverix.sportlinked.viewholder.ProgramItemClubEventViewHolder;
import com.priverix.sportlinked.viewholder.ProgramItemMatchOfficialViewHolder;
import com.priverix.sportlinked.viewholder.ProgramItemMatchSecretaryViewHolder;
import com.priverix.sportlinked.viewholder.ProgramItemMatchTeamMemberViewHolder;
import com.priverix.sportlinked.viewholder.ProgramItemTrainingViewHolder;
import com.priverix.sportlinked.viewholder.ProgramItemViewHolder;
import com.priverix.sportlinked.viewholder.ProgramItemVolunteerTaskViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * getUnionId, required by UnionAware, comes straight from the current user; the title, layout and
 * refresh names are fixed values handed to the RefreshFragment base.
 */
public class ProgramFragment extends RefreshFragment implements UnionAware {

    /**
     * Entries are listed in dropdown order, and index 0 is always the "full program" entry with a
     * null key. The constructor alone fills this list, and FilterAdapter only reads it.
     */
    private List<FilterItem> filterItems = new ArrayList<>();
    /**
     * Written by the scroll listener from onResumeImpl and passed to each view holder on bind, so
     * rows bound mid-scroll know the list is moving.
     */
    private boolean isScrolling = false;
    /**
     * Null until the first successful load; while it is null the adapter shows an empty list, the
     * problems row is left alone and dropdown counters stay blank.
     */
    private Program program;
    /**
     * Null until getOrLoadCompetitionData answers; while it is null bindItemView marks no team as
     * the user's own.
     */
    private CompetitionDataForUser competitionData;

    /**
     * The filter entries depend on the app flavour checks. For example, when isVoetbalnlApp is
     * true and isWedstrijdzakenApp is false, the secretary and official black-out entries are
     * skipped, which leaves six entries: full, team member, official, volunteer, club event and
     * training.
     */
    public ProgramFragment() {
        super();

        // The null key gives this entry no checkbox, and clicking it resets every other filter to
        // shown. Its counter is the total program size, not the filtered size.
        filterItems.add(new FilterItem(null, R.string.full_program, new ItemCounter() {
            @Override
            public int count(Program program) {
                return program.size();
            }
        }));

        // The key is the SharedPreferences name of the boolean. Reads default to true, so any key
        // never written counts as shown.
        filterItems.add(new FilterItem("programShowTeamMemberMatch", R.string.team_member_matches, new ItemCounter() {
            @Override
            public int count(Program program) {
                return program.teamMemberMatches().size();
            }
        }));
        filterItems.add(new FilterItem("programShowOfficial", R.string.show_official, new ItemCounter() {
            @Override
            public int count(Program program) {
                return program.officialItems().size();
            }
        }));
        if (!Util.isVoetbalnlApp()) {
            filterItems.add(new FilterItem("programShowMatchSecretary", R.string.match_secretary, new ItemCounter() {
                @Override
                public int count(Program program) {
                    return program.secretaryItems().size();
                }
            }));
        }
        if (!Util.isWedstrijdzakenApp()) {
            filterItems.add(new FilterItem("programShowVolunteer", R.string.show_volunteer, new ItemCounter() {
                @Override
                public int count(Program program) {
                    return program.volunteerItems().size();
                }
            }));
            filterItems.add(new FilterItem("programShowClubEvent", R.string.show_clubevent, new ItemCounter() {
                @Override
                public int count(Program program) {
                    return program.clubEventItems().size();
                }
            }));
            filterItems.add(new FilterItem("programShowTraining", R.string.training, new ItemCounter() {
                @Override
                public int count(Program program) {
                    return program.trainingItems().size();
                }
            }));
        }
        // Without braces the if guards only this single add, the official black-out entry.
        if (!Util.isVoetbalnlApp())
            filterItems.add(new FilterItem("programShowOfficialBlackOut", R.string.official_blackout, new ItemCounter() {
                @Override
                public int count(Program program) {
                    return program.officialBlackOutItems().size();
                }
            }));
    }

    @Override
    public String getUnionId() {
        return getUser().getUnionId();
    }

    @Override
    public int getTitle() {
        return R.string.program;
    }

    @Override
    public String[] refreshFor() {
        return new String[]{"FINALIZE", "UPDATEMATCH"};
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_program;
    }

    /**
     * Shows a confirmation dialog. Its positive button opens a progress dialog that the user
     * cannot cancel and requests the iCal link for the current user. Each of the three listener
     * callbacks dismisses the progress dialog and shows either an error, the condition errors or a
     * confirmation. The cancel button has no listener and just closes the dialog.
     */
    private void showSyncCalendarDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sync_calendar)
                .setMessage(R.string.sync_calendar_message)
                .setPositiveButton(R.string.retrieve_calendar_link, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog progress = new ProgressDialog(activity);
                        progress.setCancelable(false);
                        progress.setMessage(activity.getString(R.string.loading));
                        progress.show();

                        // The third argument is passed as null, exactly as given.
                        UserAsync.getIcalLink(activity, getUser(), null, new Async.WebserviceListener() {
                            @Override
                            public void onError(int messageResId, Style style) {
                                progress.dismiss();
                                Util.showText(activity, messageResId, style);
                            }

                            @Override
                            public void onConditionErrors(Message conditionErrors) {
                                progress.dismiss();
                                Report.conditionErrors(activity, conditionErrors);
                            }

                            @Override
                            public void onResult(Navajo result) {
                                // The result is posted to the UI thread before the progress dialog
                                // and views are touched.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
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

    /**
     * This is the single place that redraws the list, through ProgramAdapter.refresh, and the
     * problems row. It is called after a program load, after competition data arrives, when
     * scrolling stops and after each filter click.
     */
    private void refreshList() {
        ((ProgramAdapter) ((RecyclerView) findViewById(R.id.list)).getAdapter()).refresh();

        updateProblemsView();
    }

    /**
     * Replaces the loading view with the list and installs a fresh ProgramAdapter. refreshList
     * runs at once, so items show before competition data exists, and runs again once that data
     * arrives so the own-team flags can be applied.
     */
    @Override
    public void initUIAfterRefresh() {
        findViewById(R.id.loading).setVisibility(View.GONE);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(llm);
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new ProgramAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        // The listener may be called off the UI thread, so setCompetitionData stores the field and
        // then posts refreshList to the UI thread. If the fragment has no activity by then, the
        // data is still stored but no redraw happens.
        getUser().getOrLoadCompetitionData(getActivity(), true, new Async.BaseCacheListener() {
            public void done(Object result) {
                setCompetitionData((CompetitionDataForUser) result);
            }

            public void setCompetitionData(final CompetitionDataForUser competitionData) {
                ProgramFragment.this.competitionData = competitionData;

                Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
            }

        });

        refreshList();
    }

    /**
     * A non-silent refresh first deletes the volunteer, training, officials and club event caches,
     * so those groups are loaded again later. The program itself is then fetched through
     * Cache.getOrLoad with the same isSilent flag. On error only doneRefreshing runs, and the
     * previously loaded program stays on screen.
     */
    @Override
    public void refreshImpl(boolean isSilent, final Activity activity) {
        if (!isSilent) {
            Cache.deleteAll(Cache.CacheType.VolunteerGroup, activity);
            Cache.deleteAll(Cache.CacheType.TrainingGroup, activity);
            Cache.deleteAll(Cache.CacheType.Officials, activity);
            Cache.deleteAll(Cache.CacheType.ClubEventGroup, activity);
        }

        Cache.getOrLoad(Cache.CacheType.Program, activity, isSilent, false, new Async.CacheListener() {
            @Override
            public void done(Object result) {
                setProgram((Program) result);
            }

            @Override
            public void error() {
                doneRefreshing();
            }

            public void setProgram(final Program program) {
                // If activity is null, the loaded program is neither stored nor shown, and
                // doneRefreshing is not called from here.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The field is assigned inside the runnable so that it changes only on
                            // the UI thread, which is also where the adapter reads it.
                            ProgramFragment.this.program = program;
                            // A null result still refreshes the list, which then shows empty, but
                            // skips the menu update. The cast below needs the host activity to be
                            // a NavigationActivity.
                            if (ProgramFragment.this.program != null)
                                ((NavigationActivity) activity).updateMenuWithProgram();
                            refreshList();
                            doneRefreshing();
                        }
                    });
                }
            }
        }, getUser());
    }

    /**
     * Shows or hides the row with the number of past, non-finalized matches.
     */
    private synchronized void updateProblemsView() {
        // In the voetbalnl flavour this whole block is skipped, so the problems container keeps
        // whatever visibility the layout gives it.
        if (!Util.isVoetbalnlApp()) {
            final Activity activity = getActivity();
            // This returns before the first load or once the fragment is detached, and leaves the
            // row as it was.
            if (activity == null || program == null) return;

            final ViewGroup problemsView = ((ViewGroup) findViewById(R.id.problems));
            // The old listener is cleared first, so that when there are no alerts a tap on the row
            // does nothing.
            problemsView.setOnClickListener(null);

            LayoutInflater inflater = LayoutInflater.from(activity);

            boolean hasAlerts = false;

            // toon aantal niet afgesloten wedstrijden
            if (program.getPastMatchItems().size() > 0) {

                hasAlerts = true;

                // The row is inflated without attaching it (attachToRoot is false) so that it can
                // be added explicitly at index 0. For example, three past match items produce text
                // formatted with "3".
                View view = inflater.inflate(R.layout.table_row_problem, problemsView, false);

                ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.alert_circle_negative_color);
                ((TextView) view.findViewById(R.id.text)).setText(getString(R.string.non_finalized_matches, String.valueOf(program.getPastMatchItems().size())));

                // The old row is removed before the new one is added, so repeated refreshes do not
                // stack rows.
                problemsView.removeAllViews();
                problemsView.addView(view, 0);

                problemsView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog message is formatted with the current user's union id.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.non_finalized_matches_title)
                                .setMessage(activity.getString(R.string.non_finalized_matches_message, getUser().getUnionId()))
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show();
                    }
                });
            } else {
                // With no past match items the rows are removed, and hasAlerts stays false, which
                // hides the container below.
                problemsView.removeAllViews();
            }

            findViewById(R.id.problems_container).setVisibility(hasAlerts ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A new listener is set on every resume and replaces any earlier one. Any non-idle state,
     * dragging or settling, sets isScrolling. Reaching idle clears it and rebinds all rows, so
     * holders bound during a fling get bound again with isScrolling false.
     */
    @Override
    public void onResumeImpl() {
        ((RecyclerView) findViewById(R.id.list)).setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    isScrolling = true;
                else {
                    isScrolling = false;
                    refreshList();
                }
            }
        });
    }

    /**
     * Backs the header spinner. getView draws the closed spinner as a summary of whether filters
     * hide anything. getDropDownView draws one checkable row per FilterItem. Item objects and ids
     * are unused: getItem always returns null and getItemId returns 0.
     */
    class FilterAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_name_with_details, parent, false);

            // Filters count as on only when the filtered list is shorter than the whole program.
            // For example, 20 items with 15 left after filtering show "filters on" with 5 in the
            // details text. applyFilters is evaluated twice here.
            if (program != null && program.size() > program.applyFilters(getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE)).size()) {
                ((TextView) convertView.findViewById(R.id.name)).setText(R.string.filters_on);
                ((TextView) convertView.findViewById(R.id.details)).setText(getString(R.string.program_items_filtered, String.valueOf(program.size() - program.applyFilters(getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE)).size())));
            } else {
                ((TextView) convertView.findViewById(R.id.name)).setText(R.string.filters_off);
                ((TextView) convertView.findViewById(R.id.details)).setText(R.string.full_program);
            }

            return convertView;
        }

        public int getCount() {
            return filterItems.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final Activity activity = getActivity();
            // Returns no view when the fragment is detached from its activity.
            if (activity == null) return null;

            final FilterItem filterItem = filterItems.get(position);

            View view = LayoutInflater.from(activity).inflate(R.layout.list_item_filter, parent, false);

            if (filterItem != null) {
                // This uses the same default of true as the filter keys, so an unchecked box means
                // the key was explicitly stored as false.
                boolean checked = activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getBoolean(filterItem.key, true);
                ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(checked);
            }

            // The full-program entry hides its checkbox and acts as a reset button instead.
            view.findViewById(R.id.checkbox).setVisibility(filterItem.key == null ? View.GONE : View.VISIBLE);

            // The counts are totals per category and do not change with the current filter
            // settings.
            if (program != null) {
                ((TextView) view.findViewById(R.id.counter)).setText("(" + filterItem.counter.count(program) + ")");
            }

            ((TextView) view.findViewById(R.id.text)).setText(filterItem.labelResId);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();

                    if (filterItem.key == null) {
                        // enable all other filters
                        for (FilterItem fi : filterItems) {
                            if (fi.key != null)
                                editor.putBoolean(fi.key, true);
                        }
                    } else {
                        // toggle
                        editor.putBoolean(filterItem.key, !prefs.getBoolean(filterItem.key, true));
                    }

                    // commit writes synchronously, so the applyFilters calls made by refreshList
                    // below already see the new values.
                    editor.commit();

                    findViewById(R.id.filters).clearFocus();

                    refreshList();
                }
            });

            return view;
        }

    }

    /**
     * The content items come from getItems, which returns the filtered program. Each item's view
     * type comes from itemTypeOf, its holder from createItemViewHolder and its binding from
     * bindItemView. A single FilterAdapter instance serves the header spinner and is notified
     * together with this adapter. The constructor flags are passed to the base class as they
     * stand.
     */
    class ProgramAdapter extends AdvancedRecyclerViewAdapter {

        private FilterAdapter filterAdapter = new FilterAdapter();

        public ProgramAdapter() {
            super(false, true);
        }

        @Override
        public int getContentItemViewType(Object item) {
            return itemTypeOf((ProgramItem) item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, Object item) {
            bindItemView((ProgramItemViewHolder) holder, (ProgramItem) item);
        }

        public Fragment getAdFragment() {
            return ProgramFragment.this;
        }

        /**
         * Every ad slot gets the same Ad name whatever its position.
         */
        public Ad getAd(int position) {
            return new Ad("programma");
        }

        @Override
        public int[] getAdPositions() {
            // With ads enabled, a single ad goes at position 2. Otherwise no positions are
            // returned.
            return Util.isAdsEnabled() ? new int[]{2} : null;
        }

        @Override
        public int getFilterLayout() {
            return R.layout.list_item_programfilter;
        }

        /**
         * These numbers must match the cases in createItemViewHolder. Any other ProgramItem subtype
         * falls to 0 and gets the black-out day holder.
         */
        public int itemTypeOf(ProgramItem programItem) {
            int result = 0;
            if (programItem instanceof ProgramItemBlackOutDay) result = 0;
            else if (programItem instanceof ProgramItemClubEvent) result = 1;
            else if (programItem instanceof ProgramItemMatchOfficial) result = 2;
            else if (programItem instanceof ProgramItemMatchSecretary) result = 3;
            else if (programItem instanceof ProgramItemMatchTeamMember) result = 4;
            else if (programItem instanceof ProgramItemTraining) result = 5;
            else if (programItem instanceof ProgramItemVolunteerTask) result = 6;
            return result;
        }

        /**
         * Notifying a RecyclerView while it is computing a layout or scrolling throws
         * IllegalStateException. Such a refresh is dropped here, and the list catches up on a
         * later refreshList, for example when scrolling stops.
         */
        public void refresh() {
            try {
                filterAdapter.notifyDataSetChanged();
                super.notifyDataSetChanged();
            } catch (IllegalStateException e) {
            }
        }

        /**
         * The default branch returns null. itemTypeOf only yields 0 to 6, so every type it
         * produces has a holder.
         */
        public ProgramItemViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
            ProgramItemViewHolder result = null;
            switch (itemType) {
                case 0:
                    result = new ProgramItemBlackOutDayViewHolder(parent);
                    break;
                case 1:
                    result = new ProgramItemClubEventViewHolder(parent);
                    break;
                case 2:
                    result = new ProgramItemMatchOfficialViewHolder(parent);
                    break;
                case 3:
                    result = new ProgramItemMatchSecretaryViewHolder(parent);
                    break;
                case 4:
                    result = new ProgramItemMatchTeamMemberViewHolder(parent);
                    break;
                case 5:
                    result = new ProgramItemTrainingViewHolder(parent);
                    break;
                case 6:
                    result = new ProgramItemVolunteerTaskViewHolder(parent);
                    break;
                default:
            }
            return result;
        }


        /**
         * The own-team flags apply only to match items and stay false until competitionData is
         * loaded. For example, a match whose home team id appears in the user's competition data
         * is bound with isHomeOwnTeam true and isAwayOwnTeam false.
         */
        public void bindItemView(ProgramItemViewHolder holder, ProgramItem item) {
            boolean isHomeOwnTeam = false, isAwayOwnTeam = false;

            if (item instanceof ProgramItemMatch) {
                isHomeOwnTeam = competitionData != null && competitionData.isOwnTeam(((ProgramItemMatch) item).getHomeTeam().getTeamId());
                isAwayOwnTeam = competitionData != null && competitionData.isOwnTeam(((ProgramItemMatch) item).getAwayTeam().getTeamId());
            }

            holder.fillWith(ProgramFragment.this, item, isScrolling, isHomeOwnTeam, isAwayOwnTeam);
        }

        /**
         * The header shares the adapter's single FilterAdapter. The sync-calendar button is shown
         * only outside the wedstrijdzaken and voetbalnl flavours, and only when the current user
         * is a Person.
         */
        @Override
        public void onBindFilterViewHolder(RecyclerView.ViewHolder holder) {
            ((AppCompatSpinner) holder.itemView.findViewById(R.id.filters)).setAdapter(filterAdapter);

            holder.itemView.findViewById(R.id.sync_calendar).setVisibility(
                    !Util.isWedstrijdzakenApp() && !Util.isVoetbalnlApp() && getUser() instanceof Person ? View.VISIBLE : View.GONE);

            holder.itemView.findViewById(R.id.sync_calendar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSyncCalendarDialog(getActivity());
                }
            });
        }

        @Override
        public List<ProgramItem> getItems() {
            // The list is rebuilt from the preferences on every call, so a filter change shows up
            // after the next notify without any cached copy to clear.
            return program == null ? new ArrayList<ProgramItem>() : program.applyFilters(getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE));
        }
    }

    /**
     * Counts one category of program items, for the number shown beside a dropdown entry.
     */
    interface ItemCounter {
        public int count(Program program);
    }

    /**
     * One spinner entry: a preference key, which is null for the reset entry, a label resource and
     * the counter for its category.
     */
    class FilterItem {
        public String key;
        public int labelResId;
        public ItemCounter counter;

        public FilterItem(String key, int labelResId, ItemCounter counter) {
            this.key = key;
            this.labelResId = labelResId;
            this.counter = counter;
        }
    }
}
