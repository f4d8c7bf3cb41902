/*
 * Shows a club's win, draw and loss shares, a pie chart and two opponent lists, with a spinner to
 * narrow them to one sport and a dialog to pick the date the statistics count from. Each refresh
 * starts two cache loads for the club, one for its sports and one for its statistics. Each result
 * is stored in a field, then updateUI and doneRefreshing run on the UI thread. updateUI derives
 * filteredStatistics from the loaded statistics and the selected sport, and both opponent adapters
 * read only that filtered copy. Picking a new date saves it to shared preferences and sets
 * dateChanged, which the next refresh passes to the statistics load.
 */
package com.priverix.sportlinked.club;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.ClubWinStatistics;
import com.priverix.sportlinked.model.SportsForClub;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.util.ui.PieChart;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.ClubViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClubWinStatisticsFragment extends RefreshableSubFragment {

    /**
     * Read from the arguments in setArguments and passed as the last argument of both cache loads.
     */
    private Club club;
    /**
     * Full statistics as last loaded; null until the first successful load, which keeps the date
     * picker from opening and leaves the no-results views shown.
     */
    private ClubWinStatistics statistics;
    /**
     * Copy of statistics narrowed to selectedSport, rebuilt on each updateUI that has statistics
     * and an activity; while null, both opponent lists report zero items.
     */
    private ClubWinStatistics filteredStatistics;
    /**
     * A key of sportsForClub, or null when the all-sports row, the only sport or no sport is
     * selected.
     */
    private String selectedSport;
    /**
     * Sport ids mapped to display names: the spinner takes ids from keySet and names from get.
     */
    private SportsForClub sportsForClub;
    /**
     * Set when a new start date is saved; only the statistics load receives it, and it is cleared
     * once both loads are started, so just one refresh sees true.
     */
    private boolean dateChanged = false;

    @Override
    public int getTitle() {
        return R.string.statistics_allcaps;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_club_win_statistics;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        club = Club.fromBundle(args);
    }

    @Override
    public String[] refreshFor() {
        return new String[]{"FINALIZE"};
    }

    @Override
    public void refreshImpl(boolean fromUser, final Activity activity) {
        // The two loads end independently, and each calls doneRefreshing whether it succeeds or
        // fails; this one passes false where the statistics load passes dateChanged.
        Cache.getOrLoad(Cache.CacheType.SportsForClub, activity, fromUser, false, new Async.CacheListener() {
            @Override
            public void done(Object result) {
                showSportsForClub((SportsForClub) result);
            }

            @Override
            public void error() {
                doneRefreshing();
            }

            public void showSportsForClub(SportsForClub sportsForClub) {
                // The field is assigned on the callback's thread, before the UI update is posted.
                ClubWinStatisticsFragment.this.sportsForClub = sportsForClub;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                        doneRefreshing();
                    }
                });
            }
        }, club);
        Cache.getOrLoad(Cache.CacheType.ClubWinStatistics, activity, fromUser, dateChanged, new Async.CacheListener() {
            @Override
            public void done(Object result) {
                showStatistics((ClubWinStatistics) result);
            }

            @Override
            public void error() {
                // On error the statistics field keeps its previous value, so updateUI redraws the
                // last result, or the no-results state if nothing has loaded yet.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                        doneRefreshing();
                    }
                });
            }

            public void showStatistics(final ClubWinStatistics statistics) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned inside the runnable, so the new statistics first appear on the
                        // UI thread, together with the redraw.
                        ClubWinStatisticsFragment.this.statistics = statistics;
                        updateUI();
                        doneRefreshing();
                    }
                });
            }
        }, club);
        // Cleared right after the calls are issued, without waiting for their results.
        dateChanged = false;
    }

    /**
     * Both opponent lists are set up identically except for the flag passed to OpponentsAdapter;
     * nested scrolling is turned off so the lists scroll with the outer page.
     */
    @Override
    public void initUI() {
        ((RecyclerView) findViewById(R.id.hard_opponents)).setNestedScrollingEnabled(false);
        //noinspection ConstantConditions
        ((RecyclerView) findViewById(R.id.hard_opponents)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.hard_opponents)).setAdapter(new OpponentsAdapter(true));
        //noinspection ConstantConditions
        ((RecyclerView) findViewById(R.id.hard_opponents)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        ((RecyclerView) findViewById(R.id.easy_opponents)).setNestedScrollingEnabled(false);
        //noinspection ConstantConditions
        ((RecyclerView) findViewById(R.id.easy_opponents)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.easy_opponents)).setAdapter(new OpponentsAdapter(false));
        //noinspection ConstantConditions
        ((RecyclerView) findViewById(R.id.easy_opponents)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        ((AppCompatSpinner) findViewById(R.id.sports)).setAdapter(new SportsSpinnerAdapter());
        ((AppCompatSpinner) findViewById(R.id.sports)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the all-sports row only when there are two or more sports. With
                // sports a and b, the rows are all, a, b, and position 2 maps to getItem(1), which
                // is b. With a single sport, selectedSport stays null, the same value as all
                // sports.
                if (sportsForClub != null && sportsForClub.size() > 1 && position != 0) {
                    //noinspection ConstantConditions
                    ClubWinStatisticsFragment.this.selectedSport = (String) parent.getAdapter().getItem(position - 1);
                } else {
                    ClubWinStatisticsFragment.this.selectedSport = null;
                }
                // Re-filters the statistics already loaded; no new load is started.
                updateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //noinspection ConstantConditions
        findViewById(R.id.statistics_since).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                // Clicks do nothing until statistics have loaded, because the picker is seeded
                // from them.
                if (activity != null && statistics != null) {
                    SharedPreferences prefs = activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
                    // The help dialog appears on every click until its don't-show button writes
                    // false to this key; both buttons then open the picker.
                    if (prefs.getBoolean("statisticsSinceHelp", true)) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.club_statistics_help_title)
                                .setMessage(R.string.club_statistics_help_message)
                                .setNegativeButton(R.string.dontshow, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("statisticsSinceHelp", false).commit();
                                        showDatePicker(activity);
                                    }
                                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDatePicker(activity);
                            }
                        }).create().show();

                    } else {
                        showDatePicker(activity);
                    }

                }
            }

            private void showDatePicker(final Activity activity) {
                final View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_date, null, false);
                final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
                // The picker starts at the current statistics date. Its month is zero-based like
                // Calendar's, so the OK handler can pass the picked month straight to
                // Calendar.set.
                datePicker.updateDate(statistics.getYear(), statistics.getMonth(), statistics.getDay());
                new AlertDialog.Builder(activity)
                        .setView(layout)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getInstance starts at the current moment and set replaces only
                                // year, month and day, so the stored instant keeps the current
                                // time of day.
                                Calendar date = Calendar.getInstance();
                                date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                                // commit writes synchronously, so the new value is stored before
                                // refresh is called.
                                activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putString("statisticsSince", DateUtil.toNavajoDate(date.getTimeInMillis())).commit();
                                dateChanged = true;
                                // dateChanged is set first so this refresh hands true to the
                                // statistics load.
                                refresh(false);
                            }
                        })
                        .create().show();
            }
        });
    }

    /**
     * Runs with either field still null: the spinner is refreshed only once sports exist, and each
     * card shows either its data or its no-results view.
     */
    public void updateUI() {
        if (sportsForClub != null) {
            ((SportsSpinnerAdapter) ((AppCompatSpinner) findViewById(R.id.sports)).getAdapter()).notifyDataSetChanged();
        }
        // Without statistics, both cards hide their loading views and show no results; empty is
        // always true in this branch because statistics is null.
        if (statistics == null) {
            //noinspection ConstantConditions
            findViewById(R.id.match_event_win_statistics).setVisibility(statistics == null ? View.GONE : View.VISIBLE);
            boolean empty = statistics == null || statistics.getEasyOpponents().size() + statistics.getHardOpponents().size() == 0;
            //noinspection ConstantConditions
            findViewById(R.id.opponents).setVisibility(empty ? View.GONE : View.VISIBLE);
            //noinspection ConstantConditions
            findViewById(R.id.match_event_win_statistics_card).findViewById(R.id.loading).setVisibility(View.GONE);
            //noinspection ConstantConditions
            findViewById(R.id.opponents_card).findViewById(R.id.loading).setVisibility(View.GONE);
            findViewById(R.id.match_event_win_statistics_card).findViewById(R.id.no_results).setVisibility(statistics == null ? View.VISIBLE : View.GONE);
            findViewById(R.id.opponents_card).findViewById(R.id.no_results).setVisibility(empty ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.match_event_win_statistics).setVisibility(View.VISIBLE);
            // Emptiness is judged from the unfiltered lists, so the opponents card stays visible
            // for a sport without opponents as long as another sport has some.
            boolean empty = statistics.getEasyOpponents().size() + statistics.getHardOpponents().size() == 0;
            findViewById(R.id.opponents_card).findViewById(R.id.no_results).setVisibility(empty ? View.VISIBLE : View.GONE);
            findViewById(R.id.opponents).setVisibility(empty ? View.GONE : View.VISIBLE);
            findViewById(R.id.match_event_win_statistics_card).findViewById(R.id.loading).setVisibility(View.GONE);
            findViewById(R.id.opponents_card).findViewById(R.id.loading).setVisibility(View.GONE);
            findViewById(R.id.match_event_win_statistics_card).findViewById(R.id.no_results).setVisibility(View.GONE);

            // The views above are updated even when detached, but getString and getResources below
            // need an attached activity, so the filtered data and texts are skipped then.
            if (getActivity() == null) {
                return;
            }

            // Built before the adapters are notified, since they read only filteredStatistics; the
            // since text below still uses the unfiltered first match.
            filteredStatistics = statistics.filterBySportId(selectedSport);

            ((RecyclerView) findViewById(R.id.hard_opponents)).getAdapter().notifyDataSetChanged();
            ((RecyclerView) findViewById(R.id.easy_opponents)).getAdapter().notifyDataSetChanged();

            ((TextView) findViewById(R.id.statistics_since)).setText(getString(R.string.statistics_since, DateUtil.getFormattedBirthDayShort(statistics.getFirstMatch())));
            ((TextView) findViewById(R.id.total_matches)).setText(String.valueOf(filteredStatistics.getTotalMatches()));
            ((TextView) findViewById(R.id.wins)).setText(filteredStatistics.getWins() + "%");
            ((TextView) findViewById(R.id.draws)).setText(filteredStatistics.getDraws() + "%");
            ((TextView) findViewById(R.id.losses)).setText(filteredStatistics.getLosses() + "%");
            List<Integer> piechartData = new ArrayList<>();
            // Each share is multiplied by 100 and truncated toward zero, e.g. 0.337 becomes 33,
            // while the text views above show the raw value followed by a percent sign.
            piechartData.add((int) (filteredStatistics.getWins() * 100.0F));
            piechartData.add((int) (filteredStatistics.getDraws() * 100.0F));
            piechartData.add((int) (filteredStatistics.getLosses() * 100.0F));
            // The chart drawable is rebuilt on every update and replaces the piechart view's
            // background.
            PieChart piechart = PieChart.create(getResources(), piechartData, 4, 16);
            //noinspection deprecation
            findViewById(R.id.piechart).setBackgroundDrawable(piechart);
        }
    }

    /**
     * Rows are a single placeholder, a single sport, or an all-sports row followed by every sport.
     * getItem indexes the key set directly, so callers subtract the all-sports row themselves.
     */
    class SportsSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no sports loaded, one row is still reported, and getView fills it with the
            // no-results text.
            if (sportsForClub == null || sportsForClub.size() == 0) {
                return 1;
            } else {
                // For example, three sports give four rows, and one sport gives a single row with
                // no all-sports entry.
                return sportsForClub.size() > 1 ? sportsForClub.size() + 1 : sportsForClub.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Walks keySet in its iteration order, the order both getView and the selection
            // listener rely on; an index past the end yields null.
            int i = 0;
            for (String sportId : sportsForClub.keySet()) {
                if (i == position) {
                    return sportId;
                }
                i++;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FragmentActivity activity = getActivity();
            // Returns no view while the fragment is detached from an activity.
            if (activity == null) {
                return null;
            }
            // A new row is inflated on every call; convertView is not reused.
            View layout = LayoutInflater.from(activity).inflate(R.layout.list_item_text, parent, false);
            if (sportsForClub != null && sportsForClub.size() > 1 && position == 0) {
                ((TextView) layout.findViewById(R.id.text)).setText(R.string.all_sports);
            } else if (sportsForClub != null && sportsForClub.size() != 0) {
                // The "all sports" entry only occupies position 0 when there is more than one sport
                int itemPosition = sportsForClub.size() > 1 ? position - 1 : position;
                String sportName = sportsForClub.get((String) getItem(itemPosition));
                ((TextView) layout.findViewById(R.id.text)).setText(sportName);
            } else {
                ((TextView) layout.findViewById(R.id.text)).setText(R.string.no_results);
            }
            return layout;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown shows the same rows as the closed spinner.
            return getView(position, convertView, parent);
        }
    }

    /**
     * Lists either the hard or the easy opponents of filteredStatistics, chosen by the flag given
     * at construction.
     */
    class OpponentsAdapter extends RecyclerView.Adapter<ClubViewHolder> {

        private boolean hardOpponents;

        public OpponentsAdapter(boolean hardOpponents) {
            this.hardOpponents = hardOpponents;
        }

        @Override
        public ClubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createOpponentViewHolder(parent, viewType);
        }

        public ClubViewHolder createOpponentViewHolder(ViewGroup parent, int viewType) {
            return new ClubViewHolder(R.layout.list_item_detail_square_below, parent);
        }

        @Override
        public void onBindViewHolder(ClubViewHolder holder, int position) {
            bindOpponent(holder, position);
        }

        public void bindOpponent(final ClubViewHolder holder, int position) {
            holder.fillWith(ClubWinStatisticsFragment.this, (hardOpponents ? filteredStatistics.getHardOpponents() : filteredStatistics.getEasyOpponents()).get(position), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts from a copy of this fragment's arguments; putAll then overwrites any
                    // keys the opponent's bundle also sets.
                    Bundle args = new Bundle(getArguments());
                    // The opponent is looked up again at click time through getAdapterPosition, so
                    // the click follows the row's current position rather than the one it had when
                    // bound.
                    args.putAll((hardOpponents ? filteredStatistics.getHardOpponents() : filteredStatistics.getEasyOpponents()).get(holder.getAdapterPosition()).asBundle());
                    // Class.toString yields the word class followed by the full class name.
                    args.putString("tab", ClubWinStatisticsFragment.class.toString());
                    Fragment fragment = new ClubFragment();
                    fragment.setArguments(args);
                    openFragment(fragment);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero until updateUI has built filteredStatistics.
            return filteredStatistics == null ? 0 : (hardOpponents ? filteredStatistics.getHardOpponents() : filteredStatistics.getEasyOpponents()).size();
        }
    }
}
