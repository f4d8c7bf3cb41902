/*
 * Shows a volunteer task, either on its own or tied to one scheduled program item, as a header of
 * task details above a list of the task manager and the participants. setArguments decides which
 * of the two kinds of task is shown, and refreshImpl loads the participant group into
 * volunteerGroup, which the adapter's sections read again on every rebind. Tapping a volunteer
 * flips its card and adds it to selectedVolunteers, which starts a contextual action mode offering
 * SMS, mail and, for the task manager, deletion. Empty slots, withdraw buttons and confirmation
 * dialogs start web service calls. Each result is saved to the cache, assigned to volunteerGroup
 * on the UI thread and redrawn through refreshViews.
 */
package com.priverix.sportlinked.volunteer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.ClubPerson;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemVolunteerTask;
import com.priverix.sportlinked.model.Volunteer;
import com.priverix.sportlinked.model.VolunteerGroup;
import com.priverix.sportlinked.model.VolunteerTask;
import com.priverix.sportlinked.program.ProgramFragment;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.FlipAnimation;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.RecyclerViewAdapterSection;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.AdViewHolder;
import com.priverix.sportlinked.viewholder.VolunteerViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds one task plus its loaded participants. When programItemTask is null the fragment shows the
 * general task: header dates, status labels, action buttons, slot padding and deletion are all
 * switched off in that case.
 */
public class VolunteerTaskDetailsFragment extends RefreshFragment implements DetailFragment {
	/**
	 * Participants returned by the last load or web service call. It is null until the first
	 * successful load, and the participant section then shows no rows.
	 */
	private VolunteerGroup volunteerGroup;
	private VolunteerTask volunteerTask;
	/**
	 * Set only when the arguments carry a program item. Its presence turns on every per-occurrence
	 * feature in this class.
	 */
	private ProgramItemVolunteerTask programItemTask;
	/**
	 * Volunteers picked by flipping their cards. It drives the action mode, the row highlight and
	 * which face of each card is shown after a rebind.
	 */
	private List<Volunteer> selectedVolunteers = new ArrayList<>();
	/**
	 * Filled from the logged-in user in initUIAfterRefresh and compared against volunteers and the
	 * task manager to decide which buttons appear.
	 */
	private Person person;

	@Override
	public int getTitle() {
		return R.string.volunteer_task_details;
	}

	/**
	 * Returns null when no task could be read from the arguments.
	 */
	@Override
	public String getDynamicTitle() {
		return volunteerTask == null ? null : volunteerTask.getTitle();
	}

	/**
	 * A program item in the bundle takes precedence, and the task is then taken from it. Otherwise
	 * the task is read directly from the same bundle.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		programItemTask = ProgramItemVolunteerTask.fromBundle(args);
		if (programItemTask != null) volunteerTask = programItemTask.getTask();
		else volunteerTask = VolunteerTask.fromBundle(args);
	}

	@Override
	public int getRootLayout() {
		return R.layout.fragment_volunteer_task_details;
	}

	/**
	 * The RecyclerView is configured only while attached to an activity, because it needs that
	 * activity for the layout manager and the divider. Nested scrolling is disabled, presumably so
	 * the list scrolls together with its surrounding layout.
	 */
	@Override
	public void initUIAfterRefresh() {
		person = (Person) getUser();
		if (getActivity() != null) {
			((RecyclerView) findViewById(R.id.volunteers)).setNestedScrollingEnabled(false);
			((RecyclerView) findViewById(R.id.volunteers)).setLayoutManager(new LinearLayoutManager(getActivity()));
			((RecyclerView) findViewById(R.id.volunteers)).setAdapter(new VolunteerTaskDetailsAdapter());
			((RecyclerView) findViewById(R.id.volunteers)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
		}
	}

	/**
	 * Finishing a leftover action mode also runs onDestroyActionMode, which clears the selection
	 * and redraws the rows.
	 */
	@Override
	public void onResumeImpl() {
		if (actionMode != null) actionMode.finish();
	}

	/**
	 * Resets any selection, resolves a club id and asks the task or program item for its
	 * participant group, possibly from cache unless forceRefresh is set. Both branches use the
	 * same listener logic and differ only in which object performs the load.
	 */
	@Override
	public void refreshImpl(boolean forceRefresh, final Activity activity) {
		selectedVolunteers.clear();
		if (actionMode != null) actionMode.finish();
		// Club id precedence is the program item's task club first, then the user's club if the
		// user is a ClubPerson, then the "primaryClubId" stored in the "GLOBAL" preferences. That
		// last lookup yields null if the preference was never stored.
		String clubId = null;
		if (programItemTask != null) clubId = programItemTask.getTask().getClubId();
		else if (person instanceof ClubPerson) clubId = ((ClubPerson) person).getClubId();
		else clubId = activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getString("primaryClubId", null);

		if (programItemTask != null) programItemTask.getOrLoadVolunteerParticipants(activity, forceRefresh, clubId, new Async.CacheListener() {
			@Override
			public void done(Object result) {
				handleGroup((VolunteerGroup) result);
			}

			// On failure volunteerGroup keeps its previous value. The list is redrawn and the
			// refresh indicator stopped so the screen does not stay in a loading state.
			@Override
			public void error() {
				refreshViews();
				doneRefreshing();
			}

			// The result may arrive off the main thread, so the field update and view refresh are
			// posted to the UI thread before touching views.
			public void handleGroup(final VolunteerGroup group) {
				if (activity != null) activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						volunteerGroup = group;
						refreshViews();
						doneRefreshing();
					}
				});
			}
		});
		else volunteerTask.getOrLoadVolunteerParticipants(activity, forceRefresh, clubId, new Async.CacheListener() {
			@Override
			public void done(Object result) {
				handleGroup((VolunteerGroup) result);
			}

			// On failure volunteerGroup keeps its previous value. The list is redrawn and the
			// refresh indicator stopped.
			@Override
			public void error() {
				refreshViews();
				doneRefreshing();
			}

			// Posts the field update and redraw to the UI thread, as in the program item branch.
			public void handleGroup(final VolunteerGroup group) {
				if (activity != null) activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						volunteerGroup = group;
						refreshViews();
						doneRefreshing();
					}
				});
			}
		});
	}

	/**
	 * Redraws the volunteer list from the current fields. In dual-column layouts it also
	 * force-refreshes the fragment in the content frame. If that fragment is absent or not a
	 * ProgramFragment, the exception is swallowed and only the list is redrawn.
	 */
	private void refreshViews() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (((NavigationActivity) activity).isDualColumn()) try {
				ProgramFragment profileFragment = (ProgramFragment) ((NavigationActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
				profileFragment.refreshImpl(true, activity);
			} catch (Exception ignored) {
			}
			((RecyclerView) findViewById(R.id.volunteers)).getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Animates a card between its photo and its back face and toggles the volunteer's selection
	 * once the animation ends. The selection state is read from the views, not from the list, so a
	 * card's visibility and selectedVolunteers must stay in step, which bindVolunteer ensures.
	 */
	protected void flipCard(final View card, final Volunteer item) {
		View imageView = card.findViewById(R.id.image);
		View backView = card.findViewById(R.id.back);
		ViewGroup view = (ViewGroup) imageView.getParent();

		FlipAnimation flipAnimation = new FlipAnimation(imageView, backView);
		// A hidden image means the back face is showing, which is how a selected card is drawn.
		final boolean wasSelected = imageView.getVisibility() == View.GONE;

		// Deselecting plays the flip backwards so the photo returns.
		if (wasSelected) flipAnimation.reverse();

		flipAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Selection changes only after the animation, so a card's face and its membership in
			// the list change together.
			@Override
			public void onAnimationEnd(Animation animation) {
				if (wasSelected) {
					selectedVolunteers.remove(item);
					// Removing the last selection closes the action mode, which in turn clears the
					// list and redraws.
					if (selectedVolunteers.size() == 0 && actionMode != null) actionMode.finish();
				} else {
					selectedVolunteers.add(item);
					// Adding the first selection starts the action mode. Later additions reuse the
					// existing one.
					if (selectedVolunteers.size() == 1)
						((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
				}
				// Invalidating makes onPrepareActionMode run again, so the delete item reflects
				// the new selection.
				if (actionMode != null && selectedVolunteers.size() != 0) actionMode.invalidate();
				card.findViewById(R.id.row).setBackgroundColor(getResources().getColor(selectedVolunteers.contains(item) ? R.color.list_item_edit_selected : R.color.transparent));
			}
		});
		view.startAnimation(flipAnimation);
	}

	/**
	 * Contextual bar shown while at least one volunteer is selected. onCreateActionMode stores the
	 * mode in actionMode, and onDestroyActionMode clears it again together with the selection.
	 */
	ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.volunteer_task_cab, menu);
			actionMode = mode;
			return true;
		}

		// Runs on creation and after every invalidate.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, final Menu menu) {
			final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
			// Color the action mode bar once its close button has been laid out
			decorView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The close button's id is looked up by name in the framework package, with
					// the support library's own id as a fallback. Its parent is colored only if
					// one of the two is found.
					int actionBarCloseId = getResources().getIdentifier("action_mode_close_button", "id", "android");
					View actionBarCloseButton = decorView.findViewById(actionBarCloseId);
					if (actionBarCloseButton == null) actionBarCloseButton = decorView.findViewById(R.id.action_mode_close_button);
					if (actionBarCloseButton != null)
						((View) actionBarCloseButton.getParent()).setBackgroundColor(getResources().getColor(R.color.primary));
				}
			}, 10);
			// Delete is offered only to the task manager of a program item, and only while the
			// manager is not among the selected volunteers.
			menu.findItem(R.id.delete).setVisible(person.equals(volunteerTask.getTaskManager()) && programItemTask != null && !selectedVolunteers.contains(volunteerTask.getTaskManager()));
			return true;
		}

		// Each branch except a failed contact lookup finishes the mode, which clears the
		// selection.
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final Activity activity = getActivity();
			// Returning true without acting when detached keeps the mode open until the user
			// closes it.
			if (activity == null) return true;
			switch (item.getItemId()) {
				case R.id.delete:
					deleteSelectedVolunteers(activity);
					return true;
				case R.id.sms:
					// The phone lists of all selected volunteers are appended one after another
					// after the "smsto:" scheme, so the messaging app receives every recipient in
					// a single URI.
					String uriString = "smsto:";
					try {
						for (Volunteer volunteer : selectedVolunteers) uriString += volunteer.getPhoneList(activity);
					} catch (Exception ex) {
						Util.showText(activity, ex.getMessage(), Style.INFO);
						// A lookup error is shown as text, and returning false leaves the mode and
						// selection untouched.
						return false;
					}
					Uri uri = Uri.parse(uriString);
					final Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
					try {
						activity.startActivity(sendIntent);
					} catch (ActivityNotFoundException ex) {
						// Without an app handling ACTION_SENDTO the user sees a notice, and the
						// mode still finishes below.
						Util.showText(activity, R.string.no_sms_app_installed, Style.INFO);
					}
					mode.finish();
					return true;
				case R.id.mail:
					// Every address of every selected volunteer is collected, and the task title
					// becomes the mail subject.
					List<String> recipients = new ArrayList<>();
					try {
						for (Volunteer volunteer : selectedVolunteers) recipients.addAll(volunteer.getEmailAddresses(activity));
					} catch (Exception ex) {
						Util.showText(activity, ex.getMessage(), Style.INFO);
						return false;
					}
					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					mailIntent.setType("plain/text");
					// EXTRA_EMAIL expects a String array, hence the conversion from the list.
					mailIntent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[recipients.size()]));
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, volunteerTask.getTitle());
					activity.startActivity(Intent.createChooser(mailIntent, activity.getString(R.string.send_message)));
					mode.finish();
					return true;
				default:
					mode.finish();
			}
			return true;
		}

		// Also reached through actionMode.finish() from elsewhere in this class, so clearing the
		// selection here covers every exit path.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
			selectedVolunteers.clear();
			if (getActivity() != null) refreshViews();
		}
	};

	/**
	 * Shows a non-cancelable progress dialog and sends the current selection for deletion from the
	 * program item. On success the returned group replaces volunteerGroup through the cache, then
	 * the dialog, selection and mode are closed. Errors only dismiss the dialog, so the selection
	 * survives for a retry.
	 */
	private void deleteSelectedVolunteers(final Activity activity) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.saving));
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The selection list itself is handed to the call, and it is cleared only after a result
		// arrives.
		VolunteerAsync.deleteVolunteers(activity, person, selectedVolunteers, programItemTask, new Async.WebserviceListener() {
			@Override
			public void onError(int id, Style style) {
				Util.showText(activity, id, style);
				progressDialog.dismiss();
			}

			@Override
			public void onConditionErrors(Message condition) {
				Report.conditionErrors(activity, condition);
				progressDialog.dismiss();
			}

			@Override
			public void onResult(final Navajo navajo) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cache.save parses the response into the group shown by the adapter, so
						// the list reflects the server state rather than a local edit.
						volunteerGroup = (VolunteerGroup) Cache.save(Cache.CacheType.VolunteerGroup, navajo, programItemTask, activity);
						progressDialog.dismiss();
						selectedVolunteers.clear();
						actionMode.finish();
						refreshViews();
					}
				});
			}
		});
	}

	/**
	 * Used by a task manager tapping an empty slot. It loads candidate volunteers for the program
	 * item and opens VolunteerSearchFragment with them.
	 */
	private void openVolunteerSearch(final Activity activity) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.loading));
		progressDialog.setCancelable(false);
		progressDialog.show();
		VolunteerAsync.searchVolunteers(activity, person, programItemTask, null, new Async.WebserviceListener() {
			@Override
			public void onError(int id, Style style) {
				Util.showText(activity, id, style);
				progressDialog.dismiss();
			}

			@Override
			public void onConditionErrors(Message condition) {
				Report.conditionErrors(activity, condition);
				progressDialog.dismiss();
			}

			@Override
			public void onResult(final Navajo navajo) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FragmentActivity activity = getActivity();
						// The new bundle starts from this fragment's arguments and adds the
						// program item and the parsed candidates, so the search screen can rebuild
						// the same task.
						Bundle bundle = new Bundle(getArguments());
						bundle.putAll(programItemTask.asBundle());
						// A separate local group holds the search results, so this fragment's
						// participant list is not replaced.
						VolunteerGroup volunteerGroup = new VolunteerGroup();
						volunteerGroup.loadFromNavajo(navajo, volunteerTask, activity, false);
						bundle.putAll(volunteerGroup.asBundle());
						VolunteerSearchFragment fragment = new VolunteerSearchFragment();
						fragment.setArguments(bundle);
						openFragment(fragment);
						progressDialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Subscribes the current user to the program item. With validate set, the server may answer
	 * with a non-empty "ResultArray" of objections. These are listed in a dialog whose OK button
	 * repeats the call with validate false.
	 */
	private void subscribeSelf(final Activity activity, final boolean validate) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.saving));
		progressDialog.setCancelable(false);
		progressDialog.show();
		VolunteerAsync.updateVolunteerStatus(activity, person, programItemTask, null, null, "subscribed", validate, new Async.WebserviceListener() {
			@Override
			public void onError(int id, Style style) {
				Util.showText(activity, id, style);
				progressDialog.dismiss();
			}

			@Override
			public void onConditionErrors(Message condition) {
				Report.conditionErrors(activity, condition);
				progressDialog.dismiss();
			}

			@Override
			public void onResult(final Navajo navajo) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The returned group is stored and shown before any objections are
						// checked, so the list is refreshed in both outcomes.
						volunteerGroup = (VolunteerGroup) Cache.save(Cache.CacheType.VolunteerGroup, navajo, programItemTask, activity);
						refreshViews();
						progressDialog.dismiss();
						if (validate) {
							if (navajo.getMessage("ResultArray") != null && navajo.getMessage("ResultArray").getElements().size() > 0) {
								// Builds one bullet line per objection from its lowercased
								// ErrorText. For example, two entries "Too Late" and "Full" become
								// "• too late\n• full\n".
								String errorMessages = "";
								for (Message message : navajo.getMessage("ResultArray").getElements())
									errorMessages += ("\u2022 " + message.getProperty("ErrorText").getValue().toLowerCase() + "\n");
								final String finalErrorMessages = errorMessages;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(activity)
												.setTitle(R.string.volunteer_validation_title)
												.setMessage(activity.getString(R.string.volunteer_validation_subscribe_message, finalErrorMessages))
												.setNegativeButton(android.R.string.cancel, null)
												.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// The second call skips validation and does not show
														// the dialog again.
														subscribeSelf(activity, false);
													}
												}).create().show();
									}
								});
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Asks for confirmation before a self-subscription that is validated by the server.
	 */
	private void confirmSubscribe(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.volunteer_subscribe_areyousure_title)
				.setMessage(R.string.volunteer_subscribe_areyousure_message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						subscribeSelf(activity, true);
					}
				}).create().show();
	}

	/**
	 * Confirms, then marks the given volunteer as subscribed without validation. bindVolunteer
	 * uses it to take over a withdrawn volunteer's place.
	 */
	private void subscribeVolunteer(final Activity activity, final Volunteer volunteer) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.volunteer_subscribe_areyousure_title)
				.setMessage(R.string.volunteer_subscribe_areyousure_message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.saving));
						progressDialog.setCancelable(false);
						progressDialog.show();
						// Unlike subscribeSelf, this passes the target volunteer, and no
						// objections are shown.
						VolunteerAsync.updateVolunteerStatus(activity, person, programItemTask, null, volunteer, "subscribed",false, new Async.WebserviceListener() {
							@Override
							public void onError(int id, Style style) {
								Util.showText(activity, id, style);
								progressDialog.dismiss();
							}

							@Override
							public void onConditionErrors(Message condition) {
								Report.conditionErrors(activity, condition);
								progressDialog.dismiss();
							}

							@Override
							public void onResult(final Navajo navajo) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										volunteerGroup = (VolunteerGroup) Cache.save(Cache.CacheType.VolunteerGroup, navajo, programItemTask, activity);
										refreshViews();
										progressDialog.dismiss();
									}
								});
							}
						});
					}
				}).create().show();
	}

	/**
	 * Confirms, then sets the current user's status to "withdraw" for the program item and redraws
	 * with the returned group.
	 */
	private void confirmWithdraw(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.volunteer_withdraw_areyousure_title)
				.setMessage(R.string.volunteer_withdraw_areyousure_message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.saving));
						progressDialog.setCancelable(false);
						progressDialog.show();
						VolunteerAsync.updateVolunteerStatus(activity, person, programItemTask, null, null, "withdraw",false, new Async.WebserviceListener() {
							@Override
							public void onError(int id, Style style) {
								Util.showText(activity, id, style);
								progressDialog.dismiss();
							}

							@Override
							public void onConditionErrors(Message condition) {
								Report.conditionErrors(activity, condition);
								progressDialog.dismiss();
							}

							@Override
							public void onResult(final Navajo navajo) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										volunteerGroup = (VolunteerGroup) Cache.save(Cache.CacheType.VolunteerGroup, navajo, programItemTask, activity);
										refreshViews();
										progressDialog.dismiss();
									}
								});
							}
						});
					}
				}).create().show();
	}

	/**
	 * Builds the list as a header (task details and an ad), a one-row task manager section and a
	 * participant section. Null entries in the participants become add buttons in bindVolunteer.
	 */
	class VolunteerTaskDetailsAdapter extends AdvancedRecyclerViewAdapter {
		@Override
		public void onBindContentViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
			bindVolunteer((VolunteerViewHolder) viewHolder, (Volunteer) item);
		}

		@Override
		public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
			return createVolunteerViewHolder(parent, viewType);
		}

		public VolunteerTaskDetailsAdapter() {
			super(true, true);
		}

		@Override
		public int getFilterLayout() {
			return R.layout.header_volunteer_task_details;
		}

		/**
		 * The header is refilled on every bind, but the ad container's visibility acts as a
		 * done-once flag. The ad and the task fields are filled only on the first bind, which
		 * avoids adding another ad view on each rebind.
		 */
		@Override
		public void onBindFilterViewHolder(RecyclerView.ViewHolder filterHolderView) {
			View headerView = filterHolderView.itemView;
			// Date and time belong to one occurrence, so they are hidden for a general task.
			if (programItemTask != null) {
				((TextView) headerView.findViewById(R.id.day)).setText(DateUtil.getFormattedDayNameWithNumberAndMonth(programItemTask.getTimestamp()));
				((TextView) headerView.findViewById(R.id.time)).setText(DateUtil.getFormattedTime(programItemTask.getStartTime()) + " - " + DateUtil.getFormattedTime(programItemTask.getEndTime()) + " " + getString(R.string.hour));
			} else {
				headerView.findViewById(R.id.day).setVisibility(View.GONE);
				headerView.findViewById(R.id.time).setVisibility(View.GONE);
			}
			ViewGroup adView = (ViewGroup) headerView.findViewById(R.id.ad);
			if (adView.getVisibility() != View.VISIBLE) {
				adView.setVisibility(View.VISIBLE);
				adView.removeAllViews();
				AdViewHolder viewHolder = new AdViewHolder(adView);
				// The ad is requested for the task's club using the fixed key shown.
				viewHolder.fillWith(VolunteerTaskDetailsFragment.this, new Ad("clubhoofdsponsor", volunteerTask.getClubId()), false);
				adView.addView(viewHolder.itemView);

				volunteerTask.fillImageView(getActivity(), ((ImageView) headerView.findViewById(R.id.image)));
				((TextView) headerView.findViewById(R.id.task_description)).setText(volunteerTask.getDescription());
				((TextView) headerView.findViewById(R.id.points)).setText(String.valueOf(volunteerTask.getPoints()));
				((TextView) headerView.findViewById(R.id.task_default_location)).setText(volunteerTask.getDefaultLocation().toLowerCase(Locale.ENGLISH));
				((TextView) headerView.findViewById(R.id.task_requirements)).setText(volunteerTask.getRequirements());
				((TextView) headerView.findViewById(R.id.task_type)).setText(volunteerTask.isSubscriptionAllowed() ? R.string.volunteer_type_subscription : R.string.volunteer_type_assign);
			}
		}

		@Override
		public int getHeaderLayout() {
			return R.layout.list_item_header;
		}

		/**
		 * Sections are rebuilt on each call, so they always read the current volunteerGroup and
		 * task manager.
		 */
		@Override
		public List<RecyclerViewAdapterSection<Volunteer>> getSections() {
			List<RecyclerViewAdapterSection<Volunteer>> sections = new ArrayList<>();

			sections.add(new RecyclerViewAdapterSection<Volunteer>() {
				@Override
				public String getTitle() {
					return getString(R.string.volunteer_taskmanager_allcaps);
				}

				// Always exactly one row, the task's manager.
				@Override
				public List<Volunteer> getSectionItems() {
					List<Volunteer> taskManagerVolunteer = new ArrayList<>();
					taskManagerVolunteer.add(volunteerTask.getTaskManager());
					return taskManagerVolunteer;
				}
			});

			sections.add(new RecyclerViewAdapterSection<Volunteer>() {
				@Override
				public String getTitle() {
					return getString(R.string.volunteer_participants_allcaps);
				}

				@Override
				public List<Volunteer> getSectionItems() {
					// The group is padded in place, so it grows only once per load. For example, 2
					// participants with a maximum of 5 get 3 null slots and a size of 5, and on
					// the next call the loop starts at 5 and adds nothing.
					if (volunteerGroup == null) return new ArrayList<>();
					else {
						// Pad with empty slots up to the maximum number of participants
						if (programItemTask != null)
							for (int i = volunteerGroup.size(); i < programItemTask.getTask().getMaximumParticipants(); i++)
								volunteerGroup.add(null);
						return volunteerGroup;
					}
				}
			});

			return sections;
		}

		/**
		 * Every row uses the same holder with the withdraw action layout, and viewType is not
		 * consulted.
		 */
		public VolunteerViewHolder createVolunteerViewHolder(ViewGroup parent, int viewType) {
			return new VolunteerViewHolder(parent, R.layout.actions_withdraw);
		}

		/**
		 * Binds either an empty slot (null) or a volunteer. Recycled rows are reset from
		 * selectedVolunteers and from the volunteer's status, so no row keeps state from a
		 * previous item.
		 */
		public void bindVolunteer(final VolunteerViewHolder holder, final Volunteer volunteer) {
			if (volunteer == null) {
				final boolean isParticipant = volunteerGroup.contains(person);
				final boolean isTaskManager = person.equals(volunteerTask.getTaskManager());
				holder.fillWithAddButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Priority: a participant who is not manager only gets a notice, the
						// manager searches for someone to assign, and anyone else is asked to
						// subscribe.
						if (!isTaskManager && isParticipant)
							Util.showText(getActivity(), R.string.volunteer_already_active, Style.INFO);
						else if (isTaskManager) openVolunteerSearch(getActivity());
						else confirmSubscribe(getActivity());
					}
				});
				((TextView) holder.itemView.findViewById(R.id.first_name)).setText(isTaskManager ? R.string.volunteer_not_yet_subscribed_manager : R.string.volunteer_not_yet_subscribed);
				return;
			}
			// Tapping the volunteer's row flips the card and toggles the selection.
			holder.fillWith(VolunteerTaskDetailsFragment.this, volunteer, false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					flipCard(holder.itemView, volunteer);
				}
			});
			// Face and colour are restored from the selection because the holder may have shown
			// another volunteer before, and flipCard reads the face to decide which way to toggle.
			holder.itemView.findViewById(R.id.row).setBackgroundColor(getResources().getColor(selectedVolunteers.contains(volunteer) ? R.color.list_item_edit_selected : R.color.transparent));
			holder.itemView.findViewById(R.id.image).setVisibility(selectedVolunteers.contains(volunteer) ? View.GONE : View.VISIBLE);
			holder.itemView.findViewById(R.id.back).setVisibility(selectedVolunteers.contains(volunteer) ? View.VISIBLE : View.GONE);
			// The status label appears only for a program item. The manager has no label, and the
			// remaining volunteers show subscribed, withdrawn or, by default, assigned.
			if (programItemTask != null) {
				holder.itemView.findViewById(R.id.function).setVisibility(View.VISIBLE);
				if (volunteer.isManager()) holder.itemView.findViewById(R.id.function).setVisibility(View.GONE);
				else if (volunteer.isSubscribed())
					((TextView) holder.itemView.findViewById(R.id.function)).setText(R.string.volunteer_subscribed);
				else if (volunteer.isWithdraw())
					((TextView) holder.itemView.findViewById(R.id.function)).setText(R.string.volunteer_withdraw);
				else
					((TextView) holder.itemView.findViewById(R.id.function)).setText(R.string.volunteer_assigned);
			}

			// Action buttons exist only for a program item.
			holder.itemView.findViewById(R.id.actionview).setVisibility(programItemTask == null ? View.GONE : View.VISIBLE);
			if (programItemTask != null) {
				// The user's own active entry on a task open to subscription gets a withdraw
				// button.
				if (!volunteer.isManager() && volunteer.equals(person) && volunteerTask.isSubscriptionAllowed() && !volunteer.isWithdraw()) {
					holder.itemView.findViewById(R.id.withdraw).setVisibility(View.VISIBLE);
					holder.itemView.findViewById(R.id.withdraw).setBackgroundResource(R.drawable.circle);
					((ImageView) holder.itemView.findViewById(R.id.withdraw)).setImageResource(R.drawable.switch_negative_color);
					holder.itemView.findViewById(R.id.withdraw).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmWithdraw(getActivity());
						}
					});
				} else if (!volunteer.isManager() && volunteer.isWithdraw()) {
					// A withdrawn entry, anyone's, gets a red button that lets the user take that
					// place.
					holder.itemView.findViewById(R.id.withdraw).setVisibility(View.VISIBLE);
					holder.itemView.findViewById(R.id.withdraw).setBackgroundResource(R.drawable.circle_red);
					((ImageView) holder.itemView.findViewById(R.id.withdraw)).setImageResource(R.drawable.switch_light);
					holder.itemView.findViewById(R.id.withdraw).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The takeover is refused if the user already holds an assigned or
							// subscribed place in this group, and the null padding slots are
							// skipped.
							for (Volunteer innerVolunteer : volunteerGroup)
								if (innerVolunteer != null && (innerVolunteer.isAssigned() || innerVolunteer.isSubscribed()) && innerVolunteer.equals(person)) {
									Util.showText(getActivity(), R.string.cannot_overtake, Style.ALERT);
									return;
								}
							// The withdrawn volunteer, not the current user, is passed on and set
							// back to subscribed.
							subscribeVolunteer(getActivity(), volunteer);
						}
					});
				} else holder.itemView.findViewById(R.id.withdraw).setVisibility(View.GONE);
			}
		}
	}
}
