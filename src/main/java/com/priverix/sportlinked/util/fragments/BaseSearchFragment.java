/*
 * Runs a search screen: a query field, optional initial, birth year and team filters, and a result
 * list whose last row can be a "more" row. The search button or the keyboard's search action calls
 * startSearch, which reads the visible fields, shows a dialog that can't be cancelled and passes
 * everything to the subclass's doSearch. Each listener callback ends in finishLoading, which swaps
 * in the new results on the UI thread and calls updateUI. The searching, searchFailed, moreEnabled
 * and searchQuery flags are shared between startSearch and ResultAdapter and decide whether the
 * "more" row is shown. initUIAfterActionBar installs the adapter, so it must run before updateUI
 * can refresh the list.
 */
package com.priverix.sportlinked.util.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.HasUnionId;
import com.priverix.sportlinked.model.Searchable;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.BaseSearchViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the view holder type, but onBindViewHolder casts every holder to BaseSearchViewHolder, so
 * getViewHolder must return a BaseSearchViewHolder.
 */
public abstract class BaseSearchFragment<T extends RecyclerView.ViewHolder> extends AnalyticsAppCompatFragment implements HasUnionId {

    /**
     * True from the moment a request is sent until finishLoading runs; it hides the "more" row
     * meanwhile.
     */
    boolean searching = false;
    /**
     * Set by both error callbacks and cleared at the start of each search, so a failed search
     * shows no "more" row.
     */
    boolean searchFailed = false;
    /**
     * Each element is cast to Searchable when bound, so subclasses must fill the list with
     * Searchable objects only.
     */
    List<Object> searchResults = new ArrayList<>();
    /**
     * Set only by a successful reply, so an error before the first success still shows the hint
     * rather than the no-results text.
     */
    boolean hasSearched = false;
    private boolean moreEnabled = true;
    /**
     * Passed to fillWith for every bound row; the scroll listener set in onResume keeps it
     * current.
     */
    private boolean scrolling = false;
    /**
     * Union whose background was last applied; updateUI compares against it to avoid reapplying
     * the same background.
     */
    private String lastUnionId;
    /**
     * Stays null until the first search, which keeps the "more" row hidden until then.
     */
    private String searchQuery;

    public boolean isHasSearched() {
        return hasSearched;
    }

    public void setHasSearched(boolean hasSearched) {
        this.hasSearched = hasSearched;
    }

    @Override
    public int getTitle() {
        return R.string.search;
    }

    public int getMoreMessage() {
        return R.string.search_more_message;
    }

    public int getNoResults() {
        return R.string.no_search_results;
    }

    /**
     * Any exception thrown by updateUI is swallowed, so the flag is stored even when the list
     * can't be redrawn.
     */
    public void setMoreEnabled(boolean b) {
        moreEnabled = b;
        try {
            updateUI();
        } catch (Exception e) {

        }
    }

    public void clearQuery() {
        ((TextView) findViewById(R.id.query)).setText("");
    }

    public void setSearchResults(List<Object> results) {
        searchResults = results;
        try {
            updateUI();
        } catch (Exception e) {

        }
    }

    public boolean isMoreEnabled() {
        return moreEnabled;
    }

    @Override
    public final int getRootLayout() {
        return R.layout.fragment_search_base;
    }

    /**
     * When true, the initial field is limited to one character, and a VALIDATE_TO_FALSE condition
     * error reveals the extra person filters.
     */
    protected boolean filtersEnabled() {
        return true;
    }

    @Override
    public final void initUIAfterActionBar() {
        // Records the union in force now, so updateUI only resets the background after a later
        // change.
        lastUnionId = getUnionId();

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(getActivity());
            }
        });
        ((EditText) findViewById(R.id.query)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch(getActivity());
                    return true;
                }
                return false;
            }
        });
        ((EditText) findViewById(R.id.initial)).addTextChangedListener(new TextWatcher() {
            // Last accepted content of the initial field, written back when an edit would make it
            // longer than one character.
            String previousText = ((EditText) findViewById(R.id.initial)).getText().toString();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "B" after "A" gives "AB", which has length 2, so "A" is
                // written back and a notice is shown. Writing "A" back calls onTextChanged again,
                // and that call takes the else branch.
                if (filtersEnabled() && ((EditText) findViewById(R.id.initial)).getText().length() > 1) {
                    ((EditText) findViewById(R.id.initial)).setText(previousText);
                    Util.showText(getActivity(), R.string.only_first_initial, Style.INFO);
                } else {
                    previousText = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((TextView) findViewById(R.id.search_help)).setText(getHint());

        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new ResultAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        // Subclass hook that runs after the adapter exists but before the first updateUI.
        initUIAfterSearch();
        updateUI();
    }

    protected void initUIAfterSearch() {
    }


    /**
     * Before any successful search with no results, the empty view shows the hint. With no results
     * and "more" disabled, the empty view shows the no-results text. Otherwise the list is shown,
     * even when it is empty, so the "more" row can appear.
     */
    protected void updateUI() {
        if (!hasSearched && searchResults.size() == 0) {
            findViewById(R.id.list).setVisibility(View.GONE);
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.search_help)).setText(getHint());
        } else if (searchResults.size() == 0 && !moreEnabled) {
            findViewById(R.id.list).setVisibility(View.GONE);
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.search_help)).setText(getNoResults());
        } else {
            findViewById(R.id.list).setVisibility(View.VISIBLE);
            findViewById(R.id.empty).setVisibility(View.GONE);
        }
        ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();

        // getUnionId() must not return null here, since equals is called on its result.
        if (!getUnionId().equals(lastUnionId)) {
            lastUnionId = getUnionId();
            Util.setBackgroundForUnion(getActivity(), getUnionId());
        }

    }

    /**
     * While a scroll is under way, rows are bound with scrolling true; once the list goes idle,
     * updateUI rebinds every row with scrolling false.
     */
    @Override
    public void onResume() {
        ((RecyclerView) findViewById(R.id.list)).setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = true;
                } else {
                    scrolling = false;
                    updateUI();
                }
            }
        });
        super.onResume();
    }

    /**
     * Only a non-empty query starts a request. An empty one just hides the keyboard and clears
     * searchFailed.
     */
    private void startSearch(final Activity activity) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getRoot().getWindowToken(), 0);
        searchFailed = false;
        // A filter field that is hidden is passed to doSearch as null, not as its text.
        String birthYear = findViewById(R.id.birthyear).getVisibility() == View.VISIBLE ? ((TextView) findViewById(R.id.birthyear)).getText().toString() : null;
        String initial = findViewById(R.id.initial).getVisibility() == View.VISIBLE ? ((TextView) findViewById(R.id.initial)).getText().toString().toUpperCase() : null;
        // The layout may have no team_name view at all, and that case also gives null.
        String teamName = findViewById(R.id.team_name) == null ? null : findViewById(R.id.team_name).getVisibility() == View.VISIBLE ? ((TextView) findViewById(R.id.team_name)).getText().toString().toUpperCase() : null;
        searchQuery = ((TextView) findViewById(R.id.query)).getText().toString();
        if (!Util.isEmpty(searchQuery)) {
            searching = true;
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setCancelable(false);
            dialog.setMessage(activity.getString(R.string.searching) + " '" + searchQuery + "'");
            dialog.show();
            ((TextView) findViewById(R.id.search_help))
                    .setText(activity.getString(R.string.searching) + " '" + searchQuery + "'");
            doSearch(activity, searchQuery, initial, birthYear, teamName, new Async.WebserviceListener() {

                // Starts empty, so a failed search ends by replacing any earlier results with an
                // empty list.
                List<Object> results = new ArrayList<>();

                @Override
                public void onResult(final Navajo result) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hasSearched = true;
                            results = loadResultsFromNavajo(result);
                            finishLoading();
                        }
                    });
                }

                @Override
                public void onError(int titleInt, Style style) {
                    Util.showText(activity, titleInt, style);
                    searchFailed = true;
                    finishLoading();
                }

                @Override
                public void onConditionErrors(final Message message) {
                    Report.conditionErrors(activity, message);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchFailed = true;
                            finishLoading();
                            // Reads the Id of the first element only, so the message must contain
                            // at least one element that has an Id property.
                            if ("VALIDATE_TO_FALSE".equals(message.getElements().get(0).getProperty("Id").getValue())) {
                                findViewById(R.id.person_extra_search).setVisibility(filtersEnabled() ? View.VISIBLE : View.GONE);
                            }
                        }
                    });
                }

                // Common end of all three outcomes. It clears searching before updateUI, so
                // canLoadMore already reflects this search's result when the adapter redraws.
                final void finishLoading() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searching = false;
                            searchResults = results;
                            dialog.dismiss();
                            ((TextView) findViewById(R.id.search_help)).setText(getHint());
                            updateUI();
                        }
                    });
                }
            });
        }
    }

    /**
     * The progress dialog stays visible until the listener receives one of its callbacks.
     */
    protected abstract void doSearch(Activity activity, String searchString, String initial, String birthYear, String teamName, Async.WebserviceListener listener);

    public abstract T getViewHolder(ViewGroup parent);

    protected abstract int getHint();

    /**
     * Returning null binds rows through the fillWith overload that takes no click listener.
     */
    public View.OnClickListener getOnClickListener(Searchable searchable) {
        return null;
    }

    protected abstract List<Object> loadResultsFromNavajo(Navajo result);


    public class ResultAdapter extends RecyclerView.Adapter<T> {

        /**
         * For example, after a first successful search with moreEnabled still true, this returns
         * true; after a failure, during a request, or after "more" was pressed, it returns false.
         */
        private boolean canLoadMore() {
            return searchQuery != null && !searchFailed && !searching && moreEnabled;
        }

        @Override
        public int getItemCount() {
            // With 3 results and canLoadMore true the count is 4, and position 3 becomes the
            // "more" row.
            int itemCount = 0;
            itemCount += searchResults == null ? 0 : searchResults.size();
            if (canLoadMore()) {
                itemCount++;
            }
            return itemCount;
        }

        @Override
        public T onCreateViewHolder(ViewGroup parent, int viewType) {
            return getViewHolder(parent);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(T holder, int position) {
            // The "more" row only exists when canLoadMore is true, so the last position holds a
            // result whenever canLoadMore is false.
            if (position == getItemCount() - 1 && canLoadMore()) {
                ((BaseSearchViewHolder) holder).fillWithMore(BaseSearchFragment.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getRoot().getWindowToken(), 0);
                        // startSearch reads the query from the field again, so this repeats the
                        // current search with moreEnabled false. From then on canLoadMore is false
                        // and the row is gone.
                        moreEnabled = false;
                        startSearch(getActivity());
                    }
                });

            } else {
                // getOnClickListener may be called twice for each bound row, so it should have no
                // side effects.
                if (getOnClickListener((Searchable) searchResults.get(position)) != null) {
                    ((BaseSearchViewHolder) holder).fillWith(BaseSearchFragment.this,
                            (Searchable) searchResults.get(position), scrolling, getOnClickListener((Searchable) searchResults.get(position)));
                } else {
                    ((BaseSearchViewHolder) holder).fillWith(BaseSearchFragment.this,
                            (Searchable) searchResults.get(position), scrolling);
                }
                // Runs after fillWith, so it overrides any padding that fillWith set on the image.
                holder.itemView.findViewById(R.id.image).setPadding(0, 0, 0, 0);
            }
        }

    }
}
