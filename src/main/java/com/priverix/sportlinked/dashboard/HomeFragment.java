/*
 * Shows a home feed in a RecyclerView that merges notifications, tweets, union news and
 * crowdfunding news held by the HomeContent singleton, newest first, with a competition-data card
 * and an ad slot. refreshImpl starts the home-content sync and the three news reads. Each one sets
 * a pending flag that its own callback clears, and doneRefreshing hands over to the base class
 * only once all four flags are clear. The static force flags are shared by every instance and are
 * reset by clear(); they decide whether a from-scratch refresh fetches again or shows cached
 * content. Every data change ends in adapter.refreshItems, which builds the list on a background
 * thread and swaps it in on the UI thread.
 */
package com.priverix.sportlinked.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.CarPersonNotification;
import com.priverix.sportlinked.model.CarTeamManagerNotification;
import com.priverix.sportlinked.model.ClubNotification;
import com.priverix.sportlinked.model.CompetitionDataForHome;
import com.priverix.sportlinked.model.CrowdFundingNewsItem;
import com.priverix.sportlinked.model.FinalizeMatchNotification;
import com.priverix.sportlinked.model.HideableHomeItem;
import com.priverix.sportlinked.model.HomeContent;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.ManOfTheMatchRequestToVoteNotification;
import com.priverix.sportlinked.model.ManOfTheMatchVotedNotification;
import com.priverix.sportlinked.model.ManOfTheMatchWinnerNotification;
import com.priverix.sportlinked.model.MatchChangeNotification;
import com.priverix.sportlinked.model.Notification;
import com.priverix.sportlinked.model.OfficialAssignmentNotification;
import com.priverix.sportlinked.model.PresencePersonNotification;
import com.priverix.sportlinked.model.PresenceTeamManagerNotification;
import com.priverix.sportlinked.model.PrimaryNotification;
import com.priverix.sportlinked.model.TransferNotification;
import com.priverix.sportlinked.model.TweetContainer;
import com.priverix.sportlinked.model.UnionNewsItem;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.model.VolunteerNotification;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.viewholder.AdViewHolder;
import com.priverix.sportlinked.viewholder.BaseHomeItemViewHolder;
import com.priverix.sportlinked.viewholder.CarPersonNotificationViewHolder;
import com.priverix.sportlinked.viewholder.CarTeamManagerNotificationViewHolder;
import com.priverix.sportlinked.viewholder.ClubNotificationViewHolder;
import com.priverix.sportlinked.viewholder.CompetitionDataForHomeViewHolder;
import com.priverix.sportlinked.viewholder.CrowdFundingNewsItemViewHolder;
import com.priverix.sportlinked.viewholder.FinalizeMatchNotificationViewHolder;
import com.priverix.sportlinked.viewholder.ManOfTheMatchNotificationViewHolder;
import com.priverix.sportlinked.viewholder.MatchChangeNotificationViewHolder;
import com.priverix.sportlinked.viewholder.NotificationViewHolder;
import com.priverix.sportlinked.viewholder.OfficialAssignmentNotificationViewHolder;
import com.priverix.sportlinked.viewholder.PresencePersonNotificationViewHolder;
import com.priverix.sportlinked.viewholder.PresenceTeamManagerNotificationViewHolder;
import com.priverix.sportlinked.viewholder.TransferNotificationViewHolder;
import com.priverix.sportlinked.viewholder.TweetViewHolder;
import com.priverix.sportlinked.viewholder.UnionNewsItemViewHolder;
import com.priverix.sportlinked.viewholder.VolunteerNotificationViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeFragment extends RefreshFragment {

	/**
	 * Static, so the flag outlives the fragment. It is set by clear() and on a follow-string
	 * change, and set false after a successful home-content sync. forceSyncNews is cleared only by
	 * a successful tweet read.
	 */
	public static boolean forceSyncHomeContent = true;
	public static boolean forceSyncNews = true;

	/**
	 * One flag per source of the current refresh. Each is cleared by its callback or skip path,
	 * and doneRefreshing waits for all four.
	 */
	private boolean homeContentPending = false;
	private boolean tweetsPending = false;
	private boolean unionNewsPending = false;
	private boolean crowdFundingPending = false;
	/**
	 * Handed to each viewholder's fillWith. When scrolling stops, the scroll listener rebinds
	 * every row with it set to false.
	 */
	private boolean isScrolling = false;
	/**
	 * Kept as a field so showsDialog can tell whether the hide-item dialog is open.
	 */
	private AlertDialog deleteDialog = null;
	private HomeItemAdapter adapter = new HomeItemAdapter();

	@Override
	public String[] refreshFor() {
		return new String[] {"PUSH_RECEIVED"};
	}

	@Override
	public int getTitle() {
		return Util.isWedstrijdzakenApp() ? R.string.messages : R.string.app_name;
	}
	
	@Override
	public int getRootLayout() {
		return R.layout.fragment_home;
	}

	public boolean showsDialog() {
		return deleteDialog != null && deleteDialog.isShowing();
	}

	@Override
	public void initUIAfterRefresh() {
		// Skipped when the fragment is not attached to an activity. Set once: the view is kept while
		// another screen is shown, and setting the adapter again would drop the cards, so the
		// competition card's pages would find no pager when this screen comes back.
		if (getActivity() != null && ((RecyclerView) findViewById(R.id.list)).getAdapter() == null) {
			((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
			((RecyclerView) findViewById(R.id.list)).setAdapter(adapter);
		}
	}

	/**
	 * Called after each source finishes, so it finishes the base refresh only on the last of them.
	 * Calls made while any source is still pending do nothing.
	 */
	@Override
	public void doneRefreshing() {
		if (!tweetsPending && !unionNewsPending && !crowdFundingPending && !homeContentPending) {
			super.doneRefreshing();
		}
	}

	/**
	 * A from-scratch refresh with both force flags false fetches nothing: all pending flags become
	 * false and doneRefreshing finishes at once on cached content. Example: fromScratch=true,
	 * forceSyncHomeContent=false, forceSyncNews=true skips the home-content sync but reads all
	 * news. A non-scratch refresh always fetches everything.
	 */
	@Override
	public void refreshImpl(boolean fromScratch, final Activity activity) {
		// Shows what is already cached before any fetch returns.
		adapter.refreshItems();
		if (fromScratch) {
			tweetsPending = forceSyncNews;
			unionNewsPending = forceSyncNews;
			crowdFundingPending = forceSyncNews;
			homeContentPending = forceSyncHomeContent;
			// Pending flags are preset from the force flags, so sources that will not be fetched
			// count as finished.
			doneRefreshing();
		}
		if (!fromScratch || forceSyncHomeContent) {
			homeContentPending = true;
			final User user = getUser();
			HomeContentAsync.syncHomeContentForUser(activity, user, new Async.WebserviceListener() {
				
				@Override
				public void onResult(Navajo navajo) {
					// The webservice result may arrive off the UI thread, while the adapter and
					// pending flags are handled on it.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								HomeContent homeContent = HomeContent.getInstance(activity);
								String oldFollowString = homeContent.getFollowString();
								homeContent.update(activity, navajo, user);
								adapter.refreshItems();
								forceSyncHomeContent = false;
								homeContentPending = false;
								// News depends on what the user follows. A changed follow string
								// forces a news-only from-scratch refresh, because
								// forceSyncHomeContent is already false here. That refresh re-arms
								// the three news flags, so the doneRefreshing below waits for
								// them.
								if (!homeContent.getFollowString().equals(oldFollowString)) {
									forceSyncNews = true;
									refreshImpl(true, activity);
								}
								doneRefreshing();
							} catch (Throwable e) {
								// Failures are swallowed; the stack trace is printed only outside
								// production.
								if (Config.DTAP != Config.Dtap.PRODUCTION) e.printStackTrace();
							}
						}
					});
				}
				
				@Override
				public void onError(int messageId, Style style) {
					Util.showText(activity, messageId, style);
					homeContentPending = false;
					doneRefreshing();
				}
				
				@Override
				public void onConditionErrors(Message message) {
					Report.conditionErrors(activity, message);
					homeContentPending = false;
					doneRefreshing();
				}
			});
		}
		if (!fromScratch || forceSyncNews) {
			tweetsPending = true;
			unionNewsPending = true;
			crowdFundingPending = true;
			// The "homeShowTwitter" setting governs all three news sources together. When it is
			// off, none is read and all three flags are cleared at once.
			if (!activity.getSharedPreferences("GLOBAL", 0).getBoolean("homeShowTwitter", true)) {
				tweetsPending = false;
				unionNewsPending = false;
				crowdFundingPending = false;
				doneRefreshing();
			} else {
				loadTweets(activity);
				loadUnionNews(activity);
				loadCrowdFundingNews(activity);
			}
		}
	}
	
	/**
	 * Union news exists only in the voetbalnl flavour; other flavours mark it finished straight
	 * away. The list is rebuilt after any read, but only a successful read clears the flag.
	 */
	private void loadUnionNews(final Activity activity) {
		if (!Util.isVoetbalnlApp()) {
			unionNewsPending = false;
			doneRefreshing();
		}
		else {
			HomeContent.getInstance(activity).readUnionNews(activity, new Async.BaseCacheListener() {

				@Override
				public void done(Object o) {
					this.onUnionNewsRead((Boolean)o);
				}
				
				public void onUnionNewsRead(final Boolean success) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							adapter.refreshItems();
							if (success) {
								unionNewsPending = false;
								doneRefreshing();
							}
						}
					});
				}
				
			});
		}
	}

	/**
	 * Same pattern as loadUnionNews, for crowdfunding news.
	 */
	private void loadCrowdFundingNews(final Activity activity) {
		if (!Util.isVoetbalnlApp()) {
			crowdFundingPending = false;
			doneRefreshing();
		}
		else {
			HomeContent.getInstance(activity).readCrowdFundingNews(activity, new Async.BaseCacheListener() {

				@Override
				public void done(Object o) {
					this.onCrowdFundingRead((Boolean)o);
				}
				
				public void onCrowdFundingRead(final Boolean success) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							adapter.refreshItems();
							if (success) {
								crowdFundingPending = false;
								doneRefreshing();
							}
						}
					});
				}
				
			});
		}
	}

	/**
	 * Read in every flavour. A successful read also clears forceSyncNews, so later from-scratch
	 * refreshes use cached news until clear() or a follow change sets it again.
	 */
	private void loadTweets(final Activity activity) {
		HomeContent.getInstance(activity).readTweets(activity, new Async.BaseCacheListener() {

			@Override
			public void done(Object o) {
				this.onTweetsRead((Boolean)o);
			}
			
			public void onTweetsRead(final Boolean success) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.refreshItems();
						if (success) {
							forceSyncNews = false;
							tweetsPending = false;
							doneRefreshing();
						}
					}
				});
			}
			
		});
	}

	@SuppressLint("InflateParams")
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  
	{
		super.onCreateOptionsMenu(menu, inflater);

		// The menu exists only outside the voetbalnl flavour. Its check marks mirror the "GLOBAL"
		// settings, which default to true.
		if (!Util.isVoetbalnlApp()) {
			inflater.inflate(R.menu.home_menu, menu);
			SharedPreferences settings = getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
			menu.findItem(R.id.show_twitter).setChecked(settings.getBoolean("homeShowTwitter", true));
			menu.findItem(R.id.show_notifications).setChecked(settings.getBoolean("homeShowNotifications", true));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = true;
		SharedPreferences settings = getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
		switch (menuItem.getItemId()) {
			case R.id.show_notifications:
				// isChecked still holds the old state, so its negation is stored. refresh(true)
				// rebuilds the list with the new filter, and invalidating the menu makes
				// onCreateOptionsMenu reapply the check marks.
				settings.edit().putBoolean("homeShowNotifications", !menuItem.isChecked()).commit();
				refresh(true);
				((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
				break;

			case R.id.show_twitter:
				settings.edit().putBoolean("homeShowTwitter", !menuItem.isChecked()).commit();
				refresh(true);
				((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
				break;
				
			default:
				result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	@Override
	public void onResumeImpl() {
		((RecyclerView) findViewById(R.id.list)).setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView list, int state) {
				if (state != RecyclerView.SCROLL_STATE_IDLE) {
					isScrolling = true;
				}
				else {
					isScrolling = false;
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Adapter for the merged feed. Content rows come from the items list; getAdPositions asks for
	 * an ad at position 2 when ads are enabled and returns null otherwise.
	 */
	class HomeItemAdapter extends AdvancedRecyclerViewAdapter {

		/**
		 * Written only on the UI thread, inside refreshItems, and read from there by the
		 * RecyclerView.
		 */
		private ArrayList<HomeItem> items = new ArrayList<HomeItem>();

		public HomeItemAdapter() {
			super(false, false);
		}

		@Override
		public int getContentItemViewType(Object item) {
			return getViewTypeFor((HomeItem) item);
		}

		@Override
		public List getItems() {
			return getDisplayedItems();
		}

		@Override
		public void onBindContentViewHolder(RecyclerView.ViewHolder holder, Object item) {
			bindViewHolder((BaseHomeItemViewHolder) holder, (HomeItem) item);
		}

		@Override
		public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
			return createHomeItemViewHolder(parent, viewType);
		}

		@Override
		public Ad getAd(int position) {
			return new Ad("dashboard");
		}

		@Override
		public Fragment getAdFragment() {
			return HomeFragment.this;
		}

		@Override
		public int[] getAdPositions() {
			return Util.isAdsEnabled() ? new int[] {2} : null;
		}

		/**
		 * Codes must match the cases in createHomeItemViewHolder. Checks run top down and the
		 * first match wins, so a subclass must be tested before its parent. Example: a
		 * TransferNotification gives 18, and 18 creates a TransferNotificationViewHolder. Any
		 * other item gives -1.
		 */
		public int getViewTypeFor(HomeItem item) {
			return item instanceof Ad ? 0 : item instanceof TweetContainer ? 1 : 
				item instanceof ClubNotification ? 3 :
				item instanceof CarTeamManagerNotification ? 4 :
				item instanceof CarPersonNotification ? 5 :
				item instanceof PresenceTeamManagerNotification ? 6 :
				item instanceof PresencePersonNotification ? 7 :
				item instanceof FinalizeMatchNotification ? 8 :
				item instanceof MatchChangeNotification ? 9 :
				item instanceof OfficialAssignmentNotification ? 10 :
				item instanceof VolunteerNotification ? 11 :
				item instanceof CompetitionDataForHome ? 12 :
				item instanceof ManOfTheMatchRequestToVoteNotification ? 13 :
				item instanceof ManOfTheMatchVotedNotification ? 14 :
				item instanceof ManOfTheMatchWinnerNotification ? 15 :
				item instanceof UnionNewsItem ? 16 :
				item instanceof CrowdFundingNewsItem ? 17 :
				item instanceof TransferNotification ? 18 : -1;
		}
		
		/**
		 * The three man-of-the-match codes share one holder class. Code -1 uses a generic holder
		 * with the news layout, and codes never produced return null.
		 */
		public BaseHomeItemViewHolder createHomeItemViewHolder(ViewGroup parent, int viewType) {
			switch (viewType) {
				case 0:
					return new AdViewHolder(parent);
				case 1:
					return new TweetViewHolder(parent);
				case 3:
					return new ClubNotificationViewHolder(parent);
				case 4:
					return new CarTeamManagerNotificationViewHolder(parent);
				case 5:
					return new CarPersonNotificationViewHolder(parent);
				case 6:
					return new PresenceTeamManagerNotificationViewHolder(parent);
				case 7:
					return new PresencePersonNotificationViewHolder(parent);
				case 8:
					return new FinalizeMatchNotificationViewHolder(parent);
				case 9:
					return new MatchChangeNotificationViewHolder(parent);
				case 10:
					return new OfficialAssignmentNotificationViewHolder(parent);
				case 11:
					return new VolunteerNotificationViewHolder(parent);
				case 12:
					return new CompetitionDataForHomeViewHolder(parent);
				case 13:
					return new ManOfTheMatchNotificationViewHolder(parent);
				case 14:
					return new ManOfTheMatchNotificationViewHolder(parent);
				case 15:
					return new ManOfTheMatchNotificationViewHolder(parent);
				case 16:
					return new UnionNewsItemViewHolder(parent);
				case 17:
					return new CrowdFundingNewsItemViewHolder(parent);
				case 18:
					return new TransferNotificationViewHolder(parent);
				case -1:
					return new NotificationViewHolder(parent, R.layout.home_item_news);
				default:
					return null;
			}
		}

		/**
		 * The long-click listener is replaced on every bind so it captures the item currently
		 * bound to this recycled view. Only hideable items open the dialog, but the press is
		 * consumed for every item. Confirming marks the item hidden, and refreshItems then leaves
		 * it out.
		 */
		public void bindViewHolder(BaseHomeItemViewHolder viewHolder, final HomeItem item) {
			viewHolder.fillWith(HomeFragment.this, item, isScrolling);
			viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					if (item instanceof HideableHomeItem) {
						final Activity activity = getActivity();
						deleteDialog = new AlertDialog.Builder(activity).setTitle(R.string.delete_item).setMessage(R.string.delete_item_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								HomeContent.getInstance(activity).setHidden(activity, item);
								adapter.refreshItems();									
							}
						}).setNegativeButton(android.R.string.cancel, null).create();
						deleteDialog.show();
					}
					return true;
				}
			});
		}

		public ArrayList<HomeItem> getDisplayedItems() {
			return items;
		}

		/**
		 * Does nothing without an activity. It notifies right away with the current list, then
		 * builds the new list on a background thread and swaps it in on the UI thread.
		 */
		public void refreshItems() {
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						HomeItemAdapter.this.notifyDataSetChanged();
					}
				});
				Thread thread = new Thread() {
					public void run() {
						try {
							SharedPreferences settings = activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
							HomeContent homeContent = HomeContent.getInstance(activity);
							final ArrayList<HomeItem> list = new ArrayList<HomeItem>();
							if (settings.getBoolean("homeShowNotifications", true)) {
								for (HideableHomeItem item : homeContent.getNotifications()) {
									// An item is dropped if it is hidden or, in the wedstrijdzaken
									// flavour, if it is not a PrimaryNotification.
									if (!item.isHidden() && !(Util.isWedstrijdzakenApp() && !(item instanceof PrimaryNotification))) {
										list.add(item);
									}
								}
							}
							if (settings.getBoolean("homeShowTwitter", true)) {
								for (HideableHomeItem item : homeContent.getTweets()) {
									if (!item.isHidden()) {
										list.add(item);
									}
								}
								for (HideableHomeItem item : homeContent.getUnionNews()) {
									if (!item.isHidden()) {
										list.add(item);
									}
								}
								for (HideableHomeItem item : homeContent.getCrowdFundingNews()) {
									if (!item.isHidden()) {
										list.add(item);
									}
								}
							}
							// Newest first: timestamps 100, 300, 200 sort to 300, 200, 100.
							// Collections.sort is stable, so equal timestamps keep the order they
							// were added in, notifications before tweets and news.
							Collections.sort(list, new Comparator<Object>() {

								@Override
								public int compare(Object object1, Object object2) {
									return compareTimestamps((HomeItem)object1, (HomeItem)object2);
								}
								
								public int compareTimestamps(HomeItem item1, HomeItem item2) {
									long timestamp1 = item1.getTimestamp();
									long timestamp2 = item2.getTimestamp();
									// Uses comparisons instead of subtracting, which could
									// overflow when the long difference is narrowed to int.
									return timestamp1 > timestamp2 ? -1 : timestamp1 < timestamp2 ? 1 : 0;
								}								
							});
							if (!Util.isWedstrijdzakenApp()) {
								// Competition data goes after the leading sticky notifications, or on top if all are sticky
								int index = 0;
								// Example: sticky, sticky, plain gives index 2, so the card
								// follows both sticky items. If every item is sticky, or the list
								// is empty, index reaches size and is reset to 0, which puts the
								// card on top.
								while (index < list.size() && list.get(index) instanceof Notification && ((Notification) list.get(index)).isSticky()) {
									index++;
								}
								if (index >= list.size()) {
									index = 0;
								}
								if (homeContent.hasCompetitionDataForHome()) {
									list.add(index, homeContent.getCompetitionDataForHome());
								}
							}
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Cleared and refilled in place on the UI thread, so the
									// RecyclerView never reads a half-built list.
									items.clear();
									items.addAll(list);
									HomeItemAdapter.this.notifyDataSetChanged();									
								}
								
							});
						} catch (Throwable e) {
							// On failure the shown list stays as it was.
							if (Config.DTAP != Config.Dtap.PRODUCTION) e.printStackTrace();
						}
					};
				};
				thread.start();
			}
		}
	}

	/**
	 * Makes the next from-scratch refresh fetch both home content and news again.
	 */
	public static void clear() {
		forceSyncHomeContent = true;
		forceSyncNews = true;
	}

}
