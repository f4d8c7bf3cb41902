/*
 * Builds a settings screen by creating a PreferenceManager through its hidden constructor and
 * driving its hidden methods by reflection, instead of using the platform's preference fragment.
 * Once the action bar is ready, initUIAfterActionBar inflates the preference XML into the manager,
 * wires the click and change listeners, and removes entries according to the user type and the app
 * flavour. Binding the screen to the root ListView is queued as a Handler message. Settings live
 * in the "GLOBAL" shared preferences file, which the listeners also write directly. The stop,
 * destroy and activity-result callbacks are forwarded to the manager's hidden dispatch methods,
 * and every reflective failure is caught and printed only outside production.
 */
package com.priverix.sportlinked.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.Sync;
import com.priverix.sportlinked.asyncs.UserAsync;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.model.BackendUser;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.ClubPerson;
import com.priverix.sportlinked.model.ClubUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.person.MyTransfersFragment;
import com.priverix.sportlinked.person.PersonalDataFragment;
import com.priverix.sportlinked.setup.SplashScreen;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.viewholder.ClubViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class MainPreferencesFragment extends AnalyticsAppCompatFragment {
	/**
	 * Created reflectively in initUIAfterActionBar. When it is null, findPreference returns null
	 * and the reflective calls below throw and are caught.
	 */
	private PreferenceManager preferenceManager;
	/**
	 * Handler on the thread that runs initUIAfterActionBar; message 0 means bind the preference
	 * screen to listView.
	 */
	private Handler handler;
	private ListView listView;
	/**
	 * Resource inflated into the manager, and also the value saved in the instance state under
	 * "xml".
	 */
	private int preferencesXml = R.xml.preferences;

	@Override
	public int getRootLayout() {
		return R.layout.list_item_preference;
	}

	@Override
	public int getTitle() {
		return R.string.settings;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewParent parentViewGroup = listView.getParent();
		if (parentViewGroup != null) {
			((ViewGroup) parentViewGroup).removeView(listView);
		}
	}

	@Override
	public void initUIAfterActionBar() {
		// Binding runs on a later pass of this handler's looper, not inside this method. By then
		// every removal at the end of this method is done, so the list is first bound to the
		// pruned screen.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					bindPreferenceScreen();
					break;
				}
				}
			}
		};
		// If the reflective constructor fails, this stays null and the preferences are not set
		// up.
		preferenceManager = createPreferenceManager();
		if (preferenceManager == null) {
			listView = (ListView) getRoot();
			return;
		}
		// Points the manager at the same "GLOBAL" file that globalPrefs opens below, so values the
		// preferences persist and the keys the listeners write end up in one file.
		preferenceManager.setSharedPreferencesName("GLOBAL");
		listView = (ListView) getRoot();
		listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Inflation must come before any findPreference call, because every lookup below depends
		// on the inflated keys.
		addPreferencesFromResource(preferencesXml);
		// Coalesces with the bind already queued by addPreferencesFromResource, since scheduleBind
		// posts only when no message 0 is pending.
		scheduleBind();
		final SharedPreferences globalPrefs = getActivity()
				.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);

		// Logging off clears local data, starts SplashScreen with CLEAR_TOP so activities above it
		// in the task are dropped, and finishes this activity. Returning false leaves the click to
		// the preference's default handling.
		findPreference("logoff").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// False also drops the sign-in token, as after account deletion below.
						Util.clearApplicationData(
								MainPreferencesFragment.this.getActivity(),
								false);
						Intent intent = new Intent(
								MainPreferencesFragment.this.getActivity(),
								SplashScreen.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						MainPreferencesFragment.this.startActivity(intent);
						MainPreferencesFragment.this.getActivity().finish();
						return false;
					}
				});

		((CheckBoxPreference) findPreference("enable_push_message"))
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Mirrors the checkbox into the separate "pushEnabled" key. Returning true
						// lets the checkbox persist its own value as well, and the Boolean cast
						// matches the value a CheckBoxPreference supplies.
						globalPrefs.edit()
								.putBoolean("pushEnabled", (Boolean) newValue)
								.commit();
						return true;
					}
				});

		findPreference("make_preferred_push_device")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(
									final Preference preference) {
								// Stays disabled until one of the three callbacks re-enables it,
								// so repeated taps cannot start overlapping registrations.
								preference.setEnabled(false);
								// The registration id is null when "gcmRegId" was never stored.
								SharedPreferences prefs = getActivity()
										.getSharedPreferences("GLOBAL",
												Context.MODE_PRIVATE);
								// The activity is captured once, so the callbacks keep using it
								// after the fragment detaches. Nothing is sent when the fragment
								// has no activity.
								final Activity activity = getActivity();
								if (activity != null) {
									Sync.registerForPush(
											activity,
											prefs.getString("gcmRegId", null),
											true,
											new Async.WebserviceListener() {
												@Override
												public void onResult(
														Navajo navajo) {
													Util.showText(
															activity,
															R.string.made_preferred_push_device,
															Style.INFO);
													// Re-enabling goes through runOnUiThread, so the
													// view change happens on the UI thread whichever
													// thread delivers the callback.
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															preference
																	.setEnabled(true);
														}
													});
												}

												@Override
												public void onError(
														int messageResId,
														Style style) {
													Util.showText(activity,
															messageResId,
															style);
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															preference
																	.setEnabled(true);
														}
													});
												}

												@Override
												public void onConditionErrors(
														com.priverix.navajo.document.Message conditions) {
													Util.showText(
															activity,
															R.string.made_preferred_push_device_failed,
															Style.ALERT);
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															preference
																	.setEnabled(true);
														}
													});
												}
											});
								}

								return false;
							}
						});

		// Deletion asks for confirmation first. Cancel does nothing; OK disables the preference
		// and calls UserAsync.deleteAccount.
		findPreference("delete").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						final Activity activity = getActivity();
						if (activity != null) {
							final AlertDialog alertDialog = new AlertDialog.Builder(
									activity)
									.setTitle(R.string.delete_account)
									.setMessage(
											R.string.delete_account_message_areyousure)
									.setNegativeButton(android.R.string.cancel,
											null)
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Stays disabled on success because the activity is
													// then finished; both failure callbacks re-enable
													// it.
													preference
															.setEnabled(false);
													UserAsync
															.deleteAccount(
																	activity,
																	new Async.WebserviceListener() {
																		@Override
																		public void onError(
																				int messageResId,
																				Style style) {
																			Util.showText(
																					activity,
																					messageResId,
																					style);
																			activity.runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					preference
																							.setEnabled(true);
																				}
																			});
																		}

																		@Override
																		public void onConditionErrors(
																				com.priverix.navajo.document.Message conditions) {
																			Report.conditionErrors(
																					activity,
																					conditions);
																			activity.runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					preference
																							.setEnabled(true);
																				}
																			});
																		}

																		@Override
																		public void onResult(
																				Navajo navajo) {
																			// On success, local data is cleared first, then the
																			// KILL broadcast goes out, then SplashScreen starts
																			// with CLEAR_TOP and this activity finishes, so the
																			// restart begins from wiped data.
																			Util.clearApplicationData(
																					activity,
																					false);
																			Intent intent = new Intent(
																					"com.priverix.sportlinked.KILL");
																			activity.sendBroadcast(intent);
																			intent = new Intent(
																					activity,
																					SplashScreen.class);
																			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																			activity
																					.startActivity(intent);
																			activity.finish();
																		}
																	});
												}
											}).create();
							alertDialog.show();
						}
						return false;
					}
				});

		findPreference("clock_direction")
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The new value is cast to Boolean, so the preference behind this key must
						// produce booleans. Returning true lets it persist its own value too.
						globalPrefs.edit()
								.putBoolean("descendingClock",
										(Boolean) newValue).commit();
						return true;
					}
				});

		findPreference("my_data").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						PersonalDataFragment nextFragment = new PersonalDataFragment();
						openFragment(nextFragment);
						return true;
					}
				});

		findPreference("my_transfers").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						MyTransfersFragment nextFragment = new MyTransfersFragment();
						openFragment(nextFragment);
						return true;
					}
				});

		// The summary shows the stored primary club name, or is empty when none has been chosen
		// yet.
		findPreference("set_primary_club").setSummary(
				globalPrefs.getString("primaryClubName", ""));
		findPreference("set_primary_club").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						final Activity activity = getActivity();
						if (activity != null) {
							// A ClubPerson only gets an info message and never loads a club list.
							if (getUser() instanceof ClubPerson) {
								Util.showText(activity,
										R.string.cannot_set_primary_club,
										Style.INFO);
							} else {
								final ProgressDialog dialog = new ProgressDialog(
										activity);
								dialog.setMessage(activity
										.getString(R.string.loading));
								// The loading dialog cannot be cancelled by the user; each of the
								// three callbacks dismisses it.
								dialog.setCancelable(false);
								dialog.show();

								UserAsync.getClubsForUser(activity, getUser(),
										new Async.WebserviceListener() {
											@Override
											public void onError(
													int messageResId, Style style) {
												dialog.dismiss();
												Util.showText(activity,
														messageResId, style);
											}

											@Override
											public void onConditionErrors(
													com.priverix.navajo.document.Message conditions) {
												dialog.dismiss();
												Report.conditionErrors(
														activity, conditions);
											}

											@Override
											public void onResult(
													final Navajo navajo) {
												dialog.dismiss();
												// When there are zero "Club" elements, a message is
												// shown instead of an empty chooser. With one or
												// more, the chooser dialog is built on the UI
												// thread.
												if (navajo
														.getMessage("Club")
														.getElements().size() < 1) {
													Util.showText(
															activity,
															R.string.no_primary_club,
															Style.INFO);
												} else {
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															AlertDialog adialog = new AlertDialog.Builder(
																	activity)
																	.setNegativeButton(
																			android.R.string.cancel,
																			null)
																	.setTitle(
																			R.string.set_primary_club)
																	.setAdapter(
																			new BaseAdapter() {
																				@Override
																				public int getCount() {
																					// The count is read from the Navajo reply on each
																					// call, so the rows match its "Club" elements one to
																					// one.
																					return navajo
																							.getMessage(
																									"Club")
																							.getElements()
																							.size();
																				}

																				@Override
																				public Object getItem(
																						int index) {
																					return null;
																				}

																				@Override
																				public long getItemId(
																						int index) {
																					return 0;
																				}

																				@Override
																				public View getView(
																						int index,
																						View view,
																						ViewGroup parentGroup) {
																					// Each row gets a fresh ClubViewHolder and does not
																					// reuse the recycled view. Each row's Club is built
																					// from the user's union id plus the ClubId, ClubName
																					// and City of the element at that index.
																					com.priverix.navajo.document.Message msg = (com.priverix.navajo.document.Message) navajo
																							.getMessage(
																									"Club")
																							.getElements()
																							.get(index);
																					Club club = new Club(
																							getUser()
																									.getUnionId(),
																							msg.getProperty(
																									"ClubId")
																									.getValue(),
																							msg.getProperty(
																									"ClubName")
																									.getValue(),
																							msg.getProperty(
																									"City")
																									.getValue());
																					ClubViewHolder holder = new ClubViewHolder(
																							parentGroup);
																					holder.fillWith(
																							MainPreferencesFragment.this,
																							club,
																							false,
																							null);
																					return holder.itemView;
																				}
																			},
																			new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick(
																						DialogInterface dialog,
																						int which) {
																					// The tapped index picks the same element the
																					// adapter drew. For example, tapping the second of
																					// three rows gives which = 1, and element 1's ClubId
																					// and ClubName are stored together.
																					globalPrefs
																							.edit()
																							.putString(
																									"primaryClubId",
																									((com.priverix.navajo.document.Message) navajo
																											.getMessage(
																													"Club")
																											.getElements()
																											.get(which))
																											.getProperty(
																													"ClubId")
																											.getValue())
																							.putString(
																									"primaryClubName",
																									((com.priverix.navajo.document.Message) navajo
																											.getMessage(
																													"Club")
																											.getElements()
																											.get(which))
																											.getProperty(
																													"ClubName")
																											.getValue())
																							.commit();
																					// The summary is read back from the prefs after the
																					// commit, so it shows what was actually stored.
																					preference
																							.setSummary(globalPrefs
																									.getString(
																											"primaryClubName",
																											""));
																				}
																			})
																	.create();
															adialog.show();
														}
													});
												}
											}
										});
							}
						}
						return false;
					}
				});

		// My transfers stays only for a Person who is not a ClubPerson and not KNZB or KNBSB. It
		// is removed before my_data_container may be dropped below, because findPreference
		// searches from the root screen and can no longer reach it once its container is gone.
		if (!(getUser() instanceof Person) || getUser() instanceof ClubPerson
				|| Util.isKNZB(getUser()) || Util.isKNBSB(getUser())) {
			((PreferenceCategory) getPreferenceScreen()
					.findPreference("my_data_container"))
					.removePreference(findPreference("my_transfers"));
		}

		// These removals come after the listeners were attached, because findPreference returns
		// null for removed keys. Non-Person users lose the club section, and also the data section
		// except in the Voetbalnl app; a Person loses the club section only in the Wedstrijdzaken
		// app or as a ClubPerson.
		if (!(getUser() instanceof Person)) {
			if (!Util.isVoetbalnlApp()) {
				getPreferenceScreen().removePreference(
						findPreference("my_data_container"));
			}
			getPreferenceScreen().removePreference(
					findPreference("my_club_container"));
		} else {
			if (Util.isWedstrijdzakenApp()) {
				getPreferenceScreen().removePreference(
						findPreference("my_club_container"));
			} else if (getUser() instanceof ClubPerson) {
				getPreferenceScreen().removePreference(
						findPreference("my_club_container"));
			}
		}

		// Exactly one of delete and dwf_container survives. ClubUser and BackendUser keep
		// dwf_container and lose delete; every other user keeps delete and loses dwf_container.
		if (getUser() instanceof ClubUser || getUser() instanceof BackendUser) {
			((PreferenceCategory) getPreferenceScreen().findPreference(
					"account")).removePreference(findPreference("delete"));
		}

		if (!(getUser() instanceof ClubUser || getUser() instanceof BackendUser)) {
			getPreferenceScreen().removePreference(findPreference("dwf_container"));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Forwards the stop to the manager's hidden dispatchActivityStop, because no platform
			// fragment owns this manager. Any failure, including a null manager, is caught.
			Method method = PreferenceManager.class
					.getDeclaredMethod("dispatchActivityStop");
			method.setAccessible(true);
			method.invoke(preferenceManager);
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// listView is cleared before the destroy is forwarded, so a bind still queued on the
		// handler finds it null and skips.
		listView = null;
		try {
			Method method = PreferenceManager.class
					.getDeclaredMethod("dispatchActivityDestroy");
			method.setAccessible(true);
			method.invoke(preferenceManager);
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Records the preference resource id under "xml" before the superclass saves its own
		// state.
		outState.putInt("xml", preferencesXml);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Passes activity results to the manager's hidden dispatchActivityResult with the same
			// three arguments, so preferences that wait on a result receive it.
			Method method = PreferenceManager.class.getDeclaredMethod(
					"dispatchActivityResult", int.class, int.class,
					Intent.class);
			method.setAccessible(true);
			method.invoke(preferenceManager, requestCode, resultCode, data);
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
	}

	private void scheduleBind() {
		// At most one bind message is queued, so several setPreferenceScreen calls made before the
		// handler runs lead to a single bind.
		if (!handler.hasMessages(0)) {
			handler.obtainMessage(0).sendToTarget();
		}
	}

	private void bindPreferenceScreen() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		// Binding is skipped when reflection gave no screen or when the list is already gone.
		if (preferenceScreen != null && listView != null) {
			preferenceScreen.bind(listView);
		}
	}

	private PreferenceManager createPreferenceManager() {
		PreferenceManager preferenceManager = null;
		try {
			Constructor<PreferenceManager> constructor = PreferenceManager.class
					.getDeclaredConstructor(Activity.class, int.class);
			constructor.setAccessible(true);
			// Uses the hidden (Activity, int) constructor with this fragment's activity and 100 as
			// the int argument. Any failure leaves the result null.
			preferenceManager = constructor.newInstance(getActivity(), 100);
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
		return preferenceManager;
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
		try {
			Method method = PreferenceManager.class.getDeclaredMethod(
					"setPreferences", PreferenceScreen.class);
			method.setAccessible(true);
			// The hidden setPreferences reports whether the screen changed; a bind is queued only
			// then, and only for a non-null screen.
			boolean result = (Boolean) method.invoke(preferenceManager,
					preferenceScreen);
			if (result && preferenceScreen != null) {
				scheduleBind();
			}
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
	}

	public PreferenceScreen getPreferenceScreen() {
		PreferenceScreen preferenceScreen = null;
		try {
			Method method = PreferenceManager.class.getDeclaredMethod(
					"getPreferenceScreen");
			method.setAccessible(true);
			// Returns null when the call fails, including when preferenceManager is null.
			preferenceScreen = (PreferenceScreen) method
					.invoke(preferenceManager);
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
		return preferenceScreen;
	}

	public void addPreferencesFromIntent(Intent intent) {
		throw new RuntimeException("too lazy to include this bs");
	}

	public void addPreferencesFromResource(int preferencesResId) {
		try {
			Method method = PreferenceManager.class.getDeclaredMethod(
					"inflateFromResource", Context.class, int.class,
					PreferenceScreen.class);
			method.setAccessible(true);
			// Passing the current screen as the root merges the inflated entries into it. On the
			// first call that root is null, so a new screen comes back, which setPreferenceScreen
			// installs and schedules for binding.
			PreferenceScreen preferenceScreen = (PreferenceScreen) method
					.invoke(preferenceManager, getActivity(), preferencesResId,
							getPreferenceScreen());
			setPreferenceScreen(preferenceScreen);
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
	}

	public Preference findPreference(CharSequence key) {
		// Returns null when the manager was never created; otherwise it returns what the manager
		// finds for the key, searching nested categories too.
		return preferenceManager == null ? null : preferenceManager
				.findPreference(key);
	}
}
