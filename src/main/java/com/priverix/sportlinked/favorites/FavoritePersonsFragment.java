/*
 * Shows the favorite persons as a vertical list in the fragment_favorites layout.
 * setFavoritePersons refills the list the PersonsAdapter was built over and triggers a redraw, and
 * a scroll listener records whether the list is moving so each row is bound with that flag and all
 * rows are rebound when scrolling stops. Tapping a bound row opens that person's PersonFragment,
 * while the adapter-level click listener opens a FavoritesSearchFragment aimed at persons.
 */
package com.priverix.sportlinked.favorites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.util.ui.AddRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.PersonViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FavoritePersonsFragment extends AnalyticsTitleFragment {
    private List<Person> persons;
    /**
     * True while the list is dragging or settling; passed into PersonViewHolder.fillWith for each
     * bound row.
     */
    private boolean scrolling;

    {
        persons = new ArrayList<>();
        scrolling = false;
    }

    @Override
    public int getTitle() {
        return R.string.favorite_persons;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_favorites;
    }

    /**
     * Mutates the list in place because PersonsAdapter holds this same list object; before the
     * view is built, updateUI does nothing and the data waits in the list.
     */
    public void setFavoritePersons(List<Person> favoritePersons) {
        persons.clear();
        persons.addAll(favoritePersons);
        updateUI();
    }

    @Override
    public void initUI() {
        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new PersonsAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    public void updateUI() {
        if (getRoot() != null) {
            ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        ((RecyclerView) findViewById(R.id.list)).setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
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

    class PersonsAdapter extends AddRecyclerViewAdapter {
        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(final ViewGroup parent, int viewType) {
            return new PersonViewHolder<>(parent, false);
        }

        @SuppressWarnings("unchecked")
        public void bindPerson(final RecyclerView.ViewHolder holder, final Person person) {
            ((PersonViewHolder) holder).fillWith(FavoritePersonsFragment.this, person, scrolling, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getActivity();

                    // Starts from the host arguments and then adds the person's bundle;
                    // Bundle.putAll overwrites any key present in both, so the person's values
                    // win.
                    Bundle args = new Bundle(getArguments());
                    args.putAll(person.asBundle());

                    Fragment fragment = new PersonFragment();
                    fragment.setArguments(args);

                    openFragment(fragment);
                }
            });
            // Hides the function view on every bind; because holders are recycled, setting it each
            // time keeps every row consistent.
            holder.itemView.findViewById(R.id.function).setVisibility(View.GONE);
        }

        PersonsAdapter() {
            super(persons, false, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Bundle args = new Bundle(getArguments());
                    // searchTarget 0 is the persons tab position in FavoritesFragment, so this
                    // search matches the one its add menu starts from that tab.
                    args.putInt("searchTarget", 0);

                    Fragment fragment = new FavoritesSearchFragment();
                    fragment.setArguments(args);

                    openFragment(fragment);
                }
            });
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, Object item) {
            bindPerson(holder, (Person) item);
        }
    }
}
