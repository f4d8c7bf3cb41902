/*
 * Shows the detail screen for one match: score and status header, team logos, match events,
 * officials, both team selections and, in one app variant, a media strip, an embedded video page
 * and man-of-the-match cards. The match arrives through setArguments. refreshImpl starts an
 * asynchronous load of the match details and, for that variant, of the media list. Each callback
 * clears its loading flag, calls doneRefreshing and posts its view update to the UI thread. Four
 * RecyclerView adapters read straight from the shared matchDetails and media fields, so an update
 * only has to assign those fields and call notifyDataSetChanged. Picking a photo opens a preview
 * screen and registers a local broadcast receiver, which forces a refresh that bypasses the cache
 * once an upload is reported.
 */
package com.priverix.sportlinked.results;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.media.MediaPreviewFragment;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.HomeContent;
import com.priverix.sportlinked.model.ManOfTheMatchBaseNotification;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.MatchDetails;
import com.priverix.sportlinked.model.Media;
import com.priverix.sportlinked.model.MediaItem;
import com.priverix.sportlinked.model.Notification;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.team.TeamFragment;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.ImagePicker;
import com.priverix.sportlinked.util.Shareable;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.AdViewHolder;
import com.priverix.sportlinked.viewholder.ManOfTheMatchNotificationViewHolder;
import com.priverix.sportlinked.viewholder.MatchEventViewHolder;
import com.priverix.sportlinked.viewholder.MediaViewHolder;
import com.priverix.sportlinked.viewholder.OfficialViewHolder;
import com.priverix.sportlinked.viewholder.TeamMemberPWFViewHolder;
import com.priverix.sportlinked.viewholder.TeamMemberViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;

/**
 * refreshImpl starts the loads, doneRefreshing ends the refresh indicator and initUIAfterRefresh
 * wires up the views. getUnionId delegates to the match, and getShareView supplies the share
 * button.
 */
public class ResultDetailsFragment extends RefreshFragment implements UnionAware, Shareable, DetailFragment {
    /**
     * Built from the arguments bundle in setArguments. It is the key for every request made here:
     * details, media, complaint, PWF download and the video page.
     */
    private Match match;
    /**
     * Null until the first successful details load. Every adapter and update method reads it, and
     * each adapter count returns 0 while it is null. It is only assigned inside a UI-thread
     * runnable.
     */
    private MatchDetails matchDetails;
    /**
     * True from the start of refreshImpl until the details callback finishes, whether it succeeds
     * or fails.
     */
    private boolean detailsLoading;
    /**
     * True only while a media load is in flight; it stays false in variants that never load media.
     */
    private boolean mediaLoading;
    /**
     * Media list for this match. It is null until loaded and keeps its previous value when a load
     * fails.
     */
    private Media media;
    /**
     * While false, the events list is capped at two rows. The show-more button sets it to true,
     * and nothing in this class sets it back.
     */
    private boolean showAllEvents = false;
    /**
     * Read from the arguments in setArguments and passed to Util.highlight when the away team name
     * is drawn.
     */
    private boolean highlightAway;
    private boolean highlightHome;

    @Override
    public int getTitle() {
        return R.string.results_title;
    }

    public String getUnionId() {
        return match.getUnionId();
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);

        // Bundle.getBoolean returns false for a missing key, so neither team is highlighted unless
        // the caller sets these flags.
        match = Match.fromBundle(arguments);
        highlightHome = arguments.getBoolean("highlightHome");
        highlightAway = arguments.getBoolean("highlightAway");
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_result_details;
    }

    public ResultDetailsFragment() {
        // Without this call the framework would never invoke onCreateOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first because it is rebuilt after every details load. Without the
        // clear, the match menu items would be inflated again on top of the old ones.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        // The menu appears only when one of Util's variant or union checks passes and the loaded
        // details report isAuthorized. The menu is empty while matchDetails is still null;
        // onDetailsLoaded invalidates it once details arrive.
        if ((Util.isWedstrijdzakenApp() || Util.isKNBSB(match) || Util.isNHV(match) || Util.isNBB(match)) && matchDetails != null && matchDetails.isAuthorized()) {
            inflater.inflate(R.menu.match_details_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Held in a final local so the dialog and web-service callbacks below can use it after
        // this method has returned.
        final Activity activity = getActivity();
        switch (item.getItemId()) {
            case R.id.complaint:
                // The confirmation dialog's title is formatted with the union id. Only the OK
                // button opens the complaint editor; cancel just dismisses the dialog.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.complaints_title_formatted, match.getUnionId())).setMessage(R.string.complaints_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = new ComplaintEditFragment();
                        Bundle bundle = new Bundle();
                        // The complaint editor gets a fresh bundle holding only the match fields,
                        // not this fragment's other arguments.
                        bundle.putAll(match.asBundle());
                        fragment.setArguments(bundle);
                        openFragment(fragment);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
                dialog.show();
                break;
            case R.id.download_pwf:
                // The dialog is shown before the request starts. Each of the three listener
                // callbacks dismisses it, so any new callback path must do the same or the dialog
                // stays on screen.
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.loading));
                progressDialog.show();
                ResultsAsync.downloadPWF(activity, match, new Async.WebserviceListener() {
                    @Override
                    public void onResult(Navajo result) {
                        try {
                            // Util.readAndShowPdf turns the response into a PDF and displays it.
                            // An IOException becomes an alert message to the user.
                            Util.readAndShowPdf(result, activity, match);
                        } catch (IOException e) {
                            // The stack trace is printed only outside production builds.
                            if (Config.DTAP != Config.Dtap.PRODUCTION) {
                                e.printStackTrace();
                            }
                            Util.showText(activity, R.string.unknown_dwf_issue, Style.ALERT);
                        }
                        // The dismissal is posted through runOnUiThread so the callback may arrive
                        // on any thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorId, Style style) {
                        Util.showText(activity, errorId, style);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onConditionErrors(Message matchDetails) {
                        // This parameter is the condition-error Message and shadows the
                        // matchDetails field inside this method.
                        Report.conditionErrors(activity, matchDetails);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                });
                break;
        }

        // Both handled cases fall through to here, so the superclass's return value decides
        // whether the selection counts as consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void doneRefreshing() {
        // The refresh only ends when both loads have finished. For example, if details finish
        // while media is still loading, this first call does nothing, and the media callback's
        // call ends the refresh.
        if (!detailsLoading && !mediaLoading) {
            super.doneRefreshing();
        }
    }

    @Override
    public void refreshImpl(boolean invalidateCache, final Activity activity) {
        // Both flags are set before either load starts, so a callback that arrives early cannot
        // end the refresh while the other load is still pending.
        detailsLoading = true;
        // Media is loaded only in one app variant. Elsewhere this flag is false, and the end of
        // the refresh depends on the details load alone.
        mediaLoading = Util.isVoetbalnlApp();

        // invalidateCache is passed straight through; the upload receiver at the end of this class
        // passes true.
        match.getOrLoadMatchDetails(activity, invalidateCache, new Async.BaseCacheListener() {
            @Override
            public void done(Object matchDetails) {
                onDetailsLoaded((MatchDetails) matchDetails);
            }

            @Override
            public void error() {
                // On error the matchDetails field is left as it was, so a failed refresh keeps
                // showing the last loaded details.
                detailsLoading = false;
                doneRefreshing();
            }

            public void onDetailsLoaded(final MatchDetails details) {
                detailsLoading = false;
                doneRefreshing();
                // A null result only ends the refresh; the views and the menu keep their previous
                // state.
                if (details != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The field is set on the UI thread, where adapters read it during
                            // layout. The menu is invalidated after this assignment, so
                            // onCreateOptionsMenu sees the new authorization.
                            matchDetails = details;
                            ((AppCompatActivity)activity).supportInvalidateOptionsMenu();
                            updateMatchDetails();
                        }
                    });
                }
            }
        });

        if (mediaLoading) {
            Cache.getOrLoad(Cache.CacheType.Media, activity, invalidateCache, false, new Async.CacheListener() {
                @Override
                public void done(Object media) {
                    onMediaLoaded((Media) media);
                }

                public void onMediaLoaded(final Media loaded) {
                    mediaLoading = false;
                    doneRefreshing();
                    // media is set on the callback's thread before the two UI runnables are
                    // posted. Both runnables read it, and they run in the order they were posted:
                    // the list is updated first, then the video.
                    media = loaded;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateMedia();
                        }
                    });
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupVideoView();
                        }
                    });
                }

                @Override
                public void error() {
                    // A failed media load still calls updateMedia, which hides the spinner and
                    // shows the no-results label if no earlier media exists.
                    mediaLoading = false;
                    doneRefreshing();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateMedia();
                        }
                    });
                }

            }, match);
        }
    }

    /**
     * True only when media has loaded and its isAllowedToUpload flag is set. This decides both
     * whether the add button is shown and whether the video is set up.
     */
    private boolean canUploadMedia() {
        return media != null && media.isAllowedToUpload;
    }

    @SuppressWarnings("deprecation")
    private void setupVideoView() {
        // INVISIBLE keeps the view's layout space while hiding it. The view becomes visible only
        // after the first page finishes loading, and never if the condition below fails.
        findViewById(R.id.video).setVisibility(View.INVISIBLE);
        if (Util.isVoetbalnlApp() && canUploadMedia()) {
            WebView videoView = (WebView) findViewById(R.id.video);
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true for move events consumes them so the page cannot scroll or be
                    // dragged. Other touch events such as taps still reach the WebView.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
            videoView.setWebViewClient(new WebViewClient() {
                private boolean loaded = false;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation from the page is sent to an external app through
                    // ACTION_VIEW. Returning true keeps the WebView on the original page. If no
                    // app can handle the URL, the exception is only printed.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (android.content.ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The loaded flag makes this block run only on the first finished page load;
                    // later loads skip the style changes.
                    if (!loaded) {
                        findViewById(R.id.video).setVisibility(View.VISIBLE);
                        // These calls set the body's margins and padding to zero so the content
                        // spans the full width. The trailing void 0 makes each javascript: URL
                        // evaluate to undefined, so the WebView keeps the current page instead of
                        // replacing it with the result.
                        view.loadUrl("javascript:document.body.style.marginLeft=\"0%\"; void 0");
                        view.loadUrl("javascript:document.body.style.marginRight=\"0%\"; void 0");
                        view.loadUrl("javascript:document.body.style.paddingLeft=\"0%\"; void 0");
                        view.loadUrl("javascript:document.body.style.paddingRight=\"0%\"; void 0");
                        view.requestLayout();
                        loaded = true;
                    }
                }
            });

            // setLayerType only exists from Honeycomb onwards, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                videoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            videoView.setScrollContainer(false);

            // The page address is a fixed base with the match id appended as a query parameter.
            videoView.loadUrl("http://video.example/video.php?matchid=" + match.getMatchId());
        }
    }

    @Override
    public void initUIAfterRefresh() {
        getActivity();

        // The media card and both man-of-the-match containers are shown only for the same variant
        // that loads media.
        findViewById(R.id.media_card).setVisibility(Util.isVoetbalnlApp() ? View.VISIBLE : View.GONE);
        findViewById(R.id.motm_home).setVisibility(Util.isVoetbalnlApp() ? View.VISIBLE : View.GONE);
        findViewById(R.id.motm_away).setVisibility(Util.isVoetbalnlApp() ? View.VISIBLE : View.GONE);
        // Tapping show-more sets the flag and rebuilds the screen. After that, the events
        // adapter's count returns the full list size.
        findViewById(R.id.show_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllEvents = true;
                updateMatchDetails();
            }
        });


        // A visible ad holder means the ad was already added. In that case the method returns
        // here, which also skips all the setup below: the logo listeners, and the adapters and
        // decorations.
        if (Util.isAdsEnabled()) {
            ViewGroup adHolder = (ViewGroup) findViewById(R.id.ad);
            if (adHolder.getVisibility() == View.VISIBLE) {
                return;
            }
            adHolder.setVisibility(View.VISIBLE);
            adHolder.removeAllViews();

            AdViewHolder viewHolder = new AdViewHolder(adHolder);
            // The Ad is created with a fixed placement key for this screen.
            viewHolder.fillWith(this, new Ad("wedstrijddetails"), false);
            adHolder.addView(viewHolder.itemView);
        }

        // Team logos open the team screen in every variant except one. Taps are ignored until
        // details have loaded.
        if (!Util.isWedstrijdzakenApp()) {
            findViewById(R.id.home_logo_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (matchDetails == null) {
                        return;
                    }
                    // The new bundle starts as a copy of this fragment's arguments, and the home
                    // team's fields are added on top. putAll overwrites shared keys, so team
                    // values win.
                    Bundle bundle = new Bundle(getArguments());
                    bundle.putAll(matchDetails.getBaseMatch().getHomeTeam().asBundle());
                    Fragment fragment = new TeamFragment();
                    fragment.setArguments(bundle);
                    openFragment(fragment);
                }
            });
            findViewById(R.id.away_logo_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (matchDetails == null) {
                        return;
                    }
                    Bundle bundle = new Bundle(getArguments());
                    bundle.putAll(matchDetails.getBaseMatch().getAwayTeam().asBundle());
                    Fragment fragment = new TeamFragment();
                    fragment.setArguments(bundle);
                    openFragment(fragment);
                }
            });
        }

        ((RecyclerView) findViewById(R.id.media)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.media)).setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        ((RecyclerView) findViewById(R.id.media)).setAdapter(new MediaAdapter());
        // The media list is a single horizontal row (one span), with a drawable divider between
        // items.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(((RecyclerView) findViewById(R.id.media)).getContext(), DividerItemDecoration.HORIZONTAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.horizontal_divider));
        ((RecyclerView) findViewById(R.id.media)).addItemDecoration(itemDecoration);

        ((RecyclerView) findViewById(R.id.officials)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.officials)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.officials)).setAdapter(new OfficialAdapter());
        ((RecyclerView) findViewById(R.id.officials)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        ((RecyclerView) findViewById(R.id.match_events)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.match_events)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.match_events)).setAdapter(new MatchEventAdapter());
        ((RecyclerView) findViewById(R.id.match_events)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        ((RecyclerView) findViewById(R.id.players_home)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.players_home)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.players_home)).setAdapter(new TeamMemberAdapter(true));
        ((RecyclerView) findViewById(R.id.players_home)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        ((RecyclerView) findViewById(R.id.players_away)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.players_away)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.players_away)).setAdapter(new TeamMemberAdapter(false));
        ((RecyclerView) findViewById(R.id.players_away)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    /**
     * This method needs matchDetails to be non-null; it is only called from inside
     * updateMatchDetails' null check. It counts the same nonEmpty() list as OfficialAdapter, so
     * no_results shows exactly when the adapter has zero rows.
     */
    private void updateOfficials() {
        findViewById(R.id.officials_container).findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.officials_container).findViewById(R.id.no_results).setVisibility(matchDetails.getOfficials().nonEmpty().size() > 0 ? View.GONE : View.VISIBLE);
        ((RecyclerView) findViewById(R.id.officials)).getAdapter().notifyDataSetChanged();
    }

    /**
     * A true side means the home team. The method shows the first notification that is a
     * man-of-the-match notification and matches this match id, union id and that side's team. If
     * none matches, the container is hidden.
     */
    private void updateMotm(boolean side) {
        ViewGroup container = (ViewGroup) findViewById(side ? R.id.motm_home : R.id.motm_away);

        for (Notification notification : HomeContent.getInstance(getActivity()).getNotifications()) {
            if (notification instanceof ManOfTheMatchBaseNotification && ((ManOfTheMatchBaseNotification) notification).getMatchId() == matchDetails.getBaseMatch().getMatchId() && notification.getUnionId().equals(matchDetails.getBaseMatch().getUnionId()) && ((ManOfTheMatchBaseNotification) notification).getTeam().equals(side ? matchDetails.getBaseMatch().getHomeTeam() : matchDetails.getBaseMatch().getAwayTeam())) {
                // Old views are removed first so repeated refreshes replace the card instead of
                // stacking copies.
                container.removeAllViews();
                container.setVisibility(View.VISIBLE);
                ManOfTheMatchNotificationViewHolder viewHolder = new ManOfTheMatchNotificationViewHolder(container);
                container.addView(viewHolder.itemView);
                viewHolder.fillWith(this, notification, false);
                // The card's title row is hidden when the card is shown on this screen.
                viewHolder.itemView.findViewById(R.id.title_container).setVisibility(View.GONE);
                return;
            }
        }

        container.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the header and every card from matchDetails, and does nothing while that field is
     * null. It is called after each details load and again when show-more is tapped.
     */
    private void updateMatchDetails() {
        if (matchDetails != null) {
            // The three penalty views are shown or hidden together. Their score texts are set
            // below even when the views are hidden.
            findViewById(R.id.home_score_penalties).setVisibility(matchDetails.getBaseMatch().shouldShowPenalties() ? View.VISIBLE : View.GONE);
            findViewById(R.id.away_score_penalties).setVisibility(matchDetails.getBaseMatch().shouldShowPenalties() ? View.VISIBLE : View.GONE);
            findViewById(R.id.vs_penalties).setVisibility(matchDetails.getBaseMatch().shouldShowPenalties() ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.home_score_penalties)).setText(String.valueOf(matchDetails.getBaseMatch().getHomeTeamScorePenalties()));
            ((TextView) findViewById(R.id.away_score_penalties)).setText(String.valueOf(matchDetails.getBaseMatch().getAwayTeamScorePenalties()));

            ((TextView) findViewById(R.id.home)).setText(matchDetails.getBaseMatch().getHomeTeam().getTeamName());
            Util.highlight(highlightHome, ((TextView) findViewById(R.id.home)), getResources());
            ((TextView) findViewById(R.id.home_score)).setText(matchDetails.getBaseMatch().getHomeTeamScoreString());
            matchDetails.getBaseMatch().getHomeTeam().fillImageView(getActivity(), ((ImageView) findViewById(R.id.home_logo)), false);

            ((TextView) findViewById(R.id.away)).setText(matchDetails.getBaseMatch().getAwayTeam().getTeamName());
            Util.highlight(highlightAway, ((TextView) findViewById(R.id.away)), getResources());
            ((TextView) findViewById(R.id.away_score)).setText(matchDetails.getBaseMatch().getAwayTeamScoreString());
            matchDetails.getBaseMatch().getAwayTeam().fillImageView(getActivity(), ((ImageView) findViewById(R.id.away_logo)), false);

            // For a cancelled or suspended match, the vs label is replaced by the matching status
            // label.
            findViewById(R.id.vs).setVisibility(matchDetails.getBaseMatch().isCancelled() || matchDetails.getBaseMatch().isSuspended() ? View.GONE : View.VISIBLE);
            findViewById(R.id.cancelled).setVisibility(matchDetails.getBaseMatch().isCancelled() ? View.VISIBLE : View.GONE);
            findViewById(R.id.suspended).setVisibility(matchDetails.getBaseMatch().isSuspended() ? View.VISIBLE : View.GONE);

            findViewById(R.id.extension).setVisibility(matchDetails.getBaseMatch().shouldShowExtension() ? View.VISIBLE : View.GONE);
            // While the extension label is shown, the dummy view takes up space but draws nothing.
            // Otherwise it is removed from the layout.
            findViewById(R.id.extension_dummy).setVisibility(matchDetails.getBaseMatch().shouldShowExtension() ? View.INVISIBLE : View.GONE);

            // The events card is only ever made visible here; it stays hidden when there are no
            // events and is never hidden again.
            if (matchDetails.getMatchEvents().size() != 0) {
                findViewById(R.id.match_events_card).setVisibility(View.VISIBLE);
            }

            // extraEvents counts the events beyond the two shown by default. For example, 5 events
            // give a "show more" label with 3. With 2 or fewer events the count is ≤ 0 and the
            // button is hidden, as it also is once the list is expanded.
            int extraEvents = matchDetails.getMatchEvents().size() - 2;
            ((TextView) findViewById(R.id.show_more).findViewById(R.id.show_more)).setText(getString(R.string.show_more, String.valueOf(extraEvents)));
            findViewById(R.id.show_more).setVisibility(showAllEvents || extraEvents <= 0 ? View.GONE : View.VISIBLE);

            if (Util.isVoetbalnlApp()) {
                updateMotm(true);
                updateMotm(false);
            }

            ((RecyclerView) findViewById(R.id.players_home)).getAdapter().notifyDataSetChanged();
            ((RecyclerView) findViewById(R.id.players_away)).getAdapter().notifyDataSetChanged();

            // The subtitle is replaced only when an external match id exists; otherwise it keeps
            // its layout text.
            if (!Util.isEmpty(matchDetails.getExternalMatchId())) {
                ((TextView) findViewById(R.id.match_title)).setText(getString(R.string.match_details_subtitle, String.valueOf(matchDetails.getExternalMatchId())));
            }

            updateDisciplineStatus();

            // The loading spinners are always hidden here. The no_results labels below are only
            // ever turned on, never off.
            findViewById(R.id.selections_card_home).findViewById(R.id.loading).setVisibility(View.GONE);
            findViewById(R.id.selections_card_away).findViewById(R.id.loading).setVisibility(View.GONE);
            if (matchDetails.getHomeTeam().size() == 0) {
                findViewById(R.id.selections_card_home).findViewById(R.id.no_results).setVisibility(View.VISIBLE);
            }
            if (matchDetails.getAwayTeam().size() == 0) {
                findViewById(R.id.selections_card_away).findViewById(R.id.no_results).setVisibility(View.VISIBLE);
            }
            // The selections section appears as soon as either side has at least one player.
            if (matchDetails.getHomeTeam().size() + matchDetails.getAwayTeam().size() > 0) {
                findViewById(R.id.selections).setVisibility(View.VISIBLE);
            }

            ((TextView) findViewById(R.id.match_day)).setText(Util.firstCharAsCap(DateUtil.getFormattedDayNameWithNumberAndMonthAndTime(matchDetails.getTimestamp()) + " " + getString(R.string.hour)));
            updateMatchEvents();
            updateOfficials();
        }
    }

    /**
     * The status line is skipped only for a final match with an empty penalty string and no
     * extension. In every other case the container is shown with the status, extension, penalty
     * and suspended strings joined together. For example, a final match decided on penalties still
     * shows the line.
     */
    private void updateDisciplineStatus() {
        FragmentActivity activity = getActivity();
        if (matchDetails.getBaseMatch().isFinal() && Util.isEmpty(matchDetails.getBaseMatch().getPenaltyString(activity)) && !matchDetails.getBaseMatch().hasExtension()) {
            return;
        }
        findViewById(R.id.discipline_status_container).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.discipline_status)).setText(matchDetails.getBaseMatch().getStatusString() + matchDetails.getBaseMatch().getExtensionString(activity) + matchDetails.getBaseMatch().getPenaltyString(activity) + matchDetails.getBaseMatch().getSuspendedString(activity));
    }

    /**
     * no_results shows when media is null, which happens before the first load and after failed
     * loads.
     */
    private void updateMedia() {
        findViewById(R.id.media_card).findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.media_card).findViewById(R.id.no_results).setVisibility(media == null ? View.VISIBLE : View.GONE);
        ((RecyclerView) findViewById(R.id.media)).getAdapter().notifyDataSetChanged();
    }

    private void updateMatchEvents() {
        ((RecyclerView) findViewById(R.id.match_events)).getAdapter().notifyDataSetChanged();
    }

    @Override
    public View getShareView() {
        return findViewById(R.id.share);
    }

    /**
     * Binds the officials from matchDetails.getOfficials().nonEmpty(), and opens a person screen
     * when one is tapped.
     */
    class OfficialAdapter extends RecyclerView.Adapter<OfficialViewHolder> {

        @Override
        public OfficialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OfficialViewHolder(parent, false);
        }

        @Override
        public void onBindViewHolder(final OfficialViewHolder holder, final int position) {
            holder.fillWith(ResultDetailsFragment.this, matchDetails.getOfficials().nonEmpty().get(position), false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read again at click time because the bound position can be
                    // stale after notifyDataSetChanged. It is NO_POSITION while the holder is
                    // being removed.
                    if (!Util.isWedstrijdzakenApp() && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        Fragment fragment = new PersonFragment();
                        Bundle bundle = new Bundle();
                        bundle.putAll(matchDetails.getOfficials().nonEmpty().get(holder.getAdapterPosition()).asBundle());
                        fragment.setArguments(bundle);
                        openFragment(fragment);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return matchDetails == null ? 0 : matchDetails.getOfficials().nonEmpty().size();
        }
    }

    /**
     * When upload is allowed, position 0 is the add button and the media items shift by one. For
     * example, 3 items with upload allowed give a count of 4, and position 2 binds media.get(1).
     */
    class MediaAdapter extends RecyclerView.Adapter<MediaViewHolder> {

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            if (canUploadMedia() && (media == null || position == 0)) {
                holder.fillWithAddButton(ResultDetailsFragment.this, match);
            } else {
                position -= canUploadMedia() ? 1 : 0;
                holder.fillWith(ResultDetailsFragment.this, match, media, (MediaItem) media.get(position), canUploadMedia(), false);
            }
        }

        @Override
        public int getItemCount() {
            // The count is 0 while media is null, and the add button is not shown then, because
            // canUploadMedia is false without media.
            int result = 0;
            if (media != null) {
                result = (canUploadMedia() ? 1 : 0) + media.size();
            }

            return result;
        }
    }

    /**
     * Shows one side's selection: homeSide picks matchDetails.getHomeTeam() or getAwayTeam() for
     * both the count and binding.
     */
    class TeamMemberAdapter extends RecyclerView.Adapter<TeamMemberViewHolder> {
        private boolean homeSide;

        public TeamMemberAdapter(boolean homeSide) {
            this.homeSide = homeSide;
        }

        @Override
        public TeamMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // There is a single view type: every row uses the PWF holder with the small detail
            // layout.
            return new TeamMemberPWFViewHolder(R.layout.list_item_detail_small, parent, false);
        }

        @Override
        public void onBindViewHolder(final TeamMemberViewHolder holder, int position) {
            holder.fillWith(ResultDetailsFragment.this, homeSide ? matchDetails.getHomeTeam().get(position) : matchDetails.getAwayTeam().get(position), false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!Util.isWedstrijdzakenApp() && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The bundle stacks the fragment's arguments, then the team's fields, then
                        // the player's fields. Later putAll calls overwrite shared keys, so player
                        // values win over team values.
                        Bundle bundle = new Bundle(getArguments());
                        bundle.putAll((homeSide ? matchDetails.getHomeTeam() : matchDetails.getAwayTeam()).asBundle());
                        bundle.putAll((homeSide ? matchDetails.getHomeTeam() : matchDetails.getAwayTeam()).get(holder.getAdapterPosition()).asBundle());
                        Fragment fragment = new PersonFragment();
                        fragment.setArguments(bundle);
                        openFragment(fragment);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return matchDetails == null ? 0 : (homeSide ? matchDetails.getHomeTeam() : matchDetails.getAwayTeam()).size();
        }
    }

    /**
     * Uses two view types: 0 for events whose team equals matchDetails.getHomeTeam(), and 1 for
     * every other event. Each type inflates its own left or right layout.
     */
    class MatchEventAdapter extends RecyclerView.Adapter<MatchEventViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return matchDetails.getMatchEvents().get(position).getTeam().equals(matchDetails.getHomeTeam()) ? 0 : 1;
        }

        @Override
        public MatchEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MatchEventViewHolder(parent, viewType == 0 ? R.layout.list_item_match_event_home : R.layout.list_item_match_event_away);
        }

        @Override
        public void onBindViewHolder(MatchEventViewHolder holder, final int position) {
            holder.fillWith(ResultDetailsFragment.this, matchDetails.getMatchEvents().get(position), matchDetails.getMatchEvents(), matchDetails.getHomeTeam(), matchDetails.getAwayTeam(), null, false);
            // The background colour is set on every bind because holders are recycled: even
            // positions are white, odd positions light grey.
            holder.itemView.setBackgroundColor(getResources().getColor(position % 2 == 0 ? R.color.white : R.color.grey_lightest));
        }

        @Override
        public int getItemCount() {
            // The collapsed count is min(size, 2). For example, 1 event gives 1 row and 5 events
            // give 2 rows; once expanded, the full size is used.
            return matchDetails == null ? 0 : Math.min(matchDetails.getMatchEvents().size(), showAllEvents ? matchDetails.getMatchEvents().size() : 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;

        switch (requestCode) {
            // image picked for upload
            case ImagePicker.REQUEST_PICK_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // The receiver is unregistered before being registered so repeated photo picks
                    // never register it twice. LocalBroadcastManager ignores an unregister for a
                    // receiver it does not hold.
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver, new IntentFilter("com.priverix.uploadedMedia"));
                    // The picked image is decoded and handed to the preview screen as a
                    // Parcelable, together with the match fields.
                    bitmap = ImagePicker.getImageFromResult(getContext(), resultCode, data);

                    Fragment fragment = new MediaPreviewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bitmap", bitmap);
                    bundle.putAll(match.asBundle());
                    fragment.setArguments(bundle);
                    openFragment(fragment);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The receiver stays registered across view re-creation and is only removed here, when the
        // fragment itself is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    /**
     * Each upload broadcast triggers a full refresh that bypasses the cache, so the new media item
     * appears; refreshImpl resets both loading flags first.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshImpl(true, getActivity());
        }
    };
}
