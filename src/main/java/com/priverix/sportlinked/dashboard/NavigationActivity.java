package com.priverix.sportlinked.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.UserAsync;
import com.priverix.sportlinked.backend.SearchMatchFragment;
import com.priverix.sportlinked.club.ClubFragment;
import com.priverix.sportlinked.constants.Prefs;
import com.priverix.sportlinked.digitalpass.DigitalPassActivity;
import com.priverix.sportlinked.dwf.DWFFragment;
import com.priverix.sportlinked.favorites.FavoritesFragment;
import com.priverix.sportlinked.model.BackendUser;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.ClubUser;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Favoritable;
import com.priverix.sportlinked.model.Favorites;
import com.priverix.sportlinked.model.HasClubId;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Program;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.program.ProgramFragment;
import com.priverix.sportlinked.ranking.MyRankingFragment;
import com.priverix.sportlinked.results.MyResultsFragment;
import com.priverix.sportlinked.team.TeamFragment;
import com.priverix.sportlinked.team.manager.TeamManagerListFragment;
import com.priverix.sportlinked.util.BackPressAfterCloseHandler;
import com.priverix.sportlinked.util.BackPressBeforeCloseHandler;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.volunteer.VolunteerPreferencesFragment;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's shell once the user is signed in. A navigation drawer lists the sections; the
 * section's screen is shown in content_frame, and every screen opened from it goes on the back
 * stack under its simple class name. Two-column layouts add content_frame_2, where detail screens
 * open beside the screen they came from.
 */
public class NavigationActivity extends BaseActivity {

    /**
     * At most this many favorites are listed in the drawer, most visited first.
     */
    private static final int MAX_FAVORITES_IN_MENU = 5;

    /**
     * Null in the layout that shows the drawer list permanently beside the content.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    private final List<DrawerItem> drawerItems = new ArrayList<>();
    private final DrawerAdapter drawerAdapter = new DrawerAdapter();

    private CompetitionDataForUser competitionData;
    private Program program;
    private Favorites favorites;

    /**
     * Sent by the settings screen after the account was deleted.
     */
    private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reaching the shell completes the login flow. SplashScreen only forwards a stored user
        // here when this is set; otherwise it logs the user out.
        getSharedPreferences(Prefs.PREFS, Prefs.MODE).edit().putBoolean(Prefs.LOGIN_FLOW_COMPLETED, true).apply();

        IntentFilter killFilter = new IntentFilter("com.priverix.sportlinked.KILL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(killReceiver, killFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(killReceiver, killFilter);
        }

        setContentView(R.layout.activity_navigation);

        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(drawerList);
                }
                drawerItems.get(position).action.run();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateHomeButton();
            }
        });
        updateHomeButton();

        initMenu();
        updateMenuWithCompetitionData();
        updateMenuWithProgram();

        // After a configuration change the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            showSection(new HomeFragment());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(killReceiver);
        super.onDestroy();
    }

    /**
     * The live console brings this activity back to the front with "forward" once the user chose
     * to go on to the match status; the match form in the main column then moves on to
     * post-match. Without the extra the screens stay as they were.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("forward", false)) {
            Fragment main = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (main instanceof DWFFragment) {
                ((DWFFragment) main).toPostMatchFragment();
            }
        }
    }

    /**
     * At a section's first screen the home button opens the drawer; deeper screens get an up
     * arrow that goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateHomeButton() {
        boolean topLevel = getSupportFragmentManager().getBackStackEntryCount() == 0;
        if (drawerToggle != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            drawerToggle.setDrawerIndicatorEnabled(topLevel);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!topLevel);
        }
    }

    /**
     * An open drawer is closed first. Otherwise the current screen may keep itself open, for
     * example to ask about unsaved changes; it then calls forceOnBackPressed itself.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
            return;
        }
        Fragment current = getCurrentFragment();
        if (current instanceof BackPressBeforeCloseHandler && !((BackPressBeforeCloseHandler) current).onBackPressed(this)) {
            return;
        }
        forceOnBackPressed();
    }

    /**
     * Goes back without asking the current screen. The closed screen, if it handles it, is then
     * told which screen is shown now. At a section's first screen this leaves the activity.
     * May be called from any thread, as screens close themselves from request callbacks; on the
     * main thread it goes back at once.
     *
     * @throws IllegalStateException when the activity's state is already saved
     */
    public void forceOnBackPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    NavigationActivity.super.onBackPressed();
                    return;
                }
                Fragment closed = getCurrentFragment();
                fragmentManager.popBackStackImmediate();
                if (closed instanceof BackPressAfterCloseHandler) {
                    ((BackPressAfterCloseHandler) closed).onBackPressedTo(getCurrentFragment(), NavigationActivity.this);
                }
            }
        });
    }

    /**
     * The detail column's screen when it shows one, else the main column's.
     */
    private Fragment getCurrentFragment() {
        Fragment detail = getDetailFragment();
        return detail != null ? detail : getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * findFragmentById also finds a screen that was closed but is kept for the back stack, so
     * only an added one counts.
     */
    private Fragment getDetailFragment() {
        Fragment detail = isDualColumn() ? getSupportFragmentManager().findFragmentById(R.id.content_frame_2) : null;
        return detail != null && detail.isAdded() ? detail : null;
    }

    /**
     * Opens the fragment on top of the current screen. In two columns a DetailFragment opens in
     * the second column; any other screen takes the main column and closes the detail beside it.
     * May be called from any thread.
     */
    public void openFragment(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(fragment, isDualColumn() && fragment instanceof DetailFragment ? R.id.content_frame_2 : R.id.content_frame);
            }
        });
    }

    /**
     * Opens the fragment in the main column whatever kind of screen it is. The screen it
     * replaces keeps its back stack entry. May be called from any thread.
     */
    public void replaceFragment(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(fragment, R.id.content_frame);
            }
        });
    }

    /**
     * The back stack entry is named after the fragment's simple class name, so screens can pop
     * back to a named screen.
     */
    private void show(Fragment fragment, int containerId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment detail = getDetailFragment();
        if (containerId == R.id.content_frame && detail != null) {
            transaction.remove(detail);
        }
        transaction.replace(containerId, fragment);
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }

    /**
     * A section starts a new history: the back stack is dropped and its first screen is not on
     * it.
     */
    private void showSection(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Drops every screen opened within the current section, so its first screen shows again and
     * reloads.
     */
    public void toTopLevelWithIntent() {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public boolean isDualColumn() {
        return findViewById(R.id.content_frame_2) != null;
    }

    /**
     * True when the drawer list is shown permanently, taking 240dp of the width.
     */
    public boolean isLargeScreen() {
        return drawerLayout == null;
    }

    /**
     * Colours the action bar for DWF screens or back for all others.
     */
    public void setDWFTheme(boolean dwf) {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, dwf ? R.color.primary_dwf : R.color.primary)));
    }

    /**
     * Rebuilds the drawer, with the favorites ordered by how often their screens were visited.
     * The visits are counted in GLOBAL under "favoritable-" plus the cache id.
     */
    public void initMenu() {
        rebuildMenu();
        if (user != null && !(user instanceof BackendUser)) {
            user.getOrLoadFavorites(this, true, false, new Async.CacheListener<Favorites>() {
                @Override
                public void done(Favorites result) {
                    favorites = result;
                    rebuildMenu();
                }

                @Override
                public void error() {
                }
            });
        }
    }

    /**
     * Shows the number of program items beside the program entry. Only a program already in the
     * memory cache is used, so a deleted program removes the number until it is loaded again.
     */
    public void updateMenuWithProgram() {
        if (user instanceof Person || user instanceof ClubUser) {
            program = (Program) Cache.fromCache(Cache.CacheType.Program, user);
            rebuildMenu();
        }
    }

    /**
     * Loads the competition data again when it is no longer cached, and rebuilds the entries of
     * the user's teams and the team manager.
     */
    public void updateMenuWithCompetitionData() {
        if (user instanceof Person || user instanceof ClubUser) {
            user.getOrLoadCompetitionData(this, true, new Async.CacheListener<CompetitionDataForUser>() {
                @Override
                public void done(CompetitionDataForUser result) {
                    competitionData = result;
                    rebuildMenu();
                }

                @Override
                public void error() {
                }
            });
        }
    }

    /**
     * May be called from any thread.
     */
    private void rebuildMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildMenu();
                drawerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Home comes first for every user. Competition sections need a person or club login, the
     * backend search a backend login; guests have home, favorites, settings and feedback.
     */
    private void buildMenu() {
        drawerItems.clear();

        addItem(getString(R.string.drawer_home), false, new Runnable() {
            @Override
            public void run() {
                showSection(new HomeFragment());
            }
        });

        if (user instanceof Person || user instanceof ClubUser) {
            DrawerItem programItem = addItem(getString(R.string.program), false, new Runnable() {
                @Override
                public void run() {
                    showSection(new ProgramFragment());
                }
            });
            if (program != null) {
                programItem.counter = String.valueOf(program.size());
            }
            addItem(getString(R.string.results_title), false, new Runnable() {
                @Override
                public void run() {
                    showSection(new MyResultsFragment());
                }
            });
            addItem(getString(R.string.ranking), false, new Runnable() {
                @Override
                public void run() {
                    showSection(new MyRankingFragment());
                }
            });
        }

        if (competitionData != null && competitionData.hasTeams()) {
            addHeader(getString(R.string.teams_allcaps));
            for (final Team team : competitionData.getTeams()) {
                addItem(team.getTeamName(), true, new Runnable() {
                    @Override
                    public void run() {
                        showSection(withArguments(new TeamFragment(), team.asBundle()));
                    }
                });
            }
        }

        final Club club = getOwnClub();
        if (club != null) {
            addHeader(getString(R.string.club_allcaps));
            addItem(!Util.isEmpty(club.getClubName()) ? club.getClubName() : getString(R.string.club_details), true, new Runnable() {
                @Override
                public void run() {
                    if (club.getClubName() == null) {
                        showOwnClubNamed(club);
                    } else {
                        showSection(withArguments(new ClubFragment(), club.asBundle()));
                    }
                }
            });
        }

        if (user != null && !(user instanceof BackendUser)) {
            addItem(getString(R.string.favorites), false, new Runnable() {
                @Override
                public void run() {
                    // FavoritesFragment copies its arguments, so it needs a bundle even when it is
                    // empty. Without "page" it opens on the persons tab.
                    showSection(withArguments(new FavoritesFragment(), new Bundle()));
                }
            });
            for (final Favoritable favoritable : getMostVisitedFavorites()) {
                addItem(getFavoritableName(favoritable), true, new Runnable() {
                    @Override
                    public void run() {
                        showSection(withArguments(getFavoritableFragment(favoritable), favoritable.asBundle()));
                    }
                });
            }
        }

        if (user instanceof Person && competitionData != null && competitionData.hasTeams()) {
            addItem(getString(R.string.manager_title), false, new Runnable() {
                @Override
                public void run() {
                    showSection(new TeamManagerListFragment());
                }
            });
        }

        if (user instanceof BackendUser) {
            addItem(getString(R.string.backend_search), false, new Runnable() {
                @Override
                public void run() {
                    showSection(new SearchMatchFragment());
                }
            });
        }

        // The wedstrijdzaken program has no volunteer tasks.
        if (user instanceof Person && !Util.isWedstrijdzakenApp()) {
            addItem(getString(R.string.volunteer_settings), false, new Runnable() {
                @Override
                public void run() {
                    showSection(new VolunteerPreferencesFragment());
                }
            });
        }

        if (user instanceof Person) {
            addItem(getString(R.string.drawer_digital_pass), false, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(NavigationActivity.this, DigitalPassActivity.class));
                }
            });
        }

        addItem(getString(R.string.settings), false, new Runnable() {
            @Override
            public void run() {
                showSection(new MainPreferencesFragment());
            }
        });
        addItem(getString(R.string.send_feedback), false, new Runnable() {
            @Override
            public void run() {
                Util.sendFeedBack(NavigationActivity.this);
            }
        });
    }

    private DrawerItem addItem(String title, boolean indented, Runnable action) {
        DrawerItem item = new DrawerItem(title, false, indented, action);
        drawerItems.add(item);
        return item;
    }

    private void addHeader(String title) {
        drawerItems.add(new DrawerItem(title, true, false, null));
    }

    private static Fragment withArguments(Fragment fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The primary club chosen in the settings, else the club of a club login or club person.
     */
    private Club getOwnClub() {
        SharedPreferences preferences = getSharedPreferences(Prefs.PREFS, Prefs.MODE);
        String primaryClubId = preferences.getString(Prefs.PRIMARY_CLUB_ID, null);
        if (user != null && !Util.isEmpty(primaryClubId)) {
            return new Club(user.getUnionId(), primaryClubId, preferences.getString(Prefs.PRIMARY_CLUB_NAME, null), null);
        }
        if (user instanceof HasClubId && !Util.isEmpty(((HasClubId) user).getClubId())) {
            return new Club(user.getUnionId(), ((HasClubId) user).getClubId(), null, null);
        }
        return null;
    }

    /**
     * A club login or club person knows only its club's id, while the club page shows its name:
     * the club is looked up among the user's clubs first.
     */
    private void showOwnClubNamed(final Club club) {
        UserAsync.getClubsForUser(this, user, new Async.WebserviceListener() {
            @Override
            public void onResult(Navajo result) {
                for (Message clubMessage : result.getMessage("Club").getElements()) {
                    if (club.getClubId().equals(clubMessage.getProperty("ClubId").getValue())) {
                        final Club named = new Club(club.getUnionId(), club.getClubId(), clubMessage.getProperty("ClubName").getValue(), clubMessage.getProperty("City").getValue());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSection(withArguments(new ClubFragment(), named.asBundle()));
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int messageId, Style style) {
                Util.showText(NavigationActivity.this, messageId, style);
            }

            @Override
            public void onConditionErrors(Message conditionErrors) {
                Report.conditionErrors(NavigationActivity.this, conditionErrors);
            }
        });
    }

    /**
     * Favorites whose screen was visited at least once, most visited first.
     */
    private List<Favoritable> getMostVisitedFavorites() {
        List<Favoritable> visited = new ArrayList<>();
        if (favorites == null) {
            return visited;
        }
        final SharedPreferences preferences = getSharedPreferences(Prefs.PREFS, Prefs.MODE);
        for (Favoritable favoritable : favorites.getFavoritables()) {
            if (preferences.getInt(Favoritable.PREFERENCE_PREFIX + favoritable.getCacheId(), 0) > 0) {
                visited.add(favoritable);
            }
        }
        Collections.sort(visited, new Comparator<Favoritable>() {
            @Override
            public int compare(Favoritable a, Favoritable b) {
                return preferences.getInt(Favoritable.PREFERENCE_PREFIX + b.getCacheId(), 0) - preferences.getInt(Favoritable.PREFERENCE_PREFIX + a.getCacheId(), 0);
            }
        });
        return visited.size() > MAX_FAVORITES_IN_MENU ? visited.subList(0, MAX_FAVORITES_IN_MENU) : visited;
    }

    private static String getFavoritableName(Favoritable favoritable) {
        if (favoritable instanceof Team) {
            return ((Team) favoritable).getTeamName();
        } else if (favoritable instanceof Club) {
            return ((Club) favoritable).getClubName();
        } else {
            return ((Person) favoritable).getFullName(false);
        }
    }

    private static Fragment getFavoritableFragment(Favoritable favoritable) {
        if (favoritable instanceof Team) {
            return new TeamFragment();
        } else if (favoritable instanceof Club) {
            return new ClubFragment();
        } else {
            return new PersonFragment();
        }
    }

    /**
     * A drawer row. Headers only label the rows below them and cannot be clicked.
     */
    private static class DrawerItem {
        final String title;
        final boolean header;
        final boolean indented;
        final Runnable action;
        String counter;

        DrawerItem(String title, boolean header, boolean indented, Runnable action) {
            this.title = title;
            this.header = header;
            this.indented = indented;
            this.action = action;
        }
    }

    class DrawerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return drawerItems.size();
        }

        @Override
        public DrawerItem getItem(int position) {
            return drawerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).header ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return !getItem(position).header;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DrawerItem item = getItem(position);
            if (item.header) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_drawer_header, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.title)).setText(item.title);
                return convertView;
            }
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_drawer, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(item.title);
            name.setPadding(item.indented ? getResources().getDimensionPixelSize(R.dimen.drawer_indent) : 0, 0, 0, 0);
            convertView.findViewById(R.id.counter).setVisibility(item.counter != null ? View.VISIBLE : View.GONE);
            ((TextView) convertView.findViewById(R.id.counter)).setText(item.counter);
            return convertView;
        }
    }
}
