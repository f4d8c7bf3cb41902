/*
 * Runs the live match console: a score header, a period spinner with a manual or automatically fed
 * clock, per-team timeout clocks, union-specific action buttons and a list of recorded match
 * events that can be selected, synced, annotated or deleted. Match data lives in DWFManager and
 * the selection in the host DWFLiveActivity; button handlers create or change events through the
 * activity, then call updateEvents, updateScore, updateTimeouts or updateTeamCards to save and
 * redraw. periodIndex is shared by the spinner, the clock and the penalty arithmetic, which turns
 * an event's offset into an absolute match time by summing the playable periods before it.
 * Spectators get a read-only view with a banner and a flippable tweet panel fed by setNewTweet.
 * initUI must run before any update method, because those look up the views and adapters it wires.
 */
package com.priverix.sportlinked.dwf.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.constants.Period;
import com.priverix.sportlinked.constants.Role;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.dwf.DWFAsync;
import com.priverix.sportlinked.dwf.DWFChargeCode;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.DWFMatchEvent;
import com.priverix.sportlinked.dwf.DWFMatchEvents;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.NavajoBitmap;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TweetContainer;
import com.priverix.sportlinked.model.Union;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.FlipAnimation;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.MatchEventViewHolder;
import com.priverix.sportlinked.viewholder.TweetViewHolder;
import com.twitter.sdk.android.core.models.Tweet;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Views come from getRootLayout and are wired once in initUI; every other method assumes that has
 * happened and that the host is a DWFLiveActivity.
 */
public class DWFLiveConsoleFragment extends AnalyticsFragment {
	/**
	 * Custom keyboard for the two clock fields; its done key approves the clock like
	 * approve_clock, which hides it again.
	 */
	private DWFLiveKeyboardView keyboard;

	/**
	 * Main match clock; its maximum is reset to the chosen period's playing time whenever the
	 * period changes, and its offset becomes the offset of approved events.
	 */
	private SLChronometer clock;
	/**
	 * Last bundle passed to updateAutomaticTime, null until then. editClock copies its
	 * clockMinutes, clockSeconds and period into the manual editor, and updateScore compares its
	 * homeScore and awayScore with the recorded goals.
	 */
	private Bundle automaticBundle;
	private TweetAdapter tweetAdapter;
	/**
	 * Sets the event list order: when true, getEventAt maps positions straight onto the event list
	 * and scrolling targets the end; when false the list is reversed and scrolling targets
	 * position 0.
	 */
	private boolean scrollToLatest = true;

	/**
	 * Chooses how bindEventHolder draws a penalty: true shows the time left from the current
	 * clock, false shows the period and clock time where it ends.
	 */
	private boolean penaltyCountdown = false;
	/**
	 * Index into periodAdapter of the period being played or edited. It can briefly hold the
	 * trailing match-status index while the spinner handles that entry, and getPeriod returns null
	 * then.
	 */
	private int periodIndex = 1;
	/**
	 * Maps an adapter position to whether that row shows its flipped, selected face;
	 * bindEventHolder compares it with the activity's selection and animates any row that is out
	 * of date.
	 */
	private SparseBooleanArray selectedRows = new SparseBooleanArray();
	/**
	 * Last value passed to setConnected; editClock shows back_to_automatic only while it is true.
	 */
	private boolean connected = false;
	/**
	 * True while the header shows the automatic time from updateAutomaticTime rather than the
	 * manual editor; setConnected picks the visible controls from it.
	 */
	private boolean automatic = false;

	/**
	 * Tweets shown to spectators, newest first after each setNewTweet, with no two sharing an id.
	 */
	private List<Tweet> tweets = new ArrayList<Tweet>();

	/**
	 * Backs the period spinner with every period from Period.getAllPeriods plus one trailing entry
	 * that is not a period: getItem returns null for it, and choosing it starts the move to the
	 * match status screen.
	 */
	private BaseAdapter periodAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// If DWFManager throws, the count falls back to the period list without penalties or
			// extra time; getItem and getView call the same methods unguarded.
			boolean allowPenalties = false;
			boolean hasExtraTime = false;

			try {
				allowPenalties = DWFManager.allowsPenalties();
				hasExtraTime = DWFManager.hasExtraTime();
			} catch (Exception e) {

			}
			// the extra last entry leads to the match status
			return Period.getAllPeriods(getUnionId(), allowPenalties,
					hasExtraTime).length + 1;
		}

		@Override
		public Object getItem(int position) {
			// The trailing entry has no Period, so callers must check the position before casting
			// the result or calling methods on it.
			if (position == getCount() - 1) {
				return null;
			} else {
				return Period
						.getAllPeriods(
								getUnionId(),
								DWFManager.allowsPenalties(),
								DWFManager.hasExtraTime()
										)[position];
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(
						R.layout.simple_spinner_item_period, parent, false);
			}
			// The collapsed view of the trailing entry keeps whatever text the recycled or freshly
			// inflated view already has.
			if (position != getCount() - 1) {
				Period p = Period.getAllPeriods(getUnionId(),
						DWFManager.allowsPenalties(), DWFManager.hasExtraTime())[position];
				// When Util.isNBB holds, each team's count of the six listed foul types in this
				// period is shown beside its name; updateTeamCards refreshes it by notifying this
				// adapter.
				if (Util.isNBB(DWFManager.getMatch())) {
					int homeFaults = 0;
					int awayFaults = 0;

					// Only events with both a match event and a team count, and any team other
					// than the home team counts as away. Example: two PERSONAL_FOUL events for
					// home and one FIGHTING for the other team show 2 and 1.
					for (DWFMatchEvent e : DWFManager.getMatchEvents(false))
						if (e.getPeriod() == p && e.getMatchEvent() != null
								&& e.getTeam() != null)
							switch (e.getMatchEvent()) {
							case PERSONAL_FOUL:
							case TECHNICAL_FOUL:
							case TECHNICAL_FOUL_BENCH:
							case TECHNICAL_FOUL_COACH:
							case FIGHTING:
							case UNSPORTSMAN_LIKE_CONDUCT:
								if (e.getTeam() == DWFManager.getHomeTeam())
									homeFaults++;
								else
									awayFaults++;
							}

					v.findViewById(R.id.home_team_faults_container)
							.setVisibility(View.VISIBLE);
					v.findViewById(R.id.away_team_faults_container)
							.setVisibility(View.VISIBLE);

					((TextView) v.findViewById(R.id.home_team_faults))
							.setText(String.valueOf(homeFaults));

					((TextView) v.findViewById(R.id.away_team_faults))
							.setText(String.valueOf(awayFaults));
				}

				((TextView) v.findViewById(R.id.period)).setText(p.getTextId());
			}
			return v;
		}

		@Override
		public View getDropDownView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(
						R.layout.simple_list_item_single_choice, parent, false);
			}
			// The trailing drop-down row uses the primary colour and the match-status label so it
			// stands apart from the period rows.
			if (position == getCount() - 1) {
				((TextView) v.findViewById(android.R.id.text1))
						.setTextColor(getResources()
								.getColor(R.color.primary));
				((TextView) v.findViewById(android.R.id.text1))
						.setText(R.string.to_match_status);
			} else {
				((TextView) v.findViewById(android.R.id.text1))
						.setTextColor(getResources().getColor(R.color.black));
				((TextView) v.findViewById(android.R.id.text1))
						.setText(Period
								.getAllPeriods(
										getUnionId(),
										DWFManager
												.allowsPenalties(),
										DWFManager.hasExtraTime())[position].getTextId());
			}
			return v;
		}
	};

	@Override
	public int getRootLayout() {
		return R.layout.fragment_dwf_live_console;
	}

	/**
	 * Builds the console once: spectator panels, team headers, main and timeout clocks, the manual
	 * clock editor, the period spinner, action buttons, the selection toolbar and the event list,
	 * then draws the current state with updateConsole.
	 */
	@Override
	public void initUI() {
		// When Util.isNBB holds the spinner starts at the first entry; otherwise periodIndex keeps
		// its starting value of 1.
		if (Util.isNBB(DWFManager.getMatch())) {
			periodIndex = 0;
		}
		// Spectators cannot edit, so the clock editor, action buttons and timeout controls are
		// hidden and the banner and tweet panel are shown.
		if (getLiveActivity().isSpectator()) {
			findViewById(R.id.action_buttons).setVisibility(View.GONE);
			findViewById(R.id.clock_edit_container).setVisibility(View.GONE);
			findViewById(R.id.period_edit).setVisibility(View.GONE);
			findViewById(R.id.approve_clock).setVisibility(View.GONE);
			findViewById(R.id.timeout_home_buttons).setVisibility(View.GONE);
			findViewById(R.id.timeout_away_buttons).setVisibility(View.GONE);
			findViewById(R.id.twitter).setVisibility(View.VISIBLE);
			findViewById(R.id.timeout_away).setVisibility(View.GONE);
			findViewById(R.id.timeout_home).setVisibility(View.GONE);
			findViewById(R.id.timeouts_away).setVisibility(View.GONE);
			findViewById(R.id.timeouts_home).setVisibility(View.GONE);
			findViewById(R.id.banner).setVisibility(View.VISIBLE);
			final Activity activity = getLiveActivity();
			// The banner arrives through a cache callback; setBanner posts it to the UI thread,
			// skips a null bitmap and swallows an OutOfMemoryError, leaving the banner empty.
			Cache.getOrLoad(Cache.CacheType.LiveBanner, activity, false, false,
					new Async.CacheListener() {
						@Override
						public void done(Object result) {
							setBanner((NavajoBitmap) result);
						}

						public void setBanner(final NavajoBitmap bitmap) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (bitmap.getBitmap() != null) {
											((ImageView) findViewById(R.id.banner_image))
													.setImageBitmap(bitmap.getBitmap());
										}
									} catch (OutOfMemoryError outOfMemoryError) {
									}
								}
							});
						}

						@Override
						public void error() {
						}
					}, new Union(DWFManager.getMatch().getUnionId()));

			((TextView) findViewById(R.id.tweet_help)).setText(getLiveActivity().getString(R.string.tweet_help, "#" + getLiveActivity().getMatch().hashTag()));

			((TextView) findViewById(R.id.hashtag)).setText("#" + getLiveActivity().getMatch().hashTag());
			// tweetAdapter is created only here, in spectator mode, and setNewTweet depends on it.
			tweetAdapter = new TweetAdapter();
			LinearLayoutManager lm = new LinearLayoutManager(getLiveActivity());
			lm.setOrientation(LinearLayoutManager.VERTICAL);
			((RecyclerView) findViewById(R.id.tweet_list)).setLayoutManager(lm);
			((RecyclerView) findViewById(R.id.tweet_list)).setAdapter(tweetAdapter);

			// Tapping the help text acts like the tweet button.
			findViewById(R.id.tweet_help).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.tweet).performClick();
				}
			});

			// The twitter and turn buttons swap and flip the card between front and tweets.
			// Padding is read before setBackgroundResource and written back after, because a new
			// background drawable can replace the view's padding; the empty background clears any
			// highlight from setNewTweet or setNewLiveContent.
			findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int paddingLeft = findViewById(R.id.twitter).getPaddingLeft();
					int paddingRight = findViewById(R.id.twitter).getPaddingRight();
					int paddingBottom = findViewById(R.id.twitter).getPaddingBottom();
					int paddingTop = findViewById(R.id.twitter).getPaddingTop();
					findViewById(R.id.twitter).setBackgroundResource(R.drawable.empty);
					findViewById(R.id.twitter).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					findViewById(R.id.turn).setVisibility(View.VISIBLE);
					view.setVisibility(View.GONE);
					flipCard((ViewGroup) findViewById(R.id.flip_container));
				}
			});

			findViewById(R.id.turn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int paddingLeft = findViewById(R.id.turn).getPaddingLeft();
					int paddingRight = findViewById(R.id.turn).getPaddingRight();
					int paddingBottom = findViewById(R.id.turn).getPaddingBottom();
					int paddingTop = findViewById(R.id.turn).getPaddingTop();
					findViewById(R.id.turn).setBackgroundResource(R.drawable.empty);
					findViewById(R.id.turn).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					findViewById(R.id.twitter).setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
					flipCard((ViewGroup) findViewById(R.id.flip_container));
				}
			});

			findViewById(R.id.tweet).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens Twitter's web intent for a new tweet with the match hashtag prefilled;
					// %23 is the URL-encoded hash sign.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=%23" + getLiveActivity().getMatch().hashTag()));
					startActivity(i);
				}
			});
		}
		keyboard = (DWFLiveKeyboardView) findViewById(R.id.keyboard);

		DWFManager.getHomeTeam().fillImageView(getActivity(),
				(ImageView) findViewById(R.id.home_logo), false);

		DWFManager.getAwayTeam().fillImageView(getActivity(),
				(ImageView) findViewById(R.id.away_logo), false);

		((TextView) findViewById(R.id.home)).setText(DWFManager.getHomeTeam()
				.getTeamName());

		((TextView) findViewById(R.id.away)).setText(DWFManager.getAwayTeam()
				.getTeamName());

		clock = (SLChronometer) findViewById(R.id.clock);
		// Count direction comes from the descendingClock preference, which defaults to false where
		// Util.isNBB accepts the union and true otherwise.
		clock.setCountDirection(getActivity().getSharedPreferences("GLOBAL",
				Context.MODE_PRIVATE).getBoolean("descendingClock",
				!Util.isNBB(getUnionId())));
		// The maximum is the starting period's playing time; init is called after it, and the
		// editor fields below are read from the clock text it leaves.
		clock.setMaxTime(getPeriod().getPlayingTime(getUnionId()));

		clock.init();

		final View timeoutStopHome = findViewById(R.id.timeout_stop_home);
		final View timeoutStopAway = findViewById(R.id.timeout_stop_away);

		// Both timeout clocks get count direction true, whatever the preference gives the main
		// clock.
		final SLChronometer timeoutClockHome = (SLChronometer) findViewById(R.id.timeout_clock_home);
		timeoutClockHome.setCountDirection(true);
		final SLChronometer timeoutClockAway = (SLChronometer) findViewById(R.id.timeout_clock_away);
		timeoutClockAway.setCountDirection(true);

		// Shared by both timeout clocks: when a clock's remaining time is 14 it plays the scale
		// animation, and when it finishes it presses its own team's stop button, which brings the
		// timeout count back.
		SLChronometer.OnChronometerTickListener l = new SLChronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(SLChronometer chron) {
				if (chron.getRemainingTime() == 14) {
					chron.startAnimation(AnimationUtils.loadAnimation(
							getLiveActivity(), R.anim.scale));
				}
			}

			@Override
			public void onChronometerFinished(SLChronometer chron) {
				if (chron == timeoutClockHome)
					timeoutStopHome.performClick();
				else
					timeoutStopAway.performClick();
			}
		};
		timeoutClockHome.setOnChronometerTickListener(l);
		timeoutClockAway.setOnChronometerTickListener(l);
		final TextView timeoutsHome = (TextView) findViewById(R.id.timeouts_home);
		final TextView timeoutsAway = (TextView) findViewById(R.id.timeouts_away);

		final View editClock = findViewById(R.id.edit_clock);
		final View approveClock = findViewById(R.id.approve_clock);
		final View backToAutomatic = findViewById(R.id.back_to_automatic);
		final View timeoutHome = findViewById(R.id.timeout_home);
		final View timeoutAway = findViewById(R.id.timeout_away);

		final TextView periodText = (TextView) findViewById(R.id.period);
		final TextView clockText = (TextView) findViewById(R.id.clock_text);

		final View clockEditContainer = findViewById(R.id.clock_edit_container);
		final EditText clockMinutes = (EditText) findViewById(R.id.clock_minutes);
		final EditText clockSeconds = (EditText) findViewById(R.id.clock_seconds);

		final Spinner periodEdit = (Spinner) findViewById(R.id.period_edit);

		// Fills the editor from the clock text. The first try reads minutes at index 1 and seconds
		// at 3 to 5, so "09:45" gives "9" and "45"; for "9:45" the seconds read throws and the
		// second try uses index 0 and 2 to 4. If both fail the fields keep their text.
		try {
			clockMinutes.setText(clock.getText().subSequence(1, 2));
			clockSeconds.setText(clock.getText().subSequence(3, 5));
		} catch (Exception e) {
			try {
				clockMinutes.setText(clock.getText().subSequence(0, 1));
				clockSeconds.setText(clock.getText().subSequence(2, 4));
			} catch (Exception e2) {
			}
		}

		// Switches from the automatic display to manual editing, starting from the latest
		// automatic values, so automaticBundle must already be set by updateAutomaticTime.
		editClock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clockMinutes.setText(String.valueOf(
						automaticBundle.getInt("clockMinutes", 0)));
				// Seconds below 10 get a leading zero, so 7 becomes "07".
				clockSeconds.setText(
						(automaticBundle.getInt("clockSeconds", 0) < 10 ? "0"
								+ automaticBundle.getInt(
										"clockSeconds", 0)
								: String.valueOf(automaticBundle
										.getInt("clockSeconds", 0))));
				// the bundle counts playable periods only
				int c = 0;
				// Walks the real period entries counting playable ones and stops at the first
				// index where the count equals the bundle's period. Example: first half, break,
				// second half with bundle period 2 give counts 1, 1, 2, so periodIndex becomes 2.
				// Without a match periodIndex is unchanged.
				for (int i = 0; i < periodAdapter.getCount() - 1; i++) {
					if (((Period) periodAdapter.getItem(i))
							.isPlayable()) {
						c += 1;
					}
					if (c == automaticBundle.getInt("period")) {
						periodIndex = i;
						break;
					}
				}

				clockText.setVisibility(View.GONE);
				editClock.setVisibility(View.GONE);
				approveClock.setVisibility(View.VISIBLE);
				backToAutomatic
						.setVisibility(connected ? View.VISIBLE : View.GONE);
				periodEdit.setVisibility(View.VISIBLE);
				periodEdit.setSelection(periodIndex);
				periodText.setVisibility(View.GONE);
				clockEditContainer.setVisibility(View.VISIBLE);
				// Leaving automatic mode here keeps the editor visible when setConnected runs
				// later.
				automatic = false;
			}
		});

		// An emptied minutes field becomes "0" when it loses focus, so an empty string does not
		// reach setElapsedTime.
		clockMinutes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					clockMinutes.setText(clockMinutes.getText().length() < 1 ? "0" : clockMinutes
							.getText());
				}
			}
		});

		// The keyboard's done key approves the clock just like tapping approve_clock.
		keyboard.registerEditText(clockMinutes,
				new DWFLiveKeyboardView.Listener() {
					@Override
					public void done() {
						approveClock.performClick();
					}
		});

		// On focus loss the seconds are padded to two digits: "" becomes "00" and "5" becomes
		// "05"; two or more characters stay as typed.
		clockSeconds.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					clockSeconds.setText(clockSeconds.getText().length() < 2 ? clockSeconds
							.getText().length() < 1 ? "00"
							: "0" + clockSeconds.getText() : clockSeconds
							.getText());
				}
			}
		});
		keyboard.registerEditText(clockSeconds,
				new DWFLiveKeyboardView.Listener() {
					@Override
					public void done() {
						approveClock.performClick();
					}
		});

		// Minutes take a single digit: once the field holds exactly one character, focus jumps to
		// the seconds.
		clockMinutes.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 1) {
					clockSeconds.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Choosing a real period sets the label, clock and editor for it; choosing the trailing
		// entry checks the events and offers to leave for the match status.
		periodEdit.setAdapter(periodAdapter);
		periodEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The old index is kept so a rejected move to the match status can restore the
				// spinner.
				final int oldPeriod = periodIndex;
				periodIndex = position;
				if (position != periodAdapter.getCount() - 1) {
					periodText.setText(getPeriod().getTextId());
					// The clock's maximum and text follow the new period, and the editor is
					// refilled from that text with the same two-format parsing as above.
					clock.setMaxTime(getPeriod().getPlayingTime(getUnionId()));
					clock.init();
					try {
						clockMinutes.setText(clock.getText()
								.subSequence(1, 2));
						clockSeconds.setText(clock.getText().subSequence(3, 5));
					} catch (Exception e) {
						try {
							clockMinutes.setText(clock.getText().subSequence(0,
									1));
							clockSeconds.setText(clock.getText().subSequence(2,
									4));
						} catch (Exception e2) {
						}
					}
				} else {
					// Each check shows its own dialog when it fails. Then the spinner goes back to
					// the old period; otherwise it moves to the last real period, position - 1, so
					// the trailing entry is not left selected under the dialog. Each setSelection
					// re-enters this listener and moves periodIndex off the trailing entry.
					if (validateCoachFouls()
							|| incorrectEvents(R.string.cannot_go_to_match_status)) {
						periodEdit.setSelection(oldPeriod, true);
						return;
					} else {
						periodEdit.setSelection(position - 1, true);
					}

					// On OK a demo match just closes the live activity; otherwise events and teams
					// are uploaded under a non-cancelable progress dialog. Cancel leaves the
					// spinner on the last real period.
					new AlertDialog.Builder(getActivity())
							.setCancelable(false)
							.setTitle(R.string.to_match_status)
							.setMessage(
									getString(getLiveActivity().isDemo() ? R.string.to_match_status_message_demo
											: R.string.to_match_status_message))
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (getLiveActivity().isDemo()) {
												getLiveActivity().finish();
											} else
											getLiveActivity().runOnUiThread(
													new Runnable() {
														@Override
														public void run() {
															final ProgressDialog d = new ProgressDialog(
																	getActivity());
															d.setCancelable(false);
															d.setMessage(getString(R.string.saving));
															d.show();
															DWFAsync.updateMatchEventsAndTeams(
																	getLiveActivity(),
																	new Async.WebserviceListener() {
																		@Override
																		public void onError(
																				int sentMessage,
																				Style style) {
																			d.dismiss();
																			Util.showText(
																					getActivity(),
																					sentMessage,
																					style);
																		}

																		@Override
																		public void onConditionErrors(
																				Message condition) {
																			d.dismiss();
																			Report.conditionErrors(
																					getActivity(),
																					condition);
																		}

																		@Override
																		public void onResult(
																				Navajo result) {
																			// A result DWFManager.update cannot apply goes
																			// through onError, which dismisses the dialog and
																			// shows the unknown-issue message; only a successful
																			// update opens navigation.
																			if (!DWFManager
																					.update(getActivity(),
																							result))
																				onError(
																						R.string.unknown_dwf_issue,
																						Style.ALERT);
																			else {
																				d.dismiss();
																				openNavigation();
																			}
																		}
																	});
														}
													});
										}
									})
							.setNegativeButton(android.R.string.cancel, null)
							.create().show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Selecting the starting index lets the listener above set up the label, clock and editor
		// for it.
		periodEdit.setSelection(periodIndex);

		clockMinutes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// approve_clock turns focus off for both fields, so a tap makes both focusable
				// again before focusing the tapped one.
				clockMinutes.setFocusableInTouchMode(true);
				clockMinutes.setFocusable(true);
				clockSeconds.setFocusableInTouchMode(true);
				clockSeconds.setFocusable(true);
				clockMinutes.requestFocus();
			}
		});

		clockSeconds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clockMinutes.setFocusableInTouchMode(true);
				clockMinutes.setFocusable(true);
				clockSeconds.setFocusableInTouchMode(true);
				clockSeconds.setFocusable(true);
				clockSeconds.requestFocus();
			}
		});

		approveClock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus is removed from both fields before they are read, so their focus listeners
				// have already padded empty or one-digit values.
				keyboard.hideCustomKeyboard();

				clockMinutes.setFocusableInTouchMode(false);
				clockMinutes.setFocusable(false);
				clockSeconds.setFocusableInTouchMode(false);
				clockSeconds.setFocusable(false);
				clockMinutes.clearFocus();
				clockSeconds.clearFocus();

				// The approved time is applied to whatever period the spinner now shows.
				periodIndex = periodEdit.getSelectedItemPosition();

				try {
					// setElapsedTime parses the two strings; a NumberFormatException shows the
					// invalid-seconds alert and skips the offset update. On success the clock's
					// offset and the period go to the activity and the list scrolls to an event at
					// that moment.
					clock.setElapsedTime(clockMinutes.getText()
							.toString(), clockSeconds.getText()
							.toString());
					setOffsetAndScroll(clock.getCurrentOffsetTime(),
							getPeriod());

				} catch (NumberFormatException e) {
					Util.showText(getActivity(), R.string.invalid_seconds,
							Style.ALERT);
				}
			}
		});

		backToAutomatic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back to automatic; setConnected is called with the stored flag only to reapply
				// the automatic-mode visibility.
				automatic = true;
				setConnected(connected);
			}
		});

		timeoutHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A home timeout adds -1000 to the main clock's elapsed time and stops it, starts
				// the home timeout clock from now and records a home TIMEOUT through the activity;
				// the start button swaps for stop.
				clock.addElapsedTime(-1000);
				clock.stop();

				timeoutClockHome.setVisibility(View.VISIBLE);
				timeoutsHome.setVisibility(View.GONE);

				timeoutClockHome.resetBaseNow();
				timeoutClockHome.start();

				DWFMatchEvent e = new DWFMatchEvent(DWFManager.getMatch());
				e.setTeam(DWFManager.getHomeTeam());
				e.setMatchEvent(MatchEvent.TIMEOUT);
				getLiveActivity().addEvent(e);

				timeoutHome.setVisibility(View.GONE);
				timeoutStopHome.setVisibility(View.VISIBLE);
			}
		});

		timeoutStopHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ending a timeout, by tap or when its clock finishes, hides the timeout clock,
				// shows the count again, resets the clock base and restores the start button; the
				// main clock is not restarted here.
				timeoutClockHome.setVisibility(View.GONE);
				timeoutsHome.setVisibility(View.VISIBLE);
				timeoutClockHome.stop();

				timeoutClockHome.resetBaseNow();
				timeoutHome.setVisibility(View.VISIBLE);
				timeoutStopHome.setVisibility(View.GONE);
			}
		});

		timeoutAway.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same sequence as the home timeout, for the away team.
				clock.addElapsedTime(-1000);
				clock.stop();

				timeoutClockAway.setVisibility(View.VISIBLE);
				timeoutsAway.setVisibility(View.GONE);

				timeoutClockAway.resetBaseNow();
				timeoutClockAway.start();

				DWFMatchEvent e = new DWFMatchEvent(DWFManager.getMatch());
				e.setTeam(DWFManager.getAwayTeam());
				e.setMatchEvent(MatchEvent.TIMEOUT);

				getLiveActivity().addEvent(e);
				timeoutAway.setVisibility(View.GONE);
				timeoutStopAway.setVisibility(View.VISIBLE);
			}
		});

		timeoutStopAway.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeoutClockAway.setVisibility(View.GONE);
				timeoutsAway.setVisibility(View.VISIBLE);
				timeoutClockAway.resetBaseNow();
				timeoutClockAway.stop();
				timeoutAway.setVisibility(View.VISIBLE);
				timeoutStopAway.setVisibility(View.GONE);
			}
		});

		// The two branches bind different events to the same action_N ids; a match that fits
		// neither leaves the buttons without handlers.
		if (Util.isKNZB(DWFManager.getMatch()))
			bindFootballActions();
		else if (Util.isNBB(DWFManager.getMatch()))
			bindBasketballActions();

		findViewById(R.id.sync_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sync gives every selected event the earliest offset among them, provided
						// all share one period; a mix of periods shows an alert and changes
						// nothing. Example: offsets 125, 98 and 110 in one period all become 98.
						// animateSelection shows this button only with two or more events
						// selected.
						int offset = Integer.MAX_VALUE;
						Period p = null;
						for (DWFMatchEvent e : getSelectedEvents()) {
							offset = Math.min(offset, e.getOffsetTime());
							if (p == null)
								p = e.getPeriod();
							else if (p != e.getPeriod()) {
								Util.showText(getActivity(),
										R.string.cannot_sync_events,
										Style.ALERT);
								return;
							}
						}

						for (DWFMatchEvent e : getSelectedEvents()) {
							e.setOffsetTime(offset);
						}
						getSelectedEvents().clear();
						updateEvents();

						// After the redraw, the list scrolls to the first row whose event has the
						// shared offset and period.
						for (int i = 0; i < ((RecyclerView) findViewById(R.id.match_events_list))
								.getAdapter().getItemCount(); i++) {
							DWFMatchEvent other = ((MatchEventAdapter) ((RecyclerView) findViewById(R.id.match_events_list))
									.getAdapter()).getEventAt(i);
							if (other.getOffsetTime() == offset
									&& other.getPeriod() == p) {

								( (RecyclerView) findViewById(R.id.match_events_list))
										.smoothScrollToPosition(i);
								break;
							}
						}
					}
		});
		findViewById(R.id.delete_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteSelected();
					}
		});
		findViewById(R.id.notes_button).setOnClickListener(
				new View.OnClickListener() {
					@SuppressLint("InflateParams")
					@Override
					public void onClick(View v) {
						// The dialog starts from the first selected event's description, and OK
						// writes the text to every selected event, then clears the selection.
						// animateSelection shows this button only when exactly one event is
						// selected.
						View view = getLayoutInflater(null).inflate(
								R.layout.dialog_comments, null);
						final EditText comment = (EditText) view
								.findViewById(R.id.text);
						if (!Util
								.isEmpty(getSelectedEvents().get(0)
										.getEventDescription()))
							comment.setText(getSelectedEvents().get(0)
									.getEventDescription());
						new AlertDialog.Builder(getLiveActivity())
								.setTitle(R.string.comments)
								.setView(view)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												for (DWFMatchEvent e : getSelectedEvents())
													e.setEventDescription(comment
															.getText()
															.toString());
												getLiveActivity().hideKeyboard(
														comment);
												getSelectedEvents().clear();
												updateEvents();
											}
								}).create().show();
					}
		});

		((RecyclerView) findViewById(R.id.match_events_list))
				.setNestedScrollingEnabled(false);
		((RecyclerView) findViewById(R.id.match_events_list))
				.setLayoutManager(new LinearLayoutManager(getActivity()));
		((RecyclerView) findViewById(R.id.match_events_list))
				.setAdapter(new MatchEventAdapter());

		((RecyclerView) findViewById(R.id.match_events_list))
				.addItemDecoration(new SimpleDividerItemDecoration(
						getActivity()));

		// Runs last because the refreshes need the event list adapter set just above.
		updateConsole();
	}

	/**
	 * Binds the action buttons for matches where Util.isNBB holds, each recording its event
	 * without a charge code. The ids do not follow event order: action_1 is TWO_POINTS and
	 * action_3 is THREE_POINTS.
	 */
	private void bindBasketballActions() {
		findViewById(R.id.action_3).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.THREE_POINTS);
					}
		});
		findViewById(R.id.action_2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.FREE_THROW);
					}
		});
		findViewById(R.id.action_1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.TWO_POINTS);
					}
		});

		findViewById(R.id.action_4).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.FAILED_FREE_THROW);
					}
		});

		findViewById(R.id.action_5).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.PERSONAL_FOUL);
					}
		});

		findViewById(R.id.action_6).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.FIGHTING);
					}
		});

		findViewById(R.id.action_7).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.TECHNICAL_FOUL);
					}
		});

		findViewById(R.id.action_8).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.UNSPORTSMAN_LIKE_CONDUCT);
					}
		});

		findViewById(R.id.action_9).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.TECHNICAL_FOUL_COACH);
					}
		});

		findViewById(R.id.action_10).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.TECHNICAL_FOUL_BENCH);
					}
		});

		findViewById(R.id.action_11).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.DISQUALIFICATION);
					}
		});
	}

	/**
	 * Binds the action buttons for matches where Util.isKNZB holds. SUMV, UMV, UMV4 and the red
	 * and yellow cards carry a DWFChargeCode; the rest are recorded without one.
	 */
	private void bindFootballActions() {
		findViewById(R.id.action_1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.GOAL);
					}
		});
		findViewById(R.id.action_10).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.OWN_GOAL);
					}
		});
		findViewById(R.id.action_3).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.S);
					}
		});

		findViewById(R.id.action_11).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.INJURY);
					}
		});
		findViewById(R.id.action_6).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEventWithCode(MatchEvent.SUMV,
								DWFChargeCode.DUMMY_SUMV);
					}
		});
		findViewById(R.id.action_5).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEventWithCode(MatchEvent.UMV,
								DWFChargeCode.DUMMY_UMV);
					}
		});

		findViewById(R.id.action_7).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEventWithCode(MatchEvent.UMV4,
								DWFChargeCode.DUMMY_UMV4);
					}
		});
		findViewById(R.id.action_2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.U20);
					}
		});
		findViewById(R.id.action_4).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recordEvent(MatchEvent.U20S);
					}
		});
		findViewById(R.id.action_9).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A red card needs at least one staff member across both teams; otherwise
						// an alert says only staff can receive it.
						if (DWFManager.getHomeTeam().getStaff().size()
								+ DWFManager.getAwayTeam().getStaff().size() > 0) {
							// With no selection or an automatic one, selected events that already
							// have a match event or lack a member are skipped, and any other with
							// a non-staff member blocks the card. With a manual selection, any
							// selected event with a non-staff member blocks it. Example: an
							// automatic selection holding a blank event for a player stops with
							// player_cannot_get_card.
							if (getSelectedEvents().size() == 0
									|| getLiveActivity()
											.isAutomaticSelection()) {
								if (getSelectedEvents().size() > 0) {
									for (DWFMatchEvent e : getSelectedEvents()) {
										if (e.getMatchEvent() != null
												|| e.getMember() == null)
											continue;
										if (!e.getMember().isStaff()) {
											Util.showText(
													getActivity(),
													R.string.player_cannot_get_card,
													Style.ALERT);
											return;
										}
									}
								}
								recordEventWithCode(MatchEvent.RED,
										DWFChargeCode.DUMMY_RED);
							} else {
								for (DWFMatchEvent e : getSelectedEvents()) {
									if (e.getMember() != null) {
										if (!e.getMember().isStaff()) {
											Util.showText(
													getActivity(),
													R.string.player_cannot_get_card,
													Style.ALERT);
											return;
										}
									}
								}
								recordEventWithCode(MatchEvent.RED,
										DWFChargeCode.DUMMY_RED);
							}
						} else {
							Util.showText(getActivity(),
									R.string.only_staff_can_get_red,
									Style.ALERT);
						}
					}
		});
		findViewById(R.id.action_8).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog offers one button per team; each records a team-level YELLOW
						// with no member, which updateTeamCards shows next to that team.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle(R.string.choose_card_target_title)
								.setMessage(R.string.choose_card_target_message);
						// When staff exist the card is either recorded at once or a staff button
						// is added; without staff the dialog has only the team buttons.
						if (DWFManager.getHomeTeam().getStaff().size()
								+ DWFManager.getAwayTeam().getStaff().size() > 0) {
							if (getSelectedEvents().size() == 0
									|| getLiveActivity()
											.isAutomaticSelection()) {
								if (getSelectedEvents().size() > 0) {
									// allNone stays true only if no selected event has a match
									// event yet; then, after the staff check, the yellow is
									// recorded straight away without the dialog. Example: two
									// selected blank events for staff members record it directly.
									boolean allNone = true;
									for (DWFMatchEvent e : getSelectedEvents()) {
										allNone = e.getMatchEvent() != null ? false
												: allNone;
										if (e.getMatchEvent() != null
												|| e.getMember() == null)
											continue;
										if (!e.getMember().isStaff()) {
											Util.showText(
													getActivity(),
													R.string.player_cannot_get_card,
													Style.ALERT);
											return;
										}
									}
									if (allNone) {
										recordEventWithCode(MatchEvent.YELLOW,
												DWFChargeCode.DUMMY_YELLOW);
										return;
									}
								}
								// Otherwise the dialog gains a staff option that records the
								// yellow with its charge code.
								builder.setMessage(R.string.choose_card_target_message_with_staff);
								builder.setNeutralButton(
										R.string.staff_target,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												recordEventWithCode(
														MatchEvent.YELLOW,
														DWFChargeCode.DUMMY_YELLOW);
											}
										});
							} else {
								// A manual selection skips the dialog: after the same staff check
								// the yellow is recorded at once.
								for (DWFMatchEvent e : getSelectedEvents()) {
									if (e.getMember() != null) {
										if (!e.getMember().isStaff()) {
											Util.showText(
													getActivity(),
													R.string.player_cannot_get_card,
													Style.ALERT);
											return;
										}
									}
								}
								recordEventWithCode(MatchEvent.YELLOW,
										DWFChargeCode.DUMMY_YELLOW);
								return;
							}
						}

						builder.setNegativeButton(DWFManager.getHomeTeam()
								.getTeamName(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DWFMatchEvent e = new DWFMatchEvent(
												DWFManager.getMatch());
										e.setTeam(DWFManager.getHomeTeam());
										e.setMatchEvent(MatchEvent.YELLOW);
										getLiveActivity().addEvent(e);
										updateTeamCards();
									}
								});
						builder.setPositiveButton(DWFManager.getAwayTeam()
								.getTeamName(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DWFMatchEvent e = new DWFMatchEvent(
												DWFManager.getMatch());
										e.setTeam(DWFManager.getAwayTeam());
										e.setMatchEvent(MatchEvent.YELLOW);
										getLiveActivity().addEvent(e);
										updateTeamCards();
									}
								});
						builder.create().show();
					}
				});
	}

	/**
	 * Flips the spectator card between its front and tweet faces; the views given to FlipAnimation
	 * swap by whether the tweet face is visible, so one call turns the card either way.
	 */
	private void flipCard(ViewGroup container) {
		View front = container.findViewById(R.id.front);
		View back = container.findViewById(R.id.tweets);

		FlipAnimation flipAnimation = new FlipAnimation(back.getVisibility() == View.VISIBLE ? front : back, back.getVisibility() == View.VISIBLE ? back : front);
		flipAnimation.reverse();
		container.startAnimation(flipAnimation);
	}


	/**
	 * Counts incomplete events and scrolls to the first. If any exist, the selection is cleared
	 * and a dialog with the given title reports the count in a singular or plural message; the
	 * return value tells callers whether to stop.
	 */
	public boolean incorrectEvents(int title) {
		boolean found = false;
		int invalidEvents = 0;
		for (DWFMatchEvent e : DWFManager.getMatchEvents(false))
			if (e.isIncomplete()) {
				invalidEvents += 1;
				if (invalidEvents == 1)
					scrollTo(e);
			}
		if (invalidEvents > 0) {
			found = true;
			getLiveActivity().getSelectedEvents().clear();
			updateEvents();
			new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setTitle(title)
					.setMessage(
							getString(
									invalidEvents == 1 ? R.string.incomplete_matchevent_one
											: R.string.incomplete_matchevent,
									invalidEvents))
					.setPositiveButton(android.R.string.ok, null).create()
					.show();
		}
		return found;
	}

	/**
	 * For unions where Util.isNBB holds, checks TECHNICAL_FOUL_BENCH and TECHNICAL_FOUL_COACH
	 * events that name a member. Each side, decided by whether the event's team is
	 * DWFManager.getTeam(true), is counted apart. The first failing event shows
	 * illegal_event_coach and returns true; otherwise false.
	 */
	private boolean validateCoachFouls() {
		if (!Util.isNBB(getUnionId()))
			return false;

		int home = 0;
		int away = 0;

		for (DWFMatchEvent e : DWFManager.getMatchEvents(true))
			if (e.getMember() != null
					&& (e.getMatchEvent() == MatchEvent.TECHNICAL_FOUL_BENCH
					|| e.getMatchEvent() == MatchEvent.TECHNICAL_FOUL_COACH)) {
				boolean thisGame = e.getTeam() == DWFManager.getTeam(true);

				// A staff member whose function is not COACH fails at once.
				if (e.getMember().isStaff()
						&& e.getMember().getFunction() != Function.COACH) {
					new AlertDialog.Builder(getActivity())
							.setCancelable(true)
							.setTitle(R.string.cannot_go_to_match_status)
							.setMessage(R.string.illegal_event_coach)
							.setPositiveButton(android.R.string.ok, null)
							.create().show();
					return true;
				} else if (((thisGame ? home : away) >= 2
						|| e.getMember().getFunction() != Function.COACH)
						&& ((thisGame ? home : away) < 2
						|| e.getMember().getRole() != Role.PLAYER_DEFAULT)) {
					// Otherwise, while a side has fewer than two counted events the member's
					// function must be COACH, and from the third on the member's role must be
					// PLAYER_DEFAULT. Example: two coach fouls pass at counts 0 and 1; a third for
					// a member with another role fails.
					new AlertDialog.Builder(getActivity())
							.setCancelable(true)
							.setTitle(R.string.cannot_go_to_match_status)
							.setMessage(R.string.illegal_event_coach)
							.setPositiveButton(android.R.string.ok, null)
							.create().show();
					return true;
				}
				// Only passing events are counted, so the count is the number of earlier valid
				// events for that side.
				if (thisGame)
					home += 1;
				else
					away += 1;
			}
		return false;
	}

	private void recordEvent(MatchEvent matchEvent) {
		recordEventWithCode(matchEvent, null);
	}

	/**
	 * Forwards the event and charge code to the activity's setMatchEvent; a detached fragment has
	 * no activity and records nothing.
	 */
	private void recordEventWithCode(MatchEvent matchEvent,
			DWFChargeCode chargeCode) {
		DWFLiveActivity activity = getLiveActivity();
		if (activity == null)
			return;
		activity.setMatchEvent(matchEvent, chargeCode);
	}

	/**
	 * Passes offset and period to the activity, then scans the list from the bottom and
	 * smooth-scrolls to the last row whose event has exactly that offset and period; without a
	 * match the list stays put.
	 */
	private void setOffsetAndScroll(int offsetTime, Period period) {
		DWFLiveActivity activity = getLiveActivity();
		if (activity == null)
			return;
		activity.setOffsetTime(offsetTime, period);
		for (int i = ((RecyclerView) findViewById(R.id.match_events_list))
				.getAdapter().getItemCount() - 1; i >= 0; i--) {
			DWFMatchEvent other = ((MatchEventAdapter) ((RecyclerView) findViewById(R.id.match_events_list))
					.getAdapter()).getEventAt(i);
			if (other.getOffsetTime() == offsetTime
					&& other.getPeriod() == period) {
				( (RecyclerView) findViewById(R.id.match_events_list))
						.smoothScrollToPosition(i);
				break;
			}
		}
	}

	/**
	 * Deletes through the activity, clears every row's selection flag, scrolls to the end, or the
	 * top when scrollToLatest is false, and refreshes the selected count.
	 */
	private void deleteSelected() {
		DWFLiveActivity activity = getLiveActivity();
		if (activity != null)
			activity.deleteUserSelectedEvents();

		selectedRows.clear();
		((RecyclerView) findViewById(R.id.match_events_list))
				.smoothScrollToPosition(scrollToLatest ? ((RecyclerView) findViewById(R.id.match_events_list))
						.getAdapter().getItemCount() : 0);
		((TextView) findViewById(R.id.delete_text)).setText(getString(
				R.string.items_selected,
				String.valueOf(getSelectedEvents().size())));
	}

	/**
	 * Redraws event list, score, timeout counts and team cards, in that order.
	 */
	public void updateConsole() {
		updateEvents();
		updateScore();
		updateTimeouts();
		updateTeamCards();
	}

	public void updateEvents() {
		// The event list is saved through the activity on each refresh, so every change ending
		// here is stored before the list redraws.
		DWFManager.getMatchEvents(false).save(getLiveActivity());
		( (RecyclerView) findViewById(R.id.match_events_list)).getAdapter()
				.notifyDataSetChanged();
		// A selection swaps the hint text for the toolbar; an empty one brings the hint back.
		findViewById(R.id.action_text).setVisibility(
				getSelectedEvents().size() != 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.action_row).setVisibility(
				getSelectedEvents().size() != 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Plays the scale animation only when the text changes, so refreshes with the same value stay
	 * still.
	 */
	private void setTextAnimated(TextView view, String text) {
		if (!view.getText().toString().equals(text)) {
			view.startAnimation(AnimationUtils.loadAnimation(getLiveActivity(),
					R.anim.scale));
		}
		view.setText(text);
	}

	/**
	 * The score shown is DWFManager.getAutomaticGoals. Once a bundle exists, its homeScore and
	 * awayScore are compared with DWFManager.getGoals: equal shows grey, any difference shows the
	 * primary colour. A detached fragment skips the colour.
	 */
	public void updateScore() {
		setTextAnimated((TextView) findViewById(R.id.home_score),
				String.valueOf(DWFManager.getAutomaticGoals(true)));
		setTextAnimated((TextView) findViewById(R.id.away_score),
				String.valueOf(DWFManager.getAutomaticGoals(false)));

		if (automaticBundle != null) {
			boolean correctScore = automaticBundle.getInt("homeScore", 0) == DWFManager
					.getGoals(true)
					&& automaticBundle.getInt("awayScore", 0) == DWFManager
							.getGoals(false);
			Activity activity = getActivity();
			if (activity != null) {
				int color = activity.getResources().getColor(
						correctScore ? R.color.grey_text_johan : R.color.primary);
				((TextView) findViewById(R.id.home_score)).setTextColor(color);
				((TextView) findViewById(R.id.vs)).setTextColor(color);
				((TextView) findViewById(R.id.away_score)).setTextColor(color);
			}
		}
	}

	/**
	 * Counts TIMEOUT events per team; any team other than home counts as away.
	 */
	public void updateTimeouts() {
		int home = 0, away = 0;
		for (DWFMatchEvent e : DWFManager.getMatchEvents(false)
				.filter(MatchEvent.TIMEOUT)) {
			if (e.getTeam() == DWFManager.getHomeTeam())
				home++;
			else
				away++;
		}
		setTextAnimated((TextView) findViewById(R.id.timeouts_home),
				String.valueOf(home));
		setTextAnimated((TextView) findViewById(R.id.timeouts_away),
				String.valueOf(away));
	}

	/**
	 * For Util.isKNZB matches a team shows its yellow icon when a YELLOW event without a member
	 * belongs to it, as the team buttons of the yellow dialog create. For Util.isNBB matches the
	 * period spinner is redrawn so its foul counts update.
	 */
	public void updateTeamCards() {
		if (Util.isKNZB(DWFManager.getMatch())) {
			boolean home = false;
			boolean away = false;
			for (DWFMatchEvent e : DWFManager.getMatchEvents(false).filter(
					MatchEvent.YELLOW)) {
				if (e.getMember() == null)
					if (e.getTeam() == DWFManager.getHomeTeam())
						home = true;
					else if (e.getTeam() == DWFManager.getAwayTeam())
						away = true;
			}
			findViewById(R.id.home_yellow).setVisibility(
					home ? View.VISIBLE : View.GONE);
			findViewById(R.id.away_yellow).setVisibility(
					away ? View.VISIBLE : View.GONE);
		} else if (Util.isNBB(DWFManager.getMatch()))
			periodAdapter.notifyDataSetChanged();
	}



	/**
	 * Offset for new events. In a non-playable period the latest playable period at or before
	 * periodIndex counts as finished, so its full playing time is returned, or 0 if none exists.
	 * Example: in a break after a first half of 1200, the result is 1200.
	 */
	public int getCurrentOffsetTime() {
		if (!getPeriod().isPlayable()) {
			for (int p = periodIndex; p >= 0; p--) {
				Period prev = ((Period) periodAdapter.getItem(p));
				if (prev.isPlayable())
					return prev.getPlayingTime(getUnionId());
			}
			return 0;
		} else
			return clock.getCurrentOffsetTime();
	}

	/**
	 * Finds the period where an event's penalty ends. Offset plus penalty time walks forward:
	 * while it exceeds the period's playing time, that time is subtracted and the walk moves to
	 * the next playable period; running past the end returns the last period. Example: offset 1100
	 * plus penalty 300 in a first half of 1200 is 1400, leaving 200 in the second half. The event
	 * must have a match event.
	 */
	private Period findPeriod(DWFMatchEvent matchEvent) {
		int p;
		for (p = 0; p < Period.getAllPeriods(getUnionId(),
				DWFManager.allowsPenalties(), DWFManager.hasExtraTime()).length; p++)
			if (Period.getAllPeriods(getUnionId(),
					DWFManager.allowsPenalties(), DWFManager.hasExtraTime())[p] == matchEvent
					.getPeriod())
				break;
		// unknown period: start from the first one
		if (p == Period.getAllPeriods(getUnionId(),
				DWFManager.allowsPenalties(), DWFManager.hasExtraTime()).length)
			p = 0;
		int offset = matchEvent.getOffsetTime() + matchEvent.getMatchEvent().getPenaltyTime();
		// For indices below the array length periodAdapter.getItem reads the same array, and the
		// loop returns before p reaches the trailing entry.
		while (((Period) periodAdapter.getItem(p)).getPlayingTime(getUnionId()) < offset) {
			offset -= ((Period) periodAdapter.getItem(p)).getPlayingTime(
					getUnionId());
			do
				p++;
			while (p != Period.getAllPeriods(getUnionId(),
							DWFManager.allowsPenalties(), DWFManager.hasExtraTime()).length
					&& !Period.getAllPeriods(getUnionId(),
								DWFManager.allowsPenalties(), DWFManager.hasExtraTime())[p].isPlayable());
			if (p == Period.getAllPeriods(getUnionId(),
					DWFManager.allowsPenalties(), DWFManager.hasExtraTime()).length)
				return Period.getAllPeriods(getUnionId(),
						DWFManager.allowsPenalties(), DWFManager.hasExtraTime())[p - 1];
		}
		return Period.getAllPeriods(getUnionId(),
				DWFManager.allowsPenalties(), DWFManager.hasExtraTime())[p];
	}

	/**
	 * Same walk as findPeriod, but returns the offset left inside the found period, 200 in
	 * findPeriod's example; running past the last period gives 0.
	 */
	private int getPeriodOffset(DWFMatchEvent matchEvent) {
		int p;
		for (p = 0; p < Period.getAllPeriods(getUnionId(),
				DWFManager.allowsPenalties(), DWFManager.hasExtraTime()).length; p++)
			if (Period.getAllPeriods(getUnionId(),
					DWFManager.allowsPenalties(), DWFManager.hasExtraTime())[p] == matchEvent
					.getPeriod())
				break;
		// unknown period: start from the first one
		if (p == Period.getAllPeriods(getUnionId(),
				DWFManager.allowsPenalties(), DWFManager.hasExtraTime()).length)
			p = 0;
		int offset = matchEvent.getOffsetTime() + matchEvent.getMatchEvent().getPenaltyTime();
		while (((Period) periodAdapter.getItem(p)).getPlayingTime(getUnionId()) < offset) {
			offset -= ((Period) periodAdapter.getItem(p)).getPlayingTime(
					getUnionId());
			do
				p++;
			while (p != Period.getAllPeriods(getUnionId(),
							DWFManager.allowsPenalties(), DWFManager.hasExtraTime()).length
					&& !Period.getAllPeriods(getUnionId(),
								DWFManager.allowsPenalties(), DWFManager.hasExtraTime())[p].isPlayable());
			if (p == Period.getAllPeriods(getUnionId(),
					DWFManager.allowsPenalties(), DWFManager.hasExtraTime()).length)
				return 0;
		}
		return offset;
	}

	/**
	 * Both moments become absolute match times, the period's start time plus the offset within it;
	 * the result is the penalty time minus the time since the event, negative once expired.
	 * Example: an event at 100 in a second half starting at 1200 is 1300; with the clock at 250 in
	 * that half, 150 has gone and a 300 penalty leaves 150.
	 */
	public int computePenaltyTime(DWFMatchEvent e) {
		int offset = getPeriodStartTime(e.getPeriod()) + e.getOffsetTime();
		int currOffset = getPeriodStartTime(getPeriod())
				+ getCurrentOffsetTime();
		int gone = currOffset - offset;
		return e.getMatchEvent().getPenaltyTime() - gone;
	}

	/**
	 * Sums the playing times of the playable periods before p; non-playable ones add nothing, and
	 * a p not in the list sums them all.
	 */
	private int getPeriodStartTime(Period p) {
		int result = 0;
		for (Period check : Period.getAllPeriods(getUnionId(),
				DWFManager.allowsPenalties(), DWFManager.hasExtraTime())) {
			if (check == p)
				break;
			if (check.isPlayable())
				result += check.getPlayingTime(getUnionId());
		}
		return result;
	}

	private String getUnionId() {
		return getLiveActivity().getMatch().getUnionId();
	}

	private DWFMatchEvents getSelectedEvents() {
		return getLiveActivity().getSelectedEvents();
	}

	/**
	 * Null while periodIndex points at the trailing match-status entry.
	 */
	public Period getPeriod() {
		return (Period) periodAdapter.getItem(periodIndex);
	}

	/**
	 * The cast throws ClassCastException for any other host and yields null once the fragment is
	 * detached.
	 */
	private DWFLiveActivity getLiveActivity() {
		return (DWFLiveActivity) getActivity();
	}

	/**
	 * Spectator tweet list adapter; it reads the fragment's tweets list directly, so setNewTweet
	 * must notify it after changing that list.
	 */
	class TweetAdapter extends RecyclerView.Adapter {

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindTweetHolder((TweetViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createTweetHolder(parent, viewType);
		}

		public long getItemId(int position) {
			return 0;
		}

		public TweetViewHolder createTweetHolder(ViewGroup parent, int type) {
			return new TweetViewHolder(parent);
		}

		/**
		 * Rows are filled only while the fragment is attached.
		 */
		public void bindTweetHolder(TweetViewHolder holder, final int position) {
			if (getActivity() != null)
				holder.fillWith(DWFLiveConsoleFragment.this, new TweetContainer(tweets.get(position), null), false);
		}

		/**
		 * Each count query also swaps between the list and the help text, so an empty list shows
		 * the hint.
		 */
		public int getItemCount() {
			findViewById(R.id.tweet_list).setVisibility(tweets.size() != 0 ? View.VISIBLE : View.GONE);
			findViewById(R.id.tweet_help).setVisibility(tweets.size() != 0 ? View.GONE : View.VISIBLE);
			return tweets.size();
		}
	}

	/**
	 * Match event list adapter: rows read events through getEventAt, and selection lives in the
	 * activity's selected events, mirrored in selectedRows for the flip animation.
	 */
	class MatchEventAdapter extends RecyclerView.Adapter {

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			bindEventHolder((MatchEventViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return createEventHolder(parent, viewType);
		}

		public long getItemId(int position) {
			return 0;
		}

		public MatchEventViewHolder createEventHolder(ViewGroup parent, int type) {
			return new MatchEventViewHolder(parent, true);
		}

		/**
		 * Fills a row and wires its tap to toggle selection, then draws the penalty, the fault
		 * flag, the selected or plain face and the incomplete highlight.
		 */
		public void bindEventHolder(final MatchEventViewHolder holder,
				final int position) {
			final DWFMatchEvent e = getEventAt(position);

			final View shirtNumber = holder.itemView
					.findViewById(R.id.shirt_number);
			final View back = holder.itemView.findViewById(R.id.back);
			final View person = holder.itemView.findViewById(R.id.person);
			holder.fillWith(DWFLiveConsoleFragment.this, e, DWFManager.getMatchEvents(false),
					DWFManager.getHomeTeam(), DWFManager.getAwayTeam(),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Spectators cannot select. A tap turns automatic selection off, adds
							// or removes the event by the row's stored flag, and flips the row.
							if (getLiveActivity().isSpectator())
								return;

							getLiveActivity().setAutomaticSelection(false);

							// The flag is keyed by the holder's current adapter position, which
							// may differ from the position the row was bound with.
							boolean selection = selectedRows.get(holder.getAdapterPosition());
							if (selection)
								getSelectedEvents().remove(e);
							else if (!getSelectedEvents().contains(e))
								getSelectedEvents().add(e);

							selectedRows.put(holder.getAdapterPosition(), !selection);
							animateSelection(person, e, shirtNumber, back, holder.getAdapterPosition(), selection);
						}
					}, false);

			holder.itemView.findViewById(R.id.penalty_container)
					.setVisibility(View.GONE);
			holder.itemView.findViewById(R.id.faults_flag).setVisibility(
					View.GONE);

			if (e.getMatchEvent() != null) {
				if (e.getMatchEvent().getPenaltyTime() > 0) {
					// In countdown mode the time left is formatted by DateUtils.formatElapsedTime
					// as seconds and hidden once it turns negative.
					if (penaltyCountdown) {
						int curTime = computePenaltyTime(e);
						holder.itemView.findViewById(R.id.penalty_container)
								.setVisibility(
										curTime >= 0 ? View.VISIBLE : View.GONE);
						((TextView) holder.itemView
								.findViewById(R.id.penalty_time))
								.setText(DateUtils.formatElapsedTime(curTime));
						((TextView) holder.itemView
								.findViewById(R.id.penalty_period))
								.setVisibility(View.GONE);
					} else if (e.getPeriod() != null) {
						// Otherwise the area shows where the penalty ends: the period from
						// findPeriod and, for a playable one, the formatted offset inside it from
						// getPeriodOffset; a non-playable end period leaves the time blank.
						holder.itemView.findViewById(R.id.penalty_container)
								.setVisibility(View.VISIBLE);
						final Period period = findPeriod(e);
						((TextView) holder.itemView
								.findViewById(R.id.penalty_time))
								.setText(period.isPlayable() ? clock
										.getFormattedTime(
												getPeriodOffset(e),
												period.getPlayingTime(getUnionId()))
										: "");
						((TextView) holder.itemView
								.findViewById(R.id.penalty_period))
								.setText(period.getTextId());
					}
				}
				// Foul-type events get the fault flag once their member's count up to this row
				// reaches 5 for Util.isNBB matches or 3 otherwise; SUMV, UMV and UMV4 always get
				// it.
				switch (e.getMatchEvent()) {
				case PERSONAL_FOUL:
				case TECHNICAL_FOUL:
				case TECHNICAL_FOUL_BENCH:
				case TECHNICAL_FOUL_COACH:
				case FIGHTING:
				case UNSPORTSMAN_LIKE_CONDUCT:
				case U20:
				case U20S:
				case S:
					if (e.getMember() != null
							&& countFaults(
									e.getMember(),
									position) >= (Util.isNBB(DWFManager.getMatch()) ? 5
									: 3))
						holder.itemView.findViewById(R.id.faults_flag)
								.setVisibility(View.VISIBLE);
					break;
				case SUMV:
				case UMV:
				case UMV4:
					holder.itemView.findViewById(R.id.faults_flag)
							.setVisibility(View.VISIBLE);
					break;
				default:
				}
			}
			// Reconciles the row with the activity's selection, which sync and notes clear
			// elsewhere; an out-of-date face is flipped with an animation, an up-to-date one is
			// drawn directly.
			if (getLiveActivity().getSelectedEvents().contains(e)) {
				if (!selectedRows.get(position)) {
					selectedRows.put(position, true);
					animateSelection(person, e, shirtNumber, back, position,
							false);
				} else {
					shirtNumber.setVisibility(View.GONE);
					back.setVisibility(View.VISIBLE);
					person.setBackgroundResource(getSelectedEvents().contains(e) ? R.color.grey_background_johan
							: R.color.transparent);
				}
			} else {
				if (selectedRows.get(position)) {
					selectedRows.put(position, false);
					animateSelection(person, e, shirtNumber, back, position,
							true);
				} else {
					shirtNumber.setVisibility(View.VISIBLE);
					back.setVisibility(View.GONE);
					selectedRows.put(position, false);
					person.setBackgroundResource(getSelectedEvents().contains(e) ? R.color.grey_background_johan
							: R.color.transparent);
				}
			}
			// Incomplete events, the ones incorrectEvents counts, get the primary colour.
			holder.itemView
					.setBackgroundResource(e.isIncomplete() ? R.color.primary
							: R.color.transparent);
		}

		/**
		 * Flips a row between its shirt-number face and its back face, reversed when deselecting,
		 * and updates the toolbar: sync from two selected events, notes for exactly one. The row
		 * background is set when the animation ends, from the selection at that moment.
		 */
		protected void animateSelection(final View layout,
				final DWFMatchEvent e, View front, View back, int position,
				boolean reverse) {
			ViewGroup container = (ViewGroup) front.getParent();
			FlipAnimation flipAnimation = new FlipAnimation(front, back);
			if (reverse)
				flipAnimation.reverse();
			findViewById(R.id.action_text).setVisibility(
					getSelectedEvents().size() != 0 ? View.GONE : View.VISIBLE);
			findViewById(R.id.action_row).setVisibility(
					getSelectedEvents().size() == 0 ? View.GONE : View.VISIBLE);
			findViewById(R.id.sync_button)
					.setVisibility(
							getSelectedEvents().size() < 2 ? View.GONE
									: View.VISIBLE);
			findViewById(R.id.notes_button)
					.setVisibility(
							getSelectedEvents().size() != 1 ? View.GONE
									: View.VISIBLE);
			((TextView) findViewById(R.id.delete_text)).setText(getString(
					R.string.items_selected,
					String.valueOf(getSelectedEvents().size())));

			flipAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					layout.setBackgroundResource(getSelectedEvents().contains(e) ? R.color.grey_background_johan
							: R.color.transparent);
				}
			});
			container.startAnimation(flipAnimation);
		}

		/**
		 * Counts the member's fault-type events, compared by identity, from index 0 to position in
		 * DWFManager.getMatchEvents(true), the list getEventAt reads. Example: a PERSONAL_FOUL at
		 * index 0 and a UMV at index 3 give 2 at position 3.
		 */
		private int countFaults(TeamMember member, int position) {
			int faults = 0;
			for (int e = 0; e <= position; e++) {
				DWFMatchEvent event = DWFManager.getMatchEvents(true).get(e);
				if (event.getMember() == member && event.getMatchEvent() != null)
					switch (event.getMatchEvent()) {
					case PERSONAL_FOUL:
					case TECHNICAL_FOUL:
					case TECHNICAL_FOUL_BENCH:
					case TECHNICAL_FOUL_COACH:
					case FIGHTING:
					case UNSPORTSMAN_LIKE_CONDUCT:
					case U20:
					case U20S:
					case S:
					case UMV4:
					case UMV:
					case SUMV:
						faults++;
					}
			}
			return faults;
		}

		public int getItemCount() {
			return DWFManager.getMatchEvents(false).size();
		}

		/**
		 * With scrollToLatest true the position maps directly; otherwise it is reversed, so with 5
		 * events position 0 reads index 4.
		 */
		public DWFMatchEvent getEventAt(int position) {
			return DWFManager.getMatchEvents(true).get(
					!scrollToLatest ? getItemCount() - position - 1 : position);
		}
	}

	public DWFLiveKeyboardView getKeyboard() {
		return keyboard;
	}

	/**
	 * Redraws the list and scrolls to the end, or the top when scrollToLatest is false.
	 */
	public void scrollToEnd() {
		( (RecyclerView) findViewById(R.id.match_events_list))
				.getAdapter().notifyDataSetChanged();
		( (RecyclerView) findViewById(R.id.match_events_list))
				.smoothScrollToPosition(scrollToLatest ? ( (RecyclerView) findViewById(R.id.match_events_list))
						.getAdapter().getItemCount() : 0);
	}

	/**
	 * Finds the event's row by identity and scrolls to the position after it; an event not in the
	 * list leaves it still.
	 */
	public void scrollTo(DWFMatchEvent e) {
		for (int i = 0; i < ( (RecyclerView) findViewById(R.id.match_events_list))
				.getAdapter().getItemCount(); i++) {
			if (e == ( (MatchEventAdapter) ( (RecyclerView) findViewById(R.id.match_events_list))
					.getAdapter()).getEventAt(i)) {
				( (RecyclerView) findViewById(R.id.match_events_list))
						.smoothScrollToPosition(i + 1);
				break;
			}
		}
	}

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing NavigationActivity in the task forward
	 * instead of starting another; forward=true goes along as an extra.
	 */
	private void openNavigation() {
		Intent intent = new Intent(getActivity(), NavigationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("forward", true);
		startActivity(intent);
	}

	public boolean isAutomatic() {
		return automatic;
	}

	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}

	/**
	 * Stores the flag and shows either the automatic clock and period labels or the manual editor,
	 * by automatic. back_to_automatic is hidden in both cases; only editClock shows it, when
	 * connected.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;

		final View approveClock = findViewById(R.id.approve_clock);
		final View backToAutomatic = findViewById(R.id.back_to_automatic);
		final View editClock = findViewById(R.id.edit_clock);

		final TextView periodText = (TextView) findViewById(R.id.period);
		final View clockEditContainer = findViewById(R.id.clock_edit_container);
		final Spinner periodEdit = (Spinner) findViewById(R.id.period_edit);

		final TextView clockText = (TextView) findViewById(R.id.clock_text);

		if (automatic) {
			clockText.setVisibility(View.VISIBLE);
			editClock.setVisibility(View.VISIBLE);
			approveClock.setVisibility(View.GONE);
			periodEdit.setVisibility(View.GONE);
			periodText.setVisibility(View.VISIBLE);
			clockEditContainer.setVisibility(View.GONE);
			backToAutomatic.setVisibility(View.GONE);
		} else {
			clockText.setVisibility(View.GONE);
			editClock.setVisibility(View.GONE);
			approveClock.setVisibility(View.VISIBLE);
			periodEdit.setVisibility(View.VISIBLE);
			// The spinner is put back on periodIndex whenever the editor is shown.
			periodEdit.setSelection(periodIndex);
			periodText.setVisibility(View.GONE);
			clockEditContainer.setVisibility(View.VISIBLE);
			backToAutomatic.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the bundle for editClock and updateScore, applies its count direction and shows its
	 * time and period; the text is minutes, a colon and two-digit seconds, so 12 and 5 give
	 * "12:05".
	 */
	public void updateAutomaticTime(Bundle bundle) {
		automaticBundle = bundle;
		clock.setCountDirection(bundle.getBoolean("isDescending"));

		final TextView clockText = (TextView) getRoot().findViewById(
				R.id.clock_text);
		final TextView periodText = (TextView) getRoot().findViewById(
				R.id.period);
		clockText.setText(bundle.getInt("clockMinutes", 0)
				+ ":"
				+ (bundle.getInt("clockSeconds", 0) < 10 ? "0"
						+ bundle.getInt("clockSeconds", 0)
						: bundle.getInt("clockSeconds", 0)));
		try {
			// The bundle's period is a 1-based index into the playable periods, default 1; any
			// exception, such as an index outside that list, is swallowed, leaving label and
			// colour as they were.
			Period p = Period.getPlayPeriods(getUnionId(),
					DWFManager.allowsPenalties(), DWFManager.hasExtraTime())[bundle.getInt("period", 1) - 1];
			periodText.setText(p.getTextId());
			int playTime = p.getPlayingTime(getUnionId());
			// The clock turns the primary colour once the bundle time passes the period's playing
			// time: 12:05 is 725, over a playing time of 600 but not of 1200.
			int automaticTime = 60 * bundle.getInt("clockMinutes", 0) + bundle.getInt("clockSeconds", 0);

			boolean withinTime = playTime >= automaticTime;
			clockText.setTextColor(getActivity().getResources().getColor(
					withinTime ? R.color.grey_text_johan : R.color.primary));
		} catch (Exception e) {

		}

		// Redrawn so the score colour reflects the new bundle.
		updateScore();
	}

	/**
	 * Callable from any thread: the change is posted to the UI thread, and a detached fragment
	 * does nothing.
	 */
	public void setLoading(final boolean loading) {
		final Activity activity = getLiveActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.loading_live).setVisibility(
							loading ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	/**
	 * Highlights the turn button, visible while the tweet face is up, to signal new live content;
	 * padding is kept across the background change as in initUI.
	 */
	public void setNewLiveContent() {
		if (findViewById(R.id.turn).getVisibility() == View.VISIBLE) {
			int paddingLeft = findViewById(R.id.turn).getPaddingLeft();
			int paddingRight = findViewById(R.id.turn).getPaddingRight();
			int paddingBottom = findViewById(R.id.turn).getPaddingBottom();
			int paddingTop = findViewById(R.id.turn).getPaddingTop();
			findViewById(R.id.turn).setBackgroundResource(R.drawable.circle_blue_filled);
			findViewById(R.id.turn).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			findViewById(R.id.turn).startAnimation(AnimationUtils.loadAnimation(getLiveActivity(), R.anim.scale));
		}
	}

	/**
	 * Ignores a tweet whose id is already listed. Otherwise it is added, the list sorted newest
	 * first, the twitter button highlighted if the front face is up, and the list scrolled to the
	 * top. Needs spectator mode, where initUI creates tweetAdapter.
	 */
	public void setNewTweet(Tweet tweet) {
		for (Tweet t : tweets)
			if (t.id == tweet.id)
				return;
		tweets.add(0, tweet);
		Collections.sort(tweets, new Comparator() {
			@Override
			public int compare(Object object, Object object2) {
				return compareTweets((Tweet) object, (Tweet) object2);
			}

			// Descending by creation timestamp, so the newest tweet sorts first; equal timestamps
			// compare as 0.
			public int compareTweets(Tweet o1, Tweet o2) {
				long t1 = TweetContainer.toTimestamp(o1.createdAt);
				long t2 = TweetContainer.toTimestamp(o2.createdAt);
				if (t1 > t2) {
					return -1;
				} else if (t1 < t2) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		if (findViewById(R.id.twitter).getVisibility() == View.VISIBLE) {
			int paddingLeft = findViewById(R.id.twitter).getPaddingLeft();
			int paddingRight = findViewById(R.id.twitter).getPaddingRight();
			int paddingBottom = findViewById(R.id.twitter).getPaddingBottom();
			int paddingTop = findViewById(R.id.twitter).getPaddingTop();
			findViewById(R.id.twitter).setBackgroundResource(R.drawable.circle_blue_filled);
			findViewById(R.id.twitter).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			findViewById(R.id.twitter).startAnimation(AnimationUtils.loadAnimation(getLiveActivity(), R.anim.scale));
		}
		tweetAdapter.notifyDataSetChanged();
		((RecyclerView) findViewById(R.id.tweet_list)).smoothScrollToPosition(0);
	}
}
