/*
 * Binds one team member to a list row in two modes: fillWithLive draws the live match card and
 * fillWith draws the lineup or edit row. The live card works out its goals and fault badges by
 * counting the member's events in DWFManager's match events, with separate rules for KNZB and NBB
 * unions. For KNZB players who are not spectators, a long press flips the card to an editable back
 * side. A two-digit entry or the console keyboard's done key then applies the new cap number,
 * swaps it with any team mate who already wears it, and records CAP_NUMBER_CHANGE events once the
 * flip-back animation ends. fillWith calls the parent binding first and then adds shirt-number
 * styling and a function label with identification suffixes.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.DWFMatchEvent;
import com.priverix.sportlinked.dwf.live.DWFLiveActivity;
import com.priverix.sportlinked.dwf.live.DWFLiveConsoleFragment;
import com.priverix.sportlinked.dwf.live.DWFLiveKeyboardView;
import com.priverix.sportlinked.dwf.live.DWFLiveTeamFragment;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberDWF;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Locale;

public class TeamMemberDWFViewHolder extends TeamMemberPlayAuthorizationViewHolder {

	// On the holder, so the listener of a later bind removes a watcher an earlier one left.
	private TextWatcher textWatcher;

	public TeamMemberDWFViewHolder(int resource, ViewGroup parent) {
		super(resource, parent);
	}
	
	/**
	 * Only this constructor sets forceShowImage; fillWith uses that flag to decide whether the
	 * birth date, person id and age class views are shown.
	 */
	public TeamMemberDWFViewHolder(int resource, ViewGroup parent, boolean forceShowImage) {
		super(resource, parent);
		this.forceShowImage = forceShowImage;
	}
	
	public TeamMemberDWFViewHolder(ViewGroup parent, boolean showLogo) {
		super(parent, showLogo, true);
	}

	public TeamMemberDWFViewHolder(ViewGroup parent, int resource, boolean showLogo) {
		super(parent, resource, showLogo, true);
	}

	/**
	 * Fills the live card for one member and, unless the host activity is in spectator mode,
	 * attaches the click, long-press and flip handlers. The fragment must be hosted in a
	 * DWFLiveActivity, because its activity is cast to that type.
	 */
	public void fillWithLive(final DWFLiveTeamFragment fragment, final TeamMemberDWF member, final boolean home) {
		((TextView) itemView.findViewById(R.id.first_name)).setText(member.getFirstName(true));
		((TextView) itemView.findViewById(R.id.last_name)).setText(member.getLastName(true).toUpperCase(Locale.ENGLISH));
		((TextView) itemView.findViewById(R.id.function)).setText(member.getFunction() == null ? "" : fragment.getString(member.getFunction().getTextId(member.getUnionId())).toLowerCase(Locale.ENGLISH));
		// Staff are always marked as played, so the inactive overlay set just below is never shown
		// for them.
		if(member.isStaff()) {
			member.setHasPlayed(true);
		}
		itemView.findViewById(R.id.inactive).setVisibility(member.hasPlayed() ? View.GONE : View.VISIBLE);
		if(!((DWFLiveActivity) fragment.getActivity()).isSpectator()) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.setTeamMember(member);
				}
			});
		}
		itemView.findViewById(R.id.shirt_number).setVisibility(member.isStaff() ? View.GONE : View.VISIBLE);
		itemView.findViewById(R.id.image).setVisibility(member.isStaff() ? View.VISIBLE : View.GONE);
		if(member.isStaff()) {
			member.fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), false, false);
			// Staff get only card badges: a yellow or red container is shown when at least one
			// event of that kind is counted for them.
			itemView.findViewById(R.id.yellow_container).setVisibility(DWFManager.getMatchEvents(false).count(MatchEvent.YELLOW, member) > 0 ? View.VISIBLE : View.GONE);
			itemView.findViewById(R.id.red_container).setVisibility(DWFManager.getMatchEvents(false).count(MatchEvent.RED, member) > 0 ? View.VISIBLE : View.GONE);
		} else {
			if(Util.isKNZB(member)) {
				// Under KNZB, keepers get a red background with white text; other players get grey
				// on home teams and blue on away teams. For other unions only the home or away
				// colour applies.
				itemView.findViewById(R.id.shirt_number).setBackgroundResource(member.getFunction() == Function.KEEPER ? R.color.red_dark : home ? R.color.grey_separator_johan : R.color.blue_dark);
				((TextView) itemView.findViewById(R.id.shirt_number)).setTextColor(fragment.getResources().getColor(member.getFunction() == Function.KEEPER ? R.color.white : home ? R.color.grey_text_johan : R.color.white));
			} else {
				itemView.findViewById(R.id.shirt_number).setBackgroundResource(home ? R.color.grey_separator_johan : R.color.blue_dark);
				((TextView) itemView.findViewById(R.id.shirt_number)).setTextColor(fragment.getResources().getColor(home ? R.color.grey_text_johan : R.color.white));
			}
			((TextView) itemView.findViewById(R.id.shirt_number)).setText(member.getShirtNumber() >= 0 ? String.valueOf(member.getShirtNumber()) : fragment.getString(R.string.question_mark));
			((TextView) itemView.findViewById(R.id.back_shirt_number)).setText(member.getShirtNumber() >= 0 ? String.valueOf(member.getShirtNumber()) : fragment.getString(R.string.question_mark));
			// A negative shirt number means unknown, so the front and back show the question-mark
			// string.
			itemView.findViewById(R.id.is_captain).setVisibility(member.isCaptain() ? View.VISIBLE : View.GONE);

			if(Util.isKNZB(member)) {
				int goals = DWFManager.getMatchEvents(false).count(MatchEvent.GOAL, member);
				int ownGoals = DWFManager.getMatchEvents(false).count(MatchEvent.OWN_GOAL, member);
				((TextView) itemView.findViewById(R.id.goals)).setText(String.valueOf(goals) + (ownGoals > 0 ? " (" + ownGoals + ")" : ""));
				// The goals container is made INVISIBLE rather than GONE, so it keeps its space,
				// while the faults container below collapses. With 3 goals and 1 own goal, for
				// example, the text reads "3 (1)".
				itemView.findViewById(R.id.goals_container).setVisibility(goals > 0 || ownGoals > 0 ? View.VISIBLE : View.INVISIBLE);

				// Six KNZB fault event types are added together. The flag check below counts UMV,
				// UMV4 and SUMV a second time on their own.
				int faults = DWFManager.getMatchEvents(false).count(MatchEvent.U20, member) + DWFManager.getMatchEvents(false).count(MatchEvent.U20S, member) + DWFManager.getMatchEvents(false).count(MatchEvent.S, member) + DWFManager.getMatchEvents(false).count(MatchEvent.SUMV, member) + DWFManager.getMatchEvents(false).count(MatchEvent.UMV, member) + DWFManager.getMatchEvents(false).count(MatchEvent.UMV4, member);
				String faultsS = "";
				if(faults > 0) {
					faultsS = String.valueOf(faults);
				}
				// Flag on any UMV/UMV4/SUMV or on three or more faults
				if(DWFManager.getMatchEvents(false).count(MatchEvent.UMV, member) + DWFManager.getMatchEvents(false).count(MatchEvent.UMV4, member) + DWFManager.getMatchEvents(false).count(MatchEvent.SUMV, member) > 0 || faults >= 3) {
					itemView.findViewById(R.id.faults_flag).setVisibility(View.VISIBLE);
				} else {
					itemView.findViewById(R.id.faults_flag).setVisibility(View.GONE);
				}
				((TextView) itemView.findViewById(R.id.faults)).setText(faultsS);
				// faultsS stays empty when there are zero faults, so the container hides instead
				// of showing "0".
				itemView.findViewById(R.id.faults_container).setVisibility(Util.isEmpty(faultsS) ? View.GONE : View.VISIBLE);
			} else if(Util.isNBB(member)) {
				// Points are weighted by event type. For example, 2 free throws, 3 two-pointers
				// and 1 three-pointer give 2 + 6 + 3 = 11.
				int goals = DWFManager.getMatchEvents(false).count(MatchEvent.FREE_THROW, member) + DWFManager.getMatchEvents(false).count(MatchEvent.TWO_POINTS, member) * 2 + DWFManager.getMatchEvents(false).count(MatchEvent.THREE_POINTS, member) * 3;
				((TextView) itemView.findViewById(R.id.goals)).setText(String.valueOf(goals));
				itemView.findViewById(R.id.goals_container).setVisibility(goals > 0 ? View.VISIBLE : View.INVISIBLE);

				int faults = DWFManager.getMatchEvents(false).count(MatchEvent.PERSONAL_FOUL, member) + DWFManager.getMatchEvents(false).count(MatchEvent.TECHNICAL_FOUL, member) + DWFManager.getMatchEvents(false).count(MatchEvent.TECHNICAL_FOUL_BENCH, member) + DWFManager.getMatchEvents(false).count(MatchEvent.TECHNICAL_FOUL_COACH, member) + DWFManager.getMatchEvents(false).count(MatchEvent.FIGHTING, member) + DWFManager.getMatchEvents(false).count(MatchEvent.UNSPORTSMAN_LIKE_CONDUCT, member);
				String faultsS = "";
				if(faults > 0) {
					faultsS = String.valueOf(faults);
				}
				((TextView) itemView.findViewById(R.id.faults)).setText(faultsS);
				// Under NBB the flag appears once five or more fouls of the six summed types are
				// counted.
				itemView.findViewById(R.id.faults_flag).setVisibility(faults >= 5 ? View.VISIBLE : View.GONE);
				itemView.findViewById(R.id.faults_container).setVisibility(Util.isEmpty(faultsS) ? View.GONE : View.VISIBLE);
				
				itemView.findViewById(R.id.disqualification_container).setVisibility(DWFManager.getMatchEvents(false).count(MatchEvent.DISQUALIFICATION, member) > 0 ? View.VISIBLE : View.GONE);
			}
			// The injury badge is set for every non-staff member, whatever the union.
			itemView.findViewById(R.id.injury_container).setVisibility(DWFManager.getMatchEvents(false).count(MatchEvent.INJURY, member) > 0 ? View.VISIBLE : View.GONE);

			final View shirtNumberView = itemView.findViewById(R.id.shirt_number);
			final View backShirtNumberView = itemView.findViewById(R.id.back_shirt_number);

			// When the back side loses focus while it is still visible, the card flips back to the
			// front with no animation listener.
			backShirtNumberView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean b) {
					if(!b && backShirtNumberView.getVisibility() == View.VISIBLE) {
						fragment.flipCard(itemView, member, shirtNumberView, backShirtNumberView, null);
					}
				}
			});

			if(!((DWFLiveActivity) fragment.getActivity()).isSpectator()) {
				itemView.findViewById(R.id.inactive).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the inactive overlay marks the member as played; the long press
						// on the whole row further down undoes this.
						v.setVisibility(View.GONE);
						member.setHasPlayed(true);
					}
				});

				itemView.findViewById(R.id.flip_container).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.setTeamMember(member);
					}
				});

				// The flip-to-edit long press is only wired for KNZB members.
				if(Util.isKNZB(member)) {
					itemView.findViewById(R.id.flip_container).setOnLongClickListener(new View.OnLongClickListener() {
						// Reads the typed number, then either rejects it or applies it, and
						// finally flips the card back. It is reached both from the keyboard's done
						// callback and from the text watcher once two digits are typed.
						public void applyShirtNumber() {
							// Clearing focus while the back side is visible sets off the focus
							// listener above, which can flip the card back.
							backShirtNumberView.clearFocus();
							((DWFLiveConsoleFragment) fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.console)).getKeyboard().hideCustomKeyboard();
							// Empty or non-numeric input leaves the value at -1, so the member's
							// number becomes unknown.
							int shirtNumber = -1;
							try {
								shirtNumber = Integer.parseInt(((EditText) itemView.findViewById(R.id.back_shirt_number)).getText().toString());
							} catch (Exception ex) {
							}
							((EditText) itemView.findViewById(R.id.back_shirt_number)).removeTextChangedListener(textWatcher);
							// Above 15 an alert is shown and nothing about the member or team is
							// changed.
							if(Util.isKNZB(DWFManager.getTeam(home)) && shirtNumber > 15) {
								Util.showText(fragment.getActivity(), R.string.knzb_no_cap_number_above_15, Style.ALERT);
							} else {
								// Both events are built up front. otherEvent only gets a match
								// event if a team mate's number is swapped, and the check in
								// onAnimationEnd relies on that.
								final DWFMatchEvent otherEvent = new DWFMatchEvent(DWFManager.getMatch());
								final DWFMatchEvent selfEvent = new DWFMatchEvent(DWFManager.getMatch());

								int shirtNumberOld = member.getShirtNumber();
								member.setShirtNumber(shirtNumber);
								// A team mate already wearing the new number gets the old one, and their functions are swapped
								for(TeamMember otherMember : DWFManager.getTeam(home)) {
									if(member != otherMember) {
										// The check on shirtNumber >= 0 means clearing a number to
										// unknown never swaps with other members whose number is
										// also unknown. For example, if member A goes from 7 to 4
										// and team mate B wore 4, B gets 7 and the events read
										// "4→7" for B and "7→4" for A.
										if(shirtNumber >= 0 && otherMember.getShirtNumber() == shirtNumber) {
											otherMember.setShirtNumber(shirtNumberOld);
											otherEvent.setMember(otherMember);
											otherEvent.setTeam(DWFManager.getTeam(home));
											otherEvent.setMatchEvent(MatchEvent.CAP_NUMBER_CHANGE);
											otherEvent.setEventDescription(shirtNumber + "→" + (shirtNumberOld < 0 ? "?" : shirtNumberOld));
											// Functions are swapped together with the numbers, so
											// a keeper who gives up the keeper's number passes the
											// keeper role on with it.
											if(otherMember.getFunction() != member.getFunction()) {
												Function function = otherMember.getFunction();
												otherMember.setFunction(member.getFunction());
												member.setFunction(function);
											}
										}
									}
								}
								if(Util.isKNZB(member)) {
									// Cap 1 makes the member a keeper. Unknown (-1) and 13 keep
									// whatever function the member has, and every other number
									// makes them a player. fillWith applies the same rule.
									if(member.getShirtNumber() == 1) {
										member.setFunction(Function.KEEPER);
									} else {
										if(member.getShirtNumber() != -1 && member.getShirtNumber() != 1 && member.getShirtNumber() != 13) {
											member.setFunction(Function.PLAYER);
										}
									}
								}
								selfEvent.setMember(member);
								selfEvent.setTeam(DWFManager.getTeam(home));
								selfEvent.setMatchEvent(MatchEvent.CAP_NUMBER_CHANGE);
								selfEvent.setEventDescription((shirtNumberOld < 0 ? "?" : shirtNumberOld) + "→" + shirtNumber);
								// The member's number is already changed at this point. If the
								// fragment has no activity, the card is not redrawn and no events
								// are added.
								final Activity activity = fragment.getActivity();
								if(activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											((TextView) itemView.findViewById(R.id.shirt_number)).setText(member.getShirtNumber() >= 0 ? String.valueOf(member.getShirtNumber()) : fragment.getString(R.string.question_mark));
											if(backShirtNumberView.getVisibility() == View.VISIBLE) {
												if(backShirtNumberView.hasFocus()) {
													backShirtNumberView.clearFocus();
												}
												// The back side is made unfocusable before flipping,
												// so it cannot take focus again while hidden.
												// onLongClick turns this back on.
												backShirtNumberView.setFocusable(false);
												backShirtNumberView.setFocusableInTouchMode(false);
												fragment.flipCard(itemView, member, shirtNumberView, backShirtNumberView, new Animation.AnimationListener() {
													@Override
													public void onAnimationStart(Animation animation) {
													}

													@Override
													public void onAnimationRepeat(Animation animation) {
													}

													@Override
													public void onAnimationEnd(Animation animation) {
														// The UI is refreshed first. Then the selection is
														// replaced by the member's own event, and any event
														// for a swapped team mate is added after it with the
														// false flag.
														fragment.updateUI();
														if(selfEvent != null) {
															((DWFLiveActivity) fragment.getActivity()).getSelectedEvents().clear();
															((DWFLiveActivity) fragment.getActivity()).addEvent(selfEvent);
														}
														if(otherEvent != null && otherEvent.getMatchEvent() != null) {
															((DWFLiveActivity) fragment.getActivity()).addEvent(otherEvent, false);
														}
													}
												});
											}
										}
									});
								}
							}
						}

						@Override
						public boolean onLongClick(View view) {
							// Flips to the back side and, once the animation ends, makes it
							// editable and ties it to the console's custom keyboard. Returning
							// true consumes the long press.
							fragment.flipCard(itemView, member, shirtNumberView, backShirtNumberView, new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									backShirtNumberView.setFocusable(true);
									backShirtNumberView.setFocusableInTouchMode(true);
									// The back view takes focus before the keyboard is registered,
									// so losing this focus later is what flips the card back.
									backShirtNumberView.requestFocus();
									((DWFLiveConsoleFragment) ((DWFLiveActivity) fragment.getActivity()).getSupportFragmentManager().findFragmentById(R.id.console)).getKeyboard().registerEditText((EditText) backShirtNumberView, new DWFLiveKeyboardView.Listener() {
										@Override
										public void done() {
											applyShirtNumber();
										}
									});
									((DWFLiveConsoleFragment) ((DWFLiveActivity) fragment.getActivity()).getSupportFragmentManager().findFragmentById(R.id.console)).getKeyboard().showCustomKeyboard(backShirtNumberView);
									// Apply automatically once two digits have been entered
									((EditText) itemView.findViewById(R.id.back_shirt_number)).removeTextChangedListener(textWatcher);
									// Any watcher left from an earlier flip was removed on the
									// line above, so only one watcher calls applyShirtNumber per
									// edit.
									textWatcher = new TextWatcher() {
										@Override
										public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
										}

										@Override
										public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
										}

										@Override
										public void afterTextChanged(Editable editable) {
											// Fires when the text is exactly two characters long;
											// a one-digit number has to be confirmed with the
											// keyboard's done key.
											if(editable.length() == 2) {
												applyShirtNumber();
											}
										}
									};
									((EditText) itemView.findViewById(R.id.back_shirt_number)).addTextChangedListener(textWatcher);
								}
							});
							return true;
						}
					});
				}

				// A long press on the row marks the member as not played again, but only if no
				// match event refers to them; otherwise an alert is shown and the state stays as
				// it is.
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if(DWFManager.getMatchEvents(false).filter(member).size() == 0) {
							member.setHasPlayed(false);
							itemView.findViewById(R.id.inactive).setVisibility(View.VISIBLE);
						} else {
							Util.showText(fragment.getActivity(), R.string.has_match_events_attached, Style.ALERT);
						}
						return true;
					}
				});
			}
		}
	}
	
	/**
	 * Lineup binding: the parent fills the shared fields first. Then either the play-authorization
	 * views or the shirt-number edit actions are shown, and a function label with identification
	 * suffixes is built.
	 */
	public void fillWith(final Fragment fragment, TeamMemberDWF item, boolean showPlayAuthorization, boolean shirtNumberEditable, boolean read, boolean home, User user, View.OnClickListener playAuthorizationViewClickListener) {
		super.fillWith(fragment, item, shirtNumberEditable, playAuthorizationViewClickListener);
		if(showPlayAuthorization) {
			fillWithPlayAuthorization(fragment, DWFManager.getTeam(home), item, DWFManager.getMatch(), shirtNumberEditable, playAuthorizationViewClickListener);
		} else {
			LinearLayout actionView = (LinearLayout) itemView.findViewById(R.id.actionview);
			// actions_dwf is inflated only when the shirt-number editor is not already in the
			// action view, so rebinding a recycled row does not inflate it again.
			if(actionView != null && actionView.findViewById(R.id.shirt_number_edit) == null) {
				actionView.removeAllViews();
				LayoutInflater.from(itemView.getContext()).inflate(R.layout.actions_dwf, actionView, true);
			}
			final TextView shirtNumberEdit = (TextView) itemView.findViewById(R.id.shirt_number_edit);
			LinearLayout shirtNumberContainer = (LinearLayout) itemView.findViewById(R.id.shirt_number_container);
			// Staff have no shirt number, so their number container is hidden. In read mode the
			// editor is disabled.
			shirtNumberContainer.setVisibility(item.isStaff() ? View.GONE : View.VISIBLE);
			shirtNumberContainer.setEnabled(!read);
			shirtNumberEdit.setEnabled(!read);
			// An unknown (negative) number is shown as empty, so the edit field's hint is visible.
			shirtNumberEdit.setText(item.getShirtNumber() >= 0 ? String.valueOf(item.getShirtNumber()) : "");
			shirtNumberContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shirtNumberEdit.requestFocus();
					((InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(shirtNumberEdit, 0);
				}
			});
			// Applies the same keeper rule as the live card before colouring, so a member on cap 1
			// is already styled as a keeper.
			if(Util.isKNZB(item.getUnionId())) {
				if(item.getShirtNumber() == 1) {
					item.setFunction(Function.KEEPER);
				} else {
					if(item.getShirtNumber() != -1 && item.getShirtNumber() != 1 && item.getShirtNumber() != 13) {
						item.setFunction(Function.PLAYER);
					}
				}
				shirtNumberEdit.setBackgroundResource(item.getFunction() == Function.KEEPER ? R.color.red_dark : home ? R.color.grey_separator_johan : R.color.blue_dark);
				shirtNumberEdit.setTextColor(fragment.getResources().getColor(item.getFunction() == Function.KEEPER ? R.color.white : home ? R.color.grey_text_johan : R.color.white));
				shirtNumberEdit.setHintTextColor(fragment.getResources().getColor(item.getFunction() == Function.KEEPER ? R.color.white : home ? R.color.text_secondary : R.color.white));
			} else if(Util.isNBB(item.getUnionId())) {
				shirtNumberEdit.setBackgroundResource(home ? R.color.grey_separator_johan : R.color.blue_dark);
				shirtNumberEdit.setTextColor(fragment.getResources().getColor(home ? R.color.grey_text_johan : R.color.white));
				shirtNumberEdit.setHintTextColor(fragment.getResources().getColor(home ? R.color.text_secondary : R.color.white));
			}
			itemView.findViewById(R.id.is_captain).setVisibility(item.isCaptain() ? View.VISIBLE : View.GONE);
		}
		
		String functie = "";
		if (item.getFunction() == null ) {
    		functie = "";
		} else {
    		functie = fragment.getString(item.getFunction().getTextId(DWFManager.getMatch().getUnionId())).toLowerCase(Locale.ENGLISH);
    	}

		// For KNZB a "no identification" suffix is added only when identification is mandatory,
		// the user is authorized for the team lock, and the member has neither identification nor
		// a players pass.
		if(Util.isKNZB(item.getUnionId())) {
			if(DWFManager.hasMandatoryIdentification() && DWFManager.isTeamLockAuthorized(user)) {
				if(!item.hasIdentification() && item.hasPlayersPass() == 0) {
					functie += " (" + fragment.getString(R.string.no_identification).toLowerCase(Locale.ENGLISH) + ")";
				}
			}
		}
		// Under the same two conditions, KNKV always adds one of three suffixes: no
		// identification, identification (without a pass), or players pass.
		if(Util.isKNKV(item.getUnionId())) {
			if(DWFManager.hasMandatoryIdentification() && DWFManager.isTeamLockAuthorized(user)) {
				if(item.hasPlayersPass() == 0 && !item.hasIdentification()) {
					functie += " (" + fragment.getString(R.string.no_identification).toLowerCase(Locale.ENGLISH) + ")";
				} else if(item.hasPlayersPass() == 0 && item.hasIdentification()) {
					functie += " (" + fragment.getString(R.string.identification).toLowerCase(Locale.ENGLISH) + ")";
				} else {
					functie += " (" + fragment.getString(R.string.playerspass).toLowerCase(Locale.ENGLISH) + ")";
				}
			}
		}

		// The text "POINTS" is removed and the rest is read as an integer tenths value, so
		// "POINTS35" is shown as 3.5. If the remainder is not an integer, Integer.parseInt throws.
		if(Util.isNBB(item.getUnionId()) && item.getDisabledClassification() != null) {
			functie = functie + " " + (Integer.parseInt(item.getDisabledClassification().replace("POINTS", "")) / 10f);
		} 
		
		((TextView) itemView.findViewById(R.id.function)).setText(functie);
		
		// The extra detail views are optional in the layouts, so each one is checked for null and
		// shown only when forceShowImage is set.
		if (itemView.findViewById(R.id.birthdate)!=null && forceShowImage) {
			itemView.findViewById(R.id.birthdate).setVisibility(View.VISIBLE);
			final String birthDate = DateUtil.getFormattedBirthDay(item.getBirthDate());
			((TextView)itemView.findViewById(R.id.birthdate)).setText(birthDate);
		}

		if (itemView.findViewById(R.id.personid)!=null && forceShowImage) {
			itemView.findViewById(R.id.personid).setVisibility(View.VISIBLE);
			((TextView)itemView.findViewById(R.id.personid)).setText(item.getPersonId());
		}

		if (itemView.findViewById(R.id.ageclass)!=null && forceShowImage) {
			itemView.findViewById(R.id.ageclass).setVisibility(View.VISIBLE);
			((TextView)itemView.findViewById(R.id.ageclass)).setText(item.getAgeClass());
		}

		// The team's club logo is loaded for whichever side, home or away, this row belongs to.
		if(itemView.findViewById(R.id.club_logo) != null) {
			DWFManager.getTeam(home).fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.club_logo), false);
		}
	}

}
