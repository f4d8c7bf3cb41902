/*
 * Shows recent tweets for a club as a list. refreshImpl loads the club's news feeds through Cache.
 * Once they arrive on the UI thread, it sets up the list and calls readTweets, which, on a new
 * thread, logs in to Twitter as a guest and searches for the feeds' follow string. Results are
 * merged into the tweets list without duplicates and shown through TweetAdapter, which reads that
 * same list. A missing follow string, a failed login and each search outcome all end with
 * doneRefreshing on the UI thread.
 */
package com.priverix.sportlinked.club;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.NewsFeeds;
import com.priverix.sportlinked.model.TweetContainer;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TweetViewHolder;
import com.twitter.sdk.android.core.AppSession;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public class ClubNewsFragment extends RefreshableSubFragment {

	/**
	 * getItems returns the fragment's own tweets list, so after addTweets only
	 * notifyDataSetChanged is needed.
	 */
	class TweetAdapter extends AdvancedRecyclerViewAdapter {

		public TweetAdapter() {
			super(false, false);
		}

		@Override
		public void onBindContentViewHolder(RecyclerView.ViewHolder holder, Object item) {
			bindTweetViewHolder((TweetViewHolder) holder, (Tweet) item);
		}

		@Override
		public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
			return createTweetViewHolder(parent, viewType);
		}

		@Override
		public List<Tweet> getItems() {
			return tweets;
		}

		public TweetViewHolder createTweetViewHolder(ViewGroup parent, int viewType) {
			return new TweetViewHolder(parent);
		}
		
		public void bindTweetViewHolder(TweetViewHolder holder, Tweet item) {
			holder.fillWith(ClubNewsFragment.this, new TweetContainer(item, null), false);
		}
	}
	

	private Club club;
	/**
	 * Set on the UI thread once loaded. readTweets reads it from its worker thread and treats null
	 * or an empty follow string as nothing to fetch.
	 */
	private NewsFeeds newsFeeds;
	/**
	 * Only grows: addTweets appends unseen ids and never removes any, so tweets accumulate across
	 * refreshes.
	 */
	private List<Tweet> tweets = new ArrayList<>();
	private TweetAdapter adapter = new TweetAdapter();
	
	@Override
	public int getTitle() {
		return R.string.news_allcaps;
	}
	
	@Override
	public int getRootLayout() {
		return R.layout.fragment_recycleview;
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		club = Club.fromBundle(args);
	}

	public void readTweets(final Activity activity) {
		// Without an activity there is no UI thread to post to, so nothing is fetched and
		// doneRefreshing is not called.
		if (activity != null) {
			new Thread() {
				
				@Override
				public void run() {
					// With no feed to follow, the refresh just ends on the UI thread.
					if (newsFeeds == null || Util.isEmpty(newsFeeds.getFollowString())) {
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										doneRefreshing();
									}
								});
							}
						});
						return;
					}
					final TwitterCore twitterCore = TwitterCore.getInstance();
					// A guest session is requested on each call before the search.
					twitterCore.logInGuest(new Callback<AppSession>() {

						@Override
						public void success(Result<AppSession> result) {
							// Uses the follow string as the query, asks for the most recent
							// results with up to 100 per request, and leaves the other filters
							// null.
							twitterCore.getApiClient().getSearchService().tweets(newsFeeds.getFollowString(), 
									null, null, null, "recent", 100, null, null, null, null, new Callback<Search>() {

										@Override
										public void success(final Result<Search> result) {
											activity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													// addTweets changes the list and the adapter, so it
													// runs on the UI thread like every other list
													// change.
													addTweets(result);
													doneRefreshing();
												}
											});
										}

										@Override
										public void failure(TwitterException arg0) {
											activity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													doneRefreshing();
												}
											});
										}
									});
						}

						@Override
						public void failure(TwitterException arg0) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									doneRefreshing();
								}
							});
						}
					});
				}
			}.start();
		}
	}
	
	private void addTweets(Result<Search> result) {
		// Each returned tweet is compared by id with every stored one, so a refresh that returns
		// the same tweets adds nothing. With 100 stored and 100 returned, that is up to 10,000
		// comparisons.
		for (Tweet newTweet : result.data.tweets) {
			boolean found = false;
			for (Tweet tweet : tweets) {
				if (newTweet.getId() == tweet.getId()) {
					found = true;
					break;
				}
			}
			if (!found) {
				tweets.add(newTweet);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void refreshImpl(boolean forceRefresh, final Activity activity) {
		Cache.getOrLoad(Cache.CacheType.NewsFeeds, activity, forceRefresh, false, new Async.CacheListener() {
			
			@Override
			public void done(Object content) {
				handleNewsFeeds((NewsFeeds) content);
			}
			
			public void handleNewsFeeds(final NewsFeeds newsFeeds) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The feeds can arrive after the page was left, when there is no list to fill.
						if (getActivity() == null) {
							return;
						}
						// Assigned only once the fragment is known to be attached, just before
						// readTweets is called.
						ClubNewsFragment.this.newsFeeds = newsFeeds;
						((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(true);
						((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
						((RecyclerView) findViewById(R.id.list)).setAdapter(adapter);
						RecyclerView list = (RecyclerView) findViewById(R.id.list);
						// The tag records that the divider was added, so later refreshes do not
						// stack another decoration on the same list.
						if (list.getTag(R.id.list) == null) {
							list.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
							list.setTag(R.id.list, Boolean.TRUE);
						}
						readTweets(activity);
					}
				});
			}
			
			@Override
			public void error() {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// On a load error the loading indicator gives way to the no-results view.
						findViewById(R.id.loading).setVisibility(View.GONE);
						findViewById(R.id.no_results).setVisibility(View.VISIBLE);
						doneRefreshing();
					}
				});
			}
			
		}, club);
	}
}
