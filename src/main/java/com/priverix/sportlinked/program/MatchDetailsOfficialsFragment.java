/*
 * Shows the officials assigned to a match in a list and lets the signed-in person cancel their own
 * assignment. refresh() loads the match's OfficialGroup through Cache; onGroupLoaded stores it on
 * the UI thread, and updateViews() then tells OfficialsAdapter to redraw from
 * officialGroup.nonEmpty(). The cancel button leads through loadCancelReasons(), which loads the
 * union's reasons, then showCancelReasonDialog() and cancelOfficial(). After the server accepts
 * the cancel, the cached officials and program are deleted and refresh() runs, so the list is
 * loaded again.
 */
package com.priverix.sportlinked.program;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.Selection;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Official;
import com.priverix.sportlinked.model.OfficialCancelReasons;
import com.priverix.sportlinked.model.OfficialGroup;
import com.priverix.sportlinked.model.OfficialOfficial;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Union;
import com.priverix.sportlinked.officialportal.OfficialPortalAsync;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.AdViewHolder;
import com.priverix.sportlinked.viewholder.OfficialOfficialViewHolder;
import com.priverix.sportlinked.viewholder.OfficialViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

public class MatchDetailsOfficialsFragment extends AnalyticsTitleFragment {

	/**
	 * Read from the arguments in setArguments(). It is the cache key for the officials, it is part
	 * of the cancel request, and it supplies the union id for the cancel reasons.
	 */
	private ProgramItemMatch match;
	/**
	 * Null until the first load completes, and getItemCount() guards against that. It is only
	 * assigned inside onGroupLoaded's UI-thread runnable, so the adapter never sees it change
	 * halfway through a bind.
	 */
	private OfficialGroup officialGroup;


	@Override
	public int getRootLayout() {
		return R.layout.fragment_match_details_officials;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// The match is parsed here, so the arguments must be set before initUI() or refresh()
		// runs. Otherwise refresh() passes a null match to Cache.
		match = ProgramItemMatch.fromBundle(args);
	}

	@Override
	public void initUI() {
		((RecyclerView)findViewById(R.id.officials)).setNestedScrollingEnabled(false);
		((RecyclerView) findViewById(R.id.officials)).setLayoutManager(new LinearLayoutManager(getActivity()));
		((RecyclerView) findViewById(R.id.officials)).setAdapter(new OfficialsAdapter());
		((RecyclerView) findViewById(R.id.officials)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

		if(Util.isAdsEnabled()) {
			ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad);

			// If the ad container is already visible, the method returns here without adding a
			// second ad and without reaching the refresh() call below.
			if(adContainer.getVisibility() == View.VISIBLE)
				return;
			adContainer.setVisibility(View.VISIBLE);
			adContainer.removeAllViews();
			AdViewHolder holder = new AdViewHolder(adContainer);
			holder.fillWith(this, new Ad("wedstrijddetails"), false);
			adContainer.addView(holder.itemView);
		}

		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment resumes, so a cancel made elsewhere shows up without a
		// manual refresh.
		refresh();
	}

	@Override
	public int getTitle() {
		return R.string.officials_allcaps;
	}

	class OfficialsAdapter extends RecyclerView.Adapter {
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			bindItem((OfficialViewHolder) viewHolder, i);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createItemViewHolder(viewGroup, i);
		}

		@Override
		public int getItemViewType(int position) {
			// Entries that are OfficialOfficial get view type 1 and all others get 0.
			// createItemViewHolder() maps these same two values back to holder classes, so the two
			// methods must be changed together.
			return officialGroup.nonEmpty().get(position) instanceof OfficialOfficial ? 1 : 0;
		}

		public OfficialViewHolder createItemViewHolder(ViewGroup rowContainer, int viewType) {
			// Both holder types inflate the actions_cancel layout, which must contain R.id.cancel
			// because bindItem() looks that view up on every row.
			return viewType == 1 ? new OfficialOfficialViewHolder(rowContainer, R.layout.actions_cancel, false)
					: new OfficialViewHolder(rowContainer, R.layout.actions_cancel, false);
		}

		public void bindItem(final OfficialViewHolder viewHolder, int position) {
			// Tapping a row opens PersonFragment for that official. In the Wedstrijdzaken app the
			// tap does nothing.
			viewHolder.fillWith(MatchDetailsOfficialsFragment.this, officialGroup.nonEmpty().get(position), false, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(!Util.isWedstrijdzakenApp()) {
						Fragment f = new PersonFragment();
						Bundle b = new Bundle();
						// getAdapterPosition() is read at click time, not the bound position,
						// because the holder may have been recycled or the list reloaded since it
						// was bound.
						b.putAll(officialGroup.nonEmpty().get(viewHolder.getAdapterPosition()).asBundle());
						f.setArguments(b);
						openFragment(f);
					}
				}
			});

			// The button shows only when all four checks pass: the user is a Person, this is the
			// Wedstrijdzaken app, the row's person id matches the user's, and the row has an
			// official id. For example, the user's own row with officialId -1 gets no button.
			boolean showCancelButton = getUser() instanceof Person && Util.isWedstrijdzakenApp() &&
										officialGroup.nonEmpty().get(position).getPersonId().equals(((Person) getUser()).getPersonId()) &&
										officialGroup.nonEmpty().get(position).getOfficialId() != -1;

			// Visibility is set on every bind, in both directions. A recycled holder that showed
			// the button for the user's row may next be bound to another official.
			viewHolder.itemView.findViewById(R.id.cancel).setVisibility(showCancelButton ? View.VISIBLE : View.GONE);
			if(showCancelButton)
				viewHolder.itemView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						loadCancelReasons(officialGroup.nonEmpty().get(viewHolder.getAdapterPosition()), getActivity());
					}
				});
		}

		@Override
		public int getItemCount() {
			return officialGroup == null ? 0 : officialGroup.nonEmpty().size();
		}
	}

	/**
	 * Shows a progress dialog that cannot be dismissed by the user, then asks the official portal
	 * to set this official's status to cancelled for the match, sending the chosen reason.
	 */
	private void cancelOfficial(Official canceledOfficial, String reason, final Activity a) {
		final ProgressDialog dialog = new ProgressDialog(a);
		dialog.setMessage(a.getString(R.string.saving));
		dialog.setCancelable(false);
		dialog.show();

		OfficialPortalAsync.setStatusToCanceledForMatch(a, match, canceledOfficial, reason, new Async.WebserviceListener() {
			@Override
			public void onResult(Navajo result) {
				// The success work is posted to the UI thread because it touches the dialog and
				// the views.
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Util.showText(a, R.string.published_success, Style.CONFIRM);
						dialog.dismiss();
						// Both cached entries are dropped so that refresh() and the program screen
						// fetch fresh data instead of showing the official as still assigned.
						Cache.delete(Cache.CacheType.Officials, a, match);
						Cache.delete(Cache.CacheType.Program, a, getUser());
						refresh();
					}
				});
			}

			@Override
			public void onError(int statusCode, Style style) {
				// The message is shown straight from the callback. Only the dismissal is posted to
				// the UI thread.
				Util.showText(a, statusCode, style);
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}

			@Override
			public void onConditionErrors(Message condition) {
				Report.conditionErrors(a, condition);
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Lists each cancel reason by its Selection name. Picking one sends that Selection's value to
	 * cancelOfficial(), and the negative button closes the dialog without any request.
	 */
	private void showCancelReasonDialog(final Official canceledOfficial, final OfficialCancelReasons reasons, final Activity a) {
		new AlertDialog.Builder(a).setTitle(R.string.select_official_cancel_reason)
				.setAdapter(new BaseAdapter() {
					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) {
						return getView(position, convertView, parent);
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// A recycled row view is reused when one is given. A new row is inflated
						// only when convertView is null.
						if(convertView == null)
							convertView = LayoutInflater.from(a).inflate(R.layout.simple_list_item_single_choice, parent, false);
						((TextView)convertView.findViewById(android.R.id.text1)).setText(((Selection) reasons.getCancelReasons().get(position)).getName());

						return convertView;
					}

					@Override
					public long getItemId(int position) {
						// Every item reports id 0. The click listener works from the `which` index
						// instead, so these ids are not relied on.
						return 0;
					}

					@Override
					public Object getItem(int position) {
						return reasons.getCancelReasons().get(position);
					}

					@Override
					public int getCount() {
						return reasons.getCancelReasons().size();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelOfficial(canceledOfficial, ((Selection) reasons.getCancelReasons().get(which)).getValue(), a);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	private void loadCancelReasons(final Official canceledOfficial, final Activity a) {
		// The reasons are loaded per union, using the match's union id. error() is empty, so a
		// failed load shows nothing to the user and no dialog opens.
		Cache.getOrLoad(Cache.CacheType.OfficialCancelReasons, a, false, true, new Async.CacheListener() {
			@Override
			public void done(Object result) {
				onReasonsLoaded((OfficialCancelReasons) result);
			}

			@Override
			public void error() {
			}

			// The cache listener hands the result over here. The dialog is built on the UI thread
			// because it needs the Activity's window.
			private void onReasonsLoaded(final OfficialCancelReasons officialCancelReasons) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCancelReasonDialog(canceledOfficial, officialCancelReasons, a);
					}
				});
			}
		}, new Union(match.getUnionId()));
	}

	/**
	 * Must run on the UI thread after officialGroup has been set. It hides the spinner, shows the
	 * no-results view when the list is empty, and makes the adapter re-read every row.
	 */
	private void updateViews() {
		findViewById(R.id.loading).setVisibility(View.GONE);
		findViewById(R.id.no_results).setVisibility(officialGroup.nonEmpty() == null || officialGroup.nonEmpty().size() <= 0 ? View.VISIBLE : View.GONE);
		((RecyclerView) findViewById(R.id.officials)).getAdapter().notifyDataSetChanged();
	}

	public void refresh() {
		final Activity a = getActivity();
		// getActivity() is null once the fragment is detached, and then the reload is skipped
		// entirely.
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.loading).setVisibility(View.VISIBLE);
				}
			});
			Cache.getOrLoad(Cache.CacheType.Officials, a, true, false, new Async.CacheListener() {
				@Override
				public void done(Object result) {
					onGroupLoaded((OfficialGroup) result);
				}

				@Override
				public void error() {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On a failed load, the spinner is replaced by the no-results view.
							// officialGroup keeps whatever it held before.
							findViewById(R.id.loading).setVisibility(View.GONE);
							findViewById(R.id.no_results).setVisibility(View.VISIBLE);
						}
					});

				}

				private void onGroupLoaded(final OfficialGroup group) {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							officialGroup = group;
							updateViews();
						}
					});
				}
			}, match);
		}
	}
}
