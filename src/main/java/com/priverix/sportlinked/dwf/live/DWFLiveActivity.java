/*
 * Runs one live match-registration screen in one of two modes. In scoring mode it starts an
 * external scoreboard service, listens for its clock and connection broadcasts, and builds match
 * events step by step from the console and both team panels. In spectator mode it reloads events
 * whenever a local "live" push for this match arrives, and polls Twitter for the match hashtag.
 * Match, events and teams live in DWFManager. Each setter here edits the shared selectedEvents
 * list and then calls updateFragments, so the home, console and away fragments redraw from that
 * shared state. Leaving a scoring session uploads events and teams before returning to
 * NavigationActivity.
 */
package com.priverix.sportlinked.dwf.live;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatActivity;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.constants.Period;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.dwf.DWFAsync;
import com.priverix.sportlinked.dwf.DWFChargeCode;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.DWFMatchEvent;
import com.priverix.sportlinked.dwf.DWFMatchEvents;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.google.analytics.tracking.android.Log;
import com.twitter.sdk.android.core.AppSession;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.GuestCallback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DWFLiveActivity extends AnalyticsAppCompatActivity {
    /**
     * Action name for the LocalBroadcastManager intent that liveReceiver is registered for in
     * spectator mode.
     */
    public static final String PUSH_LIVE = "live";

    /**
     * Events the next time, match-event or team choice will be applied to: either events the user
     * picked, or a partly built event still waiting for its other parts.
     */
    private DWFMatchEvents selectedEvents = new DWFMatchEvents();

    /**
     * False while selectedEvents holds the user's own picks, which a single choice fills in and
     * then clears. True while the activity itself builds events, filling in one part per choice.
     */
    private boolean automaticSelection = false;

    /**
     * Last connection state from the scoreboard broadcast; applyClock only reads scoreboard time
     * while this is true.
     */
    private boolean connected = false;

    /**
     * Set from the "demo" intent extra; demo sessions leave on back without saving.
     */
    private boolean demo = false;


    /**
     * Spectator-only receiver. The "message" extra is a JSON string naming a match and union;
     * anything for another match is ignored.
     */
    private BroadcastReceiver liveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                JSONObject data = new JSONObject(intent.getStringExtra("message"));
                // Both the numeric match id and the union id must match, so a push for the same id
                // in another union is dropped.
                if (DWFManager.getMatch().getMatchId() == data.getInt("matchid")
                        && DWFManager.getMatch().getUnionId().equals(data.getString("unionid"))) {
                    // A final status offers to close the live view; any other payload just means
                    // new events, so the whole update is fetched again.
                    if (data.has("status") && data.getString("status").equals("final")) {
                        new AlertDialog.Builder(DWFLiveActivity.this)
                                .setTitle(R.string.live_final)
                                .setMessage(R.string.live_final_message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reorder-to-front brings an existing NavigationActivity
                                        // forward instead of stacking a new one, and finish
                                        // removes this screen.
                                        Intent intent = new Intent(DWFLiveActivity.this, NavigationActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create()
                                .show();
                    } else {
                        // The push carries no events itself, so the server is asked for the full
                        // current state.
                        loadLiveUpdate();
                    }
                }
            } catch (JSONException e) {
                // Malformed push payloads are dropped quietly; the trace is printed only outside
                // production builds.
                if (Config.DTAP != Config.Dtap.PRODUCTION) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Scoring-mode receiver for the scoreboard service's clock updates, which it hands to the
     * console once every required value is present.
     */
    private BroadcastReceiver scoreboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The extras are kept in scoreboardData so applyClock can later stamp new
                    // events with the scoreboard period and time.
                    scoreboardData = intent.getExtras();

                    // A bundle that fails validation never reaches the console.
                    if (!isValidScoreboard(scoreboardData)) {
                        Log.w("ignored invalid scoreboard data: " + scoreboardData);

                        return;
                    }

                    DWFLiveActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            consoleFragment.updateAutomaticTime(intent.getExtras());
                        }

                    });
                }

                // Accepts a bundle only if every score and clock key holds a value of 0 or more
                // and an isDescending flag is present.
                private boolean isValidScoreboard(final Bundle scoreboardData) {
                    if (scoreboardData == null || scoreboardData.isEmpty()) {
                        Log.w("empty bundle");

                        return false;
                    }
                    for (final String key : new String[] {
                            "homeScore",
                            "awayScore",
                            "period",
                            "clockHours",
                            "clockMinutes",
                            "clockSeconds"
                    }) {
                        // A missing key falls back to -1 here, so absence and negative values are
                        // rejected alike; for example, a bundle without clockHours fails.
                        if (scoreboardData.getInt(key, -1) < 0) {
                            Log.w("invalid or missing value for key: " + key);
                            return false;
                        }
                    }
                    // The flag is read twice with opposite defaults. If the key is missing the
                    // reads return false and true, so the check fails. If it is present both reads
                    // agree and the condition is false.
                    if (!scoreboardData.getBoolean("isDescending", false) && scoreboardData.getBoolean("isDescending", true)) {
                        Log.w("invalid or missing value for key: isDecending");
                        return false;
                    }
                    return true;
                }
            });
        }
    };

    /**
     * Scoring-mode receiver for the scoreboard link state; it switches the console between
     * automatic and manual time.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A missing isConnected extra counts as disconnected.
                    connected = intent.getExtras().getBoolean("isConnected", false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Automatic mode follows the connection, so losing the scoreboard
                            // returns the console to manual timing.
                            consoleFragment.setAutomatic(connected);
                            consoleFragment.setConnected(connected);
                        }
                    });
                }
            });
        }
    };

    /**
     * Only created on single-pane layouts; in dual-pane layouts it stays null.
     */
    private LivePagerAdapter pagerAdapter;
    /**
     * Pager pages in order home, console, away; filled only on single-pane layouts.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Fetches the current live state from the server and replaces the local events and both teams
     * with it. Used at spectator start and on every live push.
     */
    private void loadLiveUpdate() {
        // The loading indicator is turned off in each of the three listener outcomes.
        consoleFragment.setLoading(true);
        DWFAsync.getLiveUpdate(this, new Async.WebserviceListener() {
            @Override
            public void onError(final int error, final Style style) {
                consoleFragment.setLoading(false);
                Util.showText(DWFLiveActivity.this, error, style);
            }

            @Override
            public void onConditionErrors(final Message errors) {
                consoleFragment.setLoading(false);
                Report.conditionErrors(DWFLiveActivity.this, errors);
            }

            @Override
            public void onResult(final Navajo navajo) {
                consoleFragment.setLoading(false);

                // The events and both teams arrive as XML strings inside the LiveUpdate message
                // and are parsed by their DWFManager holders.
                final String matchEventsXml = navajo.getMessage("LiveUpdate").getProperty("MatchEvents").getValue();
                final String homeTeamXml = navajo.getMessage("LiveUpdate").getProperty("HomeTeam").getValue();
                final String awayTeamXml = navajo.getMessage("LiveUpdate").getProperty("AwayTeam").getValue();

                // The models are replaced and the fragments redrawn on the UI thread, so the views
                // never read half-loaded data.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Event parsing needs the union id as well as the XML.
                        DWFManager.getMatchEvents(false).load(matchEventsXml, DWFManager.getMatch().getUnionId());
                        DWFManager.getHomeTeam().load(homeTeamXml);
                        DWFManager.getAwayTeam().load(awayTeamXml);
                        consoleFragment.setNewLiveContent();
                        updateFragments();
                        scrollConsoleToEnd();
                    }
                });
            }
        });
    }

    /**
     * Unregisters the same receivers onResume registered, picked by the same spectator flag, so
     * each register is paired with one unregister.
     */
    @Override
    protected void onPause() {
        if (spectator) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(liveReceiver);
        } else {
            unregisterReceiver(scoreboardReceiver);
            unregisterReceiver(connectionReceiver);
        }

        super.onPause();
    }

    /**
     * Receivers are only active while the screen is in the foreground. Spectators use the
     * app-local live channel; scorers listen for system broadcasts from the scoreboard service.
     */
    @Override
    protected void onResume() {
        if (spectator) {
            // Local broadcasts stay inside this app's process.
            LocalBroadcastManager.getInstance(this).registerReceiver(liveReceiver, new IntentFilter(PUSH_LIVE));
        } else {
            // The scoreboard service runs outside this activity, so these receivers go through the
            // regular system broadcast path.
            registerReceiver(scoreboardReceiver, new IntentFilter("com.priverix.sportlinked.scoreboard.UPDATE_SCOREBOARD"));
            registerReceiver(connectionReceiver, new IntentFilter("com.priverix.sportlinked.scoreboard.UPDATE_CONNECTION"));
        }

        super.onResume();
    }

    /**
     * Becomes true once the local-save question is settled, either because no save file exists or
     * because the user chose local or server data.
     */
    private boolean saveEnabled = false;
    public boolean isSaveEnabled() {
        return saveEnabled;
    }

    /**
     * Stops whatever onCreate and startTwitterFeed started for the current mode.
     */
    @Override
    protected void onDestroy() {
        if (spectator) {
            // The thread only exists once the guest login has succeeded
            if (tweetThread != null) {
                tweetThread.interrupt();
            }
        } else {
            // Tells the scoreboard service to stop. The intent is skipped when no installed
            // service handles the action.
            Intent serviceIntent = createExplicitFromImplicitIntent(this, new Intent("com.priverix.scoreboard.STOP_ACTION"));
            if (serviceIntent != null) {
                startService(serviceIntent);
            }
        }

        super.onDestroy();
    }

    /**
     * Read from the "spectator" intent extra in onCreate; it picks receivers, start-up work,
     * teardown and back behaviour.
     */
    private boolean spectator = false;
    private DWFLiveTeamFragment homeFragment;
    private DWFLiveTeamFragment awayFragment;
    private DWFLiveConsoleFragment consoleFragment;
    /**
     * Twitter polling thread; set only after a successful guest login, so it may still be null at
     * teardown.
     */
    private Thread tweetThread;
    /**
     * Sets up the screen for the chosen mode. The layout decides between dual pane and pager, and
     * the mode decides which background work starts.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Canceled is the default result until something sets another.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_dwf_live);

        // Both flags must be read before the mode checks below.
        demo = getIntent().getBooleanExtra("demo", false);
        spectator = getIntent().getBooleanExtra("spectator", false);

        // Scorers need the external scoreboard service running to get clock and connection
        // broadcasts.
        if (!spectator) {
            Intent serviceIntent = createExplicitFromImplicitIntent(this, new Intent("com.priverix.scoreboard.START_ACTION"));
            if (serviceIntent != null) {
                startService(serviceIntent);
            }
        }

        // Layouts without a pager view show home, console and away side by side. dualPane must be
        // set before setupFragments, which only attaches the fragments itself in that case.
        dualPane = findViewById(R.id.pager) == null;
        // Dual pane locks to landscape and the pager to portrait, while either direction of that
        // orientation still follows the sensor.
        setRequestedOrientation(dualPane ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setupFragments();

        // Both branches show the union-specific background, as an image in dual pane and as a view
        // background in the pager layout.
        if (dualPane) {
            ((ImageView) findViewById(R.id.background_image)).setImageResource(Util.getUnionSpecificBackGround(DWFManager.getMatch().getUnionId()));
        } else {
            findViewById(R.id.background_image).setBackgroundResource(Util.getUnionSpecificBackGround(DWFManager.getMatch().getUnionId()));

            // Insertion order sets the page order used by the adapter.
            fragments.add(homeFragment);
            fragments.add(consoleFragment);
            fragments.add(awayFragment);
            // The offscreen limit equals the page count so no fragment is destroyed when swiped
            // away, and updateFragments can keep calling all three. Page 1, the console, is shown
            // first.
            pagerAdapter = new LivePagerAdapter(getSupportFragmentManager());
            ((ViewPager) findViewById(R.id.pager)).setAdapter(pagerAdapter);
            ((ViewPager) findViewById(R.id.pager)).setOffscreenPageLimit(pagerAdapter.getCount());
            ((ViewPager) findViewById(R.id.pager)).setCurrentItem(1);
        }

        // Goal counting is set to AUTO for the whole live session.
        DWFManager.setGoalCountType(DWFManager.GoalCountType.AUTO);

        // Keeps the display on during the match.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Scorers are offered a locally saved session and a one-time notice; spectators start the
        // tweet feed and load the server state at once.
        if (!spectator) {
            offerLocalLoad();
            showVersionDialog();
        } else {
            // Runs before the first live load; the feed only starts after the asynchronous guest
            // login succeeds.
            startTwitterFeed();
            loadLiveUpdate();
        }
    }

    /**
     * Logs into Twitter as a guest and, on success, starts a thread that searches for the match
     * hashtag every ten seconds and passes new tweets to the console.
     */
    private void startTwitterFeed() {
        final TwitterCore twitterCore = TwitterCore.getInstance();
        twitterCore.logInGuest(new Callback<AppSession>() {
            @Override
            public void success(final Result<AppSession> appSessionResult) {
                // The thread lives until onDestroy interrupts it.
                tweetThread = new Thread() {
                    // Highest tweet id seen so far, so each search asks only for newer tweets. It
                    // is written on the UI thread and read by the poller, so it is volatile.
                    private volatile Long sinceId;

                    @Override
                    public void run() {
                        // Each pass sends one search for recent tweets, up to 100 per request,
                        // then sleeps. The loop ends when the interrupt flag is set or the sleep
                        // is interrupted.
                        while (!isInterrupted()) {
                            twitterCore.getApiClient().getSearchService().tweets(
                                    "#" + getMatch().hashTag(),
                                    null,
                                    null,
                                    null,
                                    "recent",
                                    100,
                                    null,
                                    sinceId,
                                    null,
                                    null,
                                    new GuestCallback<Search>(new Callback<Search>() {
                                        @Override
                                        public void success(final Result<Search> result) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        for (final Tweet tweet : result.data.tweets) {
                                                            consoleFragment.setNewTweet(tweet);
                                                            // Keeps the largest id in the batch, whatever the
                                                            // order in which the results arrive.
                                                            if (sinceId == null || tweet.id > sinceId) {
                                                                sinceId = tweet.id;
                                                            }
                                                        }
                                                    } catch (Exception e) { }
                                                }

                                            });
                                        }

                                        // A failed search is ignored; the next ten-second pass
                                        // simply tries again.
                                        @Override
                                        public void failure(final TwitterException e) { }
                                    }));

                            // An interrupt during the sleep ends the thread at once instead of
                            // sending another search.
                            try {
                                sleep(10000);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }

                };
                tweetThread.start();
            }

            @Override
            public void failure(final TwitterException e) {
                Util.showText(DWFLiveActivity.this, R.string.cant_reach_twitter, Style.INFO);
            }
        });
    }

    /**
     * Turns an implicit service intent into an explicit one aimed at the first installed service
     * that handles it. Android 5.0 and later refuse to start services from implicit intents.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        final PackageManager pm = context.getPackageManager();
        // Flag 0 requests no extra resolve details.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Make sure at least one match was found
        if (resolveInfo == null || resolveInfo.size() == 0) {
            // Callers treat null as "no such service installed" and skip the start or stop.
            return null;
        }

        Intent explicitIntent;

        // Get component info of the first match and create ComponentName
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent, copying the old one's action and extras
        explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        // The result keeps the action and extras of the implicit intent and adds the component
        // name.
        return explicitIntent;
    }

    /**
     * True when the layout has no pager view; set in onCreate before the fragments are set up.
     */
    private boolean dualPane = false;

    /**
     * Shows the scoreboard notice until the user picks "don't show".
     */
    private void showVersionDialog() {
        // The preference defaults to true, so on first use the notice appears.
        if(getSharedPreferences("GLOBAL", MODE_PRIVATE).getBoolean("versionDialogScoreboard", true)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.version_dialog_scoreboard)
                    .setTitle(R.string.version_dialog_scoreboard_title)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.dontshow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // commit writes the flag at once, so the notice stays hidden on later
                            // sessions.
                            getSharedPreferences("GLOBAL", MODE_PRIVATE).edit().putBoolean("versionDialogScoreboard", false).commit();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Checks on a background thread for a locally saved session. If any of the three save files
     * exists, the user chooses between local data and server data; otherwise saving is enabled at
     * once.
     */
    private void offerLocalLoad() {
        new Thread() {
            @Override
            public void run() {
                // Local loading is offered if even one of events, home team or away team has a
                // save file.
                if (!DWFManager.getMatchEvents(false).saveFileExists(DWFLiveActivity.this)
                        && !DWFManager.getHomeTeam().saveFileExists(DWFLiveActivity.this)
                        && !DWFManager.getAwayTeam().saveFileExists(DWFLiveActivity.this)) {
                    // Nothing to restore, so saving may start right away.
                    saveEnabled = true;
                } else {
                    // The dialog must be built on the UI thread, because this check runs on a
                    // worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(DWFLiveActivity.this)
                                    .setMessage(R.string.load_dwf_from_local_message)
                                    .setTitle(R.string.load_dwf_from_local_title)
                                    .setPositiveButton(R.string.load_dwf_from_local, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Reading the files happens off the UI thread; only
                                            // the redraw returns to it.
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    DWFManager.getMatchEvents(false).load(DWFLiveActivity.this, DWFManager.getMatch().getUnionId());
                                                    DWFManager.getHomeTeam().load(DWFLiveActivity.this);
                                                    DWFManager.getAwayTeam().load(DWFLiveActivity.this);

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            updateFragments();
                                                            // Saving is enabled only after the local data is
                                                            // loaded.
                                                            saveEnabled = true;
                                                        }
                                                    });
                                                }
                                            }.start();
                                        }
                                    })
                                    .setNegativeButton(R.string.load_dwf_from_server, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Choosing server data keeps what is already in
                                            // DWFManager and enables saving.
                                            saveEnabled = true;
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * Exposes the shared match from DWFManager, for example for the hashtag search.
     */
    public ProgramItemMatch getMatch() {
        return DWFManager.getMatch();
    }

    /**
     * Creates the home, away and console fragments with the intent's argument bundle. It commits
     * them to their containers only in dual pane, because the pager adapter supplies them
     * otherwise.
     */
    private void setupFragments() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // A missing bundle becomes an empty one, so the copies below always have a source.
        Bundle arguments = getIntent().getBundleExtra("arguments");
        if (arguments == null) {
            arguments = new Bundle();
        }

        homeFragment = new DWFLiveTeamFragment();
        // Each team fragment gets its own copy with an isHome flag, so the shared bundle is not
        // changed for the console.
        Bundle homeArguments = new Bundle(arguments);
        homeArguments.putBoolean("isHome", true);
        homeFragment.setArguments(homeArguments);

        awayFragment = new DWFLiveTeamFragment();
        Bundle awayArguments = new Bundle(arguments);
        awayArguments.putBoolean("isHome", false);
        awayFragment.setArguments(awayArguments);

            // The console receives the intent's bundle itself, without an isHome flag.
            consoleFragment = new DWFLiveConsoleFragment();
            consoleFragment.setArguments(arguments);

        // Container order in the transaction does not affect layout; each fragment goes to its own
        // view id.
        if (dualPane) {
            fragmentTransaction.add(R.id.away_fragment, awayFragment);
            fragmentTransaction.add(R.id.home_fragment, homeFragment);
            fragmentTransaction.add(R.id.console, consoleFragment);
            // Allows the commit even if the state has already been saved.
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    /**
     * Gives the fragments the live selection list itself, not a copy.
     */
    public DWFMatchEvents getSelectedEvents() {
        return selectedEvents;
    }

    /**
     * Applies a period and time offset. User picks get them and the selection is cleared.
     * Otherwise the time goes onto an event still being built, or starts a new event. Non-playable
     * periods always store offset 0.
     */
    public void setOffsetTime(final int offsetTime, final Period period) {
        // User selection
        if (!automaticSelection && selectedEvents.size() > 0) {
            // User-picked events all get the same time and are then released.
            for (DWFMatchEvent event : selectedEvents) {
                if (period.isPlayable()) {
                    event.setOffsetTime(offsetTime);
                } else {
                    event.setOffsetTime(0);
                }
                event.setPeriod(period);
            }
            // Clearing ends the user's pick, so the next choice starts automatic building again.
            selectedEvents.clear();
        } else {
            // From here on the activity itself builds events.
            automaticSelection = true;
            if (selectedEvents.size() != 0) {
                // Existing selected events are reused only if none has a period yet; otherwise
                // this time starts a new event.
                boolean noPeriodOnSelectedEvents = true;
                for (final DWFMatchEvent selectedEvent : selectedEvents) {
                    if (selectedEvent.getPeriod() != null) {
                        noPeriodOnSelectedEvents = false;
                        break;
                    }
                }
                if (noPeriodOnSelectedEvents) {
                    // The selection is released only when every reused event now also has a match
                    // event and a team.
                    boolean nothingLeft = true;
                    for (final DWFMatchEvent selected : selectedEvents) {
                        if (period.isPlayable()) {
                            selected.setOffsetTime(offsetTime);
                        } else {
                            selected.setOffsetTime(0);
                        }
                        selected.setPeriod(period);
                        // For example, an event that already had a goal and a team is complete
                        // after this time, so it is released. One still missing its team keeps the
                        // selection.
                        nothingLeft = nothingLeft && selected.getMatchEvent() != null && selected.getTeam() != null;
                    }
                    if (nothingLeft) {
                        selectedEvents.clear();
                    }
                } else {
                    // Some selected event already had a period, so the old selection is dropped
                    // and a new event with only this time takes its place.
                    selectedEvents.clear();

                    DWFMatchEvent event = new DWFMatchEvent(DWFManager.getMatch());
                    DWFManager.getMatchEvents(false).add(event);
                    selectedEvents.add(event);
                    if (period.isPlayable()) {
                        event.setOffsetTime(offsetTime);
                    } else {
                        event.setOffsetTime(0);
                    }
                    event.setPeriod(period);
                }
            } else {
                // With nothing selected, a new event starts from this time and waits for its match
                // event and team. The scoreboard clock is not applied here, because the time comes
                // from the caller.
                DWFMatchEvent event = new DWFMatchEvent(DWFManager.getMatch());
                if (period.isPlayable()) {
                    event.setOffsetTime(offsetTime);
                } else {
                    event.setOffsetTime(0);
                }
                event.setPeriod(period);
                DWFManager.getMatchEvents(false).add(event);
                selectedEvents.add(event);
            }
        }

        updateFragments();
    }

    /**
     * Applies a match event and charge code, following the same selection rules as setOffsetTime.
     * New events also take the scoreboard period and time when automatic timing is active.
     */
    public void setMatchEvent(final MatchEvent matchEvent, final DWFChargeCode chargeCode) {
        // User selection
        if (!automaticSelection && selectedEvents.size() > 0) {
            // User-picked events all get this match event and are then released.
            for (final DWFMatchEvent event : selectedEvents) {
                event.setMatchEvent(matchEvent);
                event.setChargeCode(chargeCode);
            }
            selectedEvents.clear();
        } else {
            // Switches to automatic building before the selection is examined.
            automaticSelection = true;
            if (selectedEvents.size() != 0) {

                // Only reuse the selected events if none of them has a match event yet
                boolean noMatchEventOnSelectedEvents = true;
                for (final DWFMatchEvent selectedEvent : selectedEvents) {
                    if (selectedEvent.getMatchEvent() != null) {
                        noMatchEventOnSelectedEvents = false;
                        break;
                    }
                }

                if (noMatchEventOnSelectedEvents) {
                    // The selection is released only when every reused event also has a team and a
                    // period.
                    boolean nothingLeft = true;
                    for (final DWFMatchEvent selected : selectedEvents) {
                        selected.setMatchEvent(matchEvent);
                        selected.setChargeCode(chargeCode);
                        // For example, with automatic timing an event that already had a team also
                        // got a period from applyClock when it was created, so adding the match
                        // event completes it.
                        nothingLeft = nothingLeft && selected.getTeam() != null && selected.getPeriod() != null;
                    }
                    if (nothingLeft) {
                        selectedEvents.clear();
                    }
                } else {
                    // Some selected event already had a match event, so this choice starts a
                    // separate new event.
                    selectedEvents.clear();

                    DWFMatchEvent event = new DWFMatchEvent(DWFManager.getMatch());
                    DWFManager.getMatchEvents(false).add(event);
                    selectedEvents.add(event);

                    event.setMatchEvent(matchEvent);
                    event.setChargeCode(chargeCode);
                    // The clock is applied after the event is added, so it still gets the
                    // scoreboard time before the redraw.
                    applyClock(event);
                    scrollConsoleToEnd();
                }
            } else {
                // With nothing selected, the event is fully prepared, including scoreboard time,
                // before it is added and selected.
                DWFMatchEvent event = new DWFMatchEvent(DWFManager.getMatch());
                event.setMatchEvent(matchEvent);
                event.setChargeCode(chargeCode);
                applyClock(event);

                DWFManager.getMatchEvents(false).add(event);
                selectedEvents.add(event);

                scrollConsoleToEnd();
            }
        }

        updateFragments();
    }

    /**
     * Applies a team and member, following the same selection rules as setMatchEvent. The member
     * may be null when only the team is chosen.
     */
    public void setTeamMember(final Team team, final TeamMember member) {
        // User selection
        if (!automaticSelection && selectedEvents.size() > 0) {
            // User-picked events all get this team and member and are then released.
            for (final DWFMatchEvent event : selectedEvents) {
                event.setTeam(team);
                event.setMember(member);
            }
            selectedEvents.clear();
        } else {
            automaticSelection = true;
            if (selectedEvents.size() != 0) {
                // Only reuse the selected events if none of them has a team yet
                boolean noTeamOnSelectedEvents = true;
                for (final DWFMatchEvent selectedEvent : selectedEvents) {
                    if (selectedEvent.getTeam() != null) {
                        noTeamOnSelectedEvents = false;
                        break;
                    }
                }

                if (noTeamOnSelectedEvents) {
                    // The selection is released only when every reused event also has a match
                    // event and a period.
                    boolean nothingLeft = true;
                    for (final DWFMatchEvent selected : selectedEvents) {
                        selected.setTeam(team);
                        selected.setMember(member);
                        // For example, a goal first creates event E with period and time from the
                        // scoreboard. Choosing the scorer then fills E's team, and E is complete
                        // and released.
                        nothingLeft = nothingLeft && selected.getMatchEvent() != null && selected.getPeriod() != null;
                    }

                    if (nothingLeft) {
                        selectedEvents.clear();
                    }
                } else {
                    // Some selected event already had a team, so this choice starts a separate new
                    // event.
                    selectedEvents.clear();

                    DWFMatchEvent event = new DWFMatchEvent(DWFManager.getMatch());
                    DWFManager.getMatchEvents(false).add(event);
                    selectedEvents.add(event);

                    event.setTeam(team);
                    event.setMember(member);
                    applyClock(event);
                    scrollConsoleToEnd();
                }
            } else {
                // With nothing selected, the new event starts from the team choice and waits for
                // its match event.
                DWFMatchEvent event = new DWFMatchEvent(DWFManager.getMatch());
                event.setTeam(team);
                event.setMember(member);
                applyClock(event);

                DWFManager.getMatchEvents(false).add(event);
                selectedEvents.add(event);

                scrollConsoleToEnd();
            }
        }

        updateFragments();
    }

    /**
     * Adds an event and releases any automatic selection first.
     */
    public void addEvent(final DWFMatchEvent event) {
        addEvent(event, true);
    }

    /**
     * Copies the scoreboard period and time onto an event, but only when the scoreboard is
     * connected, data has arrived and the console is in automatic mode. Otherwise the event is
     * left as it is.
     */
    private void applyClock(final DWFMatchEvent event) {
        // All three conditions must hold, so manual mode never overwrites a time typed by the
        // user.
        if (connected && scoreboardData != null && consoleFragment.isAutomatic()) {
            Period[] playPeriods = Period.getPlayPeriods(DWFManager.getMatch().getUnionId(), DWFManager.allowsPenalties(), DWFManager.hasExtraTime());
            // The scoreboard period is 1-based and clamped to the available periods. With four
            // play periods, period 1 gives index 0, period 6 clamps to index 3 and period 0 clamps
            // to index 0. A missing period reads as 1.
            final Period period = playPeriods[Math.max(0, Math.min(playPeriods.length - 1, scoreboardData.getInt("period", 1) - 1))];
            // The clock limit is set to the chosen period's playing time before the elapsed time,
            // so the offset is computed against that period's length.
            getClock().setMaxTime(period.getPlayingTime(DWFManager.getMatch().getUnionId()));

            event.setPeriod(period);

            // Only minutes and seconds feed the clock; clockHours is validated but not used here.
            getClock().setElapsedTime(
                    String.valueOf(scoreboardData.getInt("clockMinutes", 1)),
                    String.valueOf(scoreboardData.getInt("clockSeconds", 1)));

            // The clock converts the elapsed scoreboard time into the event's offset.
            event.setOffsetTime(getClock().getCurrentOffsetTime());
        }
    }

    /**
     * Adds an externally built event. Missing parts keep it in the selection, and automatic
     * building continues.
     */
    public void addEvent(final DWFMatchEvent event, final boolean clearSelection) {
        // Only an automatic selection is released; a user's own picks survive when clearSelection
        // is false.
        if (clearSelection && automaticSelection) {
            selectedEvents.clear();
        }

        DWFManager.getMatchEvents(false).add(event);

        // Scoreboard time is applied after the event is stored, so even pre-timed events take the
        // live clock when automatic timing is on.
        applyClock(event);
        // An event missing its match event, team or period stays selected so the next choices can
        // complete it.
        if (event.getMatchEvent() == null || event.getTeam() == null || event.getPeriod() == null) {
            selectedEvents.add(event);
        }

        // Later choices fill this event instead of being treated as a user pick.
        automaticSelection = true;
        updateFragments();
        // Scrolling happens after the redraw so the console already lists the event.
        consoleFragment.scrollTo(event);
    }

    /**
     * Lets the fragments switch between user picks and automatic building.
     */
    public void setAutomaticSelection(final boolean automaticSelection) {
        this.automaticSelection = automaticSelection;
    }

    public boolean isAutomaticSelection() {
        return automaticSelection;
    }

    /**
     * Removes every selected event from the match. For shirt-number changes, the member gets back
     * the number written before the arrow in the event description.
     */
    public void deleteUserSelectedEvents() {
        // Sorting first makes the reverse loop handle events from the last in sort order back to
        // the first.
        Collections.sort(selectedEvents);
        final int size = selectedEvents.size();
        // size is fixed before the loop, and the list is only read inside it.
        for (int index = 0; index < size; index++) {
            DWFMatchEvent removedEvent = selectedEvents.get(size - 1 - index);

            // Only shirt-number changes need undoing on the member before removal.
            if (removedEvent.getMatchEvent() == MatchEvent.CAP_NUMBER_CHANGE) {
                int newShirtNumber = -1;
                try {
                    String eventDescription = removedEvent.getEventDescription();
                    // The description is split on the right-arrow character, and the first part is
                    // read as a number. For example, "7→3" gives 7.
                    String[] split = eventDescription.split("\u2192");
                    // A description that fails to parse leaves the number at -1, and that value is
                    // still set below.
                    newShirtNumber = Integer.parseInt(split[0]);
                } catch (Exception e) {
                    if (Config.DTAP != Config.Dtap.PRODUCTION) {
                        e.printStackTrace();
                    }
                }
                // Events without a member only get removed; no member data is changed.
                if (removedEvent.getMember() != null) {
                    removedEvent.getMember().setShirtNumber(newShirtNumber);

                    if (Util.isKNZB(DWFManager.getMatch())) {
                        // Under this rule set, shirt 1 makes the member a keeper and any other
                        // number a player.
                        removedEvent.getMember().setFunction(newShirtNumber == 1 ? Function.KEEPER : Function.PLAYER);
                    }
                }
            }
        }

        // After a delete, the selection is empty and the next choice is treated as a user pick.
        automaticSelection = false;
        // Removal uses the list before clearing it; clearing first would remove nothing.
        DWFManager.getMatchEvents(false).removeAll(selectedEvents);
        selectedEvents.clear();

        updateFragments();
    }

    /**
     * Redraws all three fragments from DWFManager and the current selection. Each setter calls it
     * after changing state.
     */
    public void updateFragments() {
        consoleFragment.updateConsole();
        homeFragment.updateUI();
        awayFragment.updateUI();
    }

    /**
     * The current period comes from the console's own selection.
     */
    public Period getPeriod() {
        return consoleFragment.getPeriod();
    }

    /**
     * The clock view is looked up from the layout on each call.
     */
    private SLChronometer getClock() {
        return (SLChronometer) findViewById(R.id.clock);
    }

    /**
     * Events without a period show as an empty string; otherwise the clock formats the offset
     * against that period's playing time.
     */
    public String getFormattedTime(final DWFMatchEvent event) {
        return event.getPeriod() == null ? "" : getClock().getFormattedTime(event.getOffsetTime(), event.getPeriod().getPlayingTime(DWFManager.getMatch().getUnionId()));
    }

    /**
     * Always reports a countdown clock.
     */
    public boolean isCountDown() {
        return true;
    }

    /**
     * Serves the pages from the fragments list for the portrait pager. The fixed count of three
     * matches the three fragments added in onCreate.
     */
    class LivePagerAdapter extends FragmentPagerAdapter {

        public LivePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reports a fragment's current index by identity; a fragment no longer in the list returns
         * POSITION_NONE, so the pager removes its page.
         */
        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i) == object) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Fixed at three pages: home, console and away.
         */
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Back first closes the custom keyboard. Demo and spectator sessions then just leave; a
     * scoring session must pass the console's event check and upload before it returns to
     * navigation.
     */
    @Override
    public void onBackPressed() {
        if (consoleFragment.getKeyboard().isCustomKeyboardVisible()) {
            consoleFragment.getKeyboard().hideCustomKeyboard();
        } else if (demo || spectator) {
            // Nothing is uploaded in these modes.
            super.onBackPressed();
        } else {
            // When the console reports incorrect events, back does nothing more.
            if (!consoleFragment.incorrectEvents(R.string.cannot_go_back)) {
                // The non-cancelable dialog blocks further input until the upload ends either way.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.saving));
                progressDialog.show();

                DWFAsync.updateMatchEventsAndTeams(this, new Async.WebserviceListener() {
                    @Override
                    public void onError(final int error, final Style style) {
                        progressDialog.dismiss();
                        Util.showText(DWFLiveActivity.this, error, style);
                    }

                    @Override
                    public void onConditionErrors(final Message errors) {
                        progressDialog.dismiss();
                        Report.conditionErrors(DWFLiveActivity.this, errors);
                    }

                    @Override
                    public void onResult(final Navajo navajo) {
                        // A failed local update goes through onError, which dismisses the dialog
                        // and shows the unknown-issue message; the screen stays open.
                        if(!DWFManager.update(DWFLiveActivity.this, navajo)) {
                            onError(R.string.unknown_dwf_issue, Style.ALERT);
                        } else {
                            progressDialog.dismiss();

                            // Only a successful save returns to the existing navigation screen and
                            // closes this one.
                            Intent intent = new Intent(DWFLiveActivity.this, NavigationActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides the system keyboard for the given view's window; a null view does nothing.
     */
    public void hideKeyboard(final View v) {
        if (v != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Used after new events or a live reload, so the latest entry is visible.
     */
    private void scrollConsoleToEnd() {
        consoleFragment.scrollToEnd();
    }

    /**
     * Latest extras from the scoreboard broadcast; null until the first one arrives, which keeps
     * applyClock from using scoreboard time.
     */
    private Bundle scoreboardData = null;

    /**
     * Lets the fragments tell demo sessions apart.
     */
    public boolean isDemo() {
        return demo;
    }

    /**
     * Lets the fragments tell spectator sessions apart from scoring sessions.
     */
    public boolean isSpectator() {
        return spectator;
    }

}
