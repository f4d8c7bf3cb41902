/*
 * Configures the shared search screen to find a person, team or club to favorite within one chosen
 * union. initUIAfterSearch adds a type chooser and a union chooser to the top container. Choosing
 * a type sets searchTarget and resets the query and results, and choosing a union sets unionId.
 * doSearch sends the query with that union and a type keyword, and records the target it searched
 * in lastSearchTarget. loadResultsFromNavajo and getViewHolder turn each result into a Person,
 * Team or Club row according to searchTarget, while updateUI and filtersEnabled show the extra
 * person fields only for person search and the team name field only for team search.
 */
package com.priverix.sportlinked.favorites;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.UserAsync;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.BaseSearchFragment;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.viewholder.BaseSearchViewHolder;
import com.priverix.sportlinked.viewholder.ClubViewHolder;
import com.priverix.sportlinked.viewholder.PersonViewHolder;
import com.priverix.sportlinked.viewholder.TeamViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FavoritesSearchFragment extends BaseSearchFragment implements DetailFragment {
    // Search targets: 0 = person, 1 = team, 2 = club
    private static final int[] searchTargets = {
            0,
            1,
            2
    };

    /**
     * Union codes offered in the union chooser and used as unionId values. The field is static, so
     * the constructor's replacement with a one-entry array applies to every instance created
     * afterward.
     */
    private static String[] unionNames = {
            "KNZB",
            "NHV",
            "KNKV",
            "KNBSB"
    };

    /**
     * Current search type, defaulting to 1 (team) when no arguments set it; the type chooser's
     * listener changes it.
     */
    private int searchTarget = 1;
    /**
     * Type used by the most recent doSearch, so the no-results text matches the search that
     * produced the empty result even if the chooser has changed since.
     */
    private int lastSearchTarget = 1;
    /**
     * Union sent with each search; null until initUIAfterSearch resolves it, after which later
     * calls keep the chosen value.
     */
    private String unionId;

    public FavoritesSearchFragment() {
        // App variants tied to one union get a single-entry list; initUIAfterSearch hides the
        // union chooser under the same two checks.
        if(Util.isVoetbalnlApp())
            unionNames = new String[]{
                    "KNVB"
            };
        else if(Util.isUnionApp())
            unionNames = new String[]{
                    "sportlinked".toUpperCase()
            };
        setMoreEnabled(false);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if(args != null) {
            // A missing key falls back to team search, matching the field's initializer.
            searchTarget = args.getInt("searchTarget", 1);
        }
    }

    @Override
    public int getNoResults() {
        // After an empty person search the help view opens a support article in a browser and a
        // person-specific message is shown; for teams and clubs the listener is removed, so a tap
        // does nothing, and the base class text is used.
        if(lastSearchTarget == 0) {
            findViewById(R.id.search_help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            Util.isVoetbalnlApp() ?
                                    "https://support.example/solution/articles/9000128528" :
                                    "https://support.example/support/solutions/articles/9000063133")));
                }
            });
            return R.string.no_results_favorite_person;
        } else {
            findViewById(R.id.search_help).setOnClickListener(null);
            return super.getNoResults();
        }
    }

    @Override
    protected void doSearch(final Activity activity, final String query, String dateOfBirth, String initials, String teamName, Async.WebserviceListener listener) {
        // Recorded before the request goes out so getNoResults reflects this search. The type
        // keyword comes from searchTarget: 2 gives CLUB, 0 gives PERSON, and 1 or any other value
        // gives TEAM.
        lastSearchTarget = searchTarget;
        UserAsync.searchFavorite(activity, query, dateOfBirth, initials, teamName, unionId,
                searchTarget == 2 ? "CLUB" : searchTarget == 0 ? "PERSON" : "TEAM", listener);
    }

    @Override
    protected int getHint() {
        // Same mapping as doSearch, except that values other than 1 and 2 fall to the person hint.
        return searchTarget == 2 ? R.string.search_help_club : searchTarget == 1 ? R.string.search_help_team : R.string.search_help_person;
    }

    @Override
    protected List<Object> loadResultsFromNavajo(Navajo navajo) {
        List<Object> items = new ArrayList<>();
        // Each element of the SearchResults message becomes one model object chosen by the current
        // searchTarget; a target outside 0 to 2 adds nothing and gives an empty list. TeamId goes
        // through Integer.parseInt, so a non-numeric value throws NumberFormatException and aborts
        // the whole list.
        for (Message msg : navajo.getMessage("SearchResults").getElements()) {
            switch (searchTarget) {
                case 0:
                    items.add(new Person(
                            msg.getProperty("UnionId").getValue(),
                            msg.getProperty("PersonId").getValue(),
                            Person.readGenderFromMessage(msg),
                            msg.getProperty("Initials").getValue(),
                            msg.getProperty("FirstName").getValue(),
                            msg.getProperty("Infix").getValue(),
                            msg.getProperty("LastName").getValue(),
                            msg.getProperty("AgeClassName").getValue()));
                    break;
                case 1:
                    items.add(new Team(msg.getProperty("UnionId").getValue(),
                            Integer.parseInt(msg.getProperty("TeamId").getValue()),
                            msg.getProperty("ClubId").getValue(),
                            msg.getProperty("TeamName").getValue(),
                            msg.getProperty("SportDescription").getValue(),
                            Person.readGenderFromMessage(msg)));
                    break;
                case 2:
                    items.add(new Club(msg.getProperty("UnionId").getValue(),
                            msg.getProperty("ClubId").getValue(),
                            msg.getProperty("ClubName").getValue(),
                            msg.getProperty("City").getValue()));
                    break;
            }
        }
        return items;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(ViewGroup parent) {
        // Row type follows searchTarget so it matches the objects built in loadResultsFromNavajo;
        // every type uses the actions_more layout.
        BaseSearchViewHolder holder = null;
        switch(searchTarget) {
            case 0:
                holder = new PersonViewHolder<>(parent, R.layout.actions_more, false);
                break;
            case 1:
                holder = new TeamViewHolder(parent, R.layout.actions_more);
                break;
            case 2:
                holder = new ClubViewHolder(parent, R.layout.actions_more);
                break;
        }
        return holder;
    }

    @Override
    public void initUIAfterSearch() {
        // Added once: a change of search type, or coming back to this screen, runs this again on
        // the same views.
        if (findViewById(R.id.search_type_chooser) == null) {
            View include = LayoutInflater.from(getActivity()).inflate(R.layout.include_search_favorites, (LinearLayout) findViewById(R.id.search_top_container), false);
            ((LinearLayout) findViewById(R.id.search_top_container)).addView(include);
        }

        ((Spinner) findViewById(R.id.search_type_chooser)).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return searchTargets.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_text, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.text)).setText(getTypeTitle(searchTargets[position]));
                return convertView;
            }
        });

        // The type chooser lists the entries of searchTargets in order, labelled by getTypeTitle;
        // this loop selects the position whose value equals searchTarget, e.g. target 2 selects
        // position 2.
        for(int i =0; i < searchTargets.length; i++) {
            if(searchTargets[i] == searchTarget) {
                ((Spinner) findViewById(R.id.search_type_chooser)).setSelection(i);
            }
        }

        ((Spinner) findViewById(R.id.search_type_chooser)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The guard turns the selection callback that follows setSelection, or a
                // reselection of the current type, into a no-op. Only a real change clears the
                // query and results, resets the searched flag and rebuilds the screen through
                // initUIAfterActionBar.
                if(searchTarget != searchTargets[position]) {
                    searchTarget = searchTargets[position];
                    clearQuery();
                    setSearchResults(new ArrayList<>());
                    setHasSearched(false);
                    initUIAfterActionBar();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Single-union variants hide the chooser, but its adapter and selection are still set
        // below, so unionId resolves the same way.
        if(Util.isVoetbalnlApp() || Util.isUnionApp())
            findViewById(R.id.union_chooser_container).setVisibility(View.GONE);

        ((Spinner) findViewById(R.id.union_chooser)).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return unionNames.length;
            }

            @Override
            public Object getItem(int position) {
                return unionNames[position];
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_union, parent, false);
                }
                ((ImageView) convertView.findViewById(R.id.logo)).setImageResource(Util.getLogoForUnion(unionNames[position]));
                ((TextView) convertView.findViewById(R.id.name)).setText(unionNames[position]);
                return convertView;
            }
        });
        // A value already chosen is kept; otherwise unionId comes from the user's own union, then
        // from the first listed name. Example: a user with no union id, with the default list,
        // gets KNZB.
        if(unionId == null) {
            unionId = getUser().getUnionId();
            if(unionId == null) {
                unionId = unionNames[0];
            }
        }
        // If unionId matches no name in the list, no selection is made and the spinner keeps its
        // default position.
        for(int i = 0; i < unionNames.length; i++) {
            if(unionId.equals(unionNames[i])) {
                ((Spinner) findViewById(R.id.union_chooser)).setSelection(i);
            }
        }
        ((Spinner) findViewById(R.id.union_chooser)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the type chooser there is no guard here, so every selection callback,
                // including the initial one, stores the union and runs updateUI.
                unionId = unionNames[position];
                updateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private int getTypeTitle(int target) {
        // Label for a type in the chooser, with the same fallback to persons as getHint.
        return target == 2 ? R.string.favorite_clubs : target == 1 ? R.string.favorite_teams : R.string.favorite_persons;
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Non-person types hide the initials and birth year fields and empty them; person search
        // empties the team name instead. The team name field is shown only for team search.
        if(searchTarget != 0) {
            findViewById(R.id.person_extra_search).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.initial)).setText("");
            ((TextView) findViewById(R.id.birthyear)).setText("");
        } else if(searchTarget != 1){
            ((TextView) findViewById(R.id.team_name)).setText("");
        }
        findViewById(R.id.team_name).setVisibility(searchTarget == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getUnionId() {
        return unionId;
    }

    @Override
    protected boolean filtersEnabled() {
        // Extra filters apply only to person search.
        return searchTarget == 0;
    }
}
