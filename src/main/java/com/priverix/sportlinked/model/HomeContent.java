/*
 * Keeps one lazily created, process-wide set of feed data: tweets, union news, crowdfunding news,
 * notifications, competition data and per-club image hashes. It survives restarts because it is
 * Java-serialized to a file in the app cache directory. Each read method fetches only items newer
 * than the head of its list on a background thread, then posts the merge to the UI thread. Each
 * merge removes duplicates, sorts newest first, caps the list, drops items past a fixed age and
 * rewrites the cache file. The Navajo-based update refreshes sync values and competition data,
 * adds unseen notifications and prunes expired ones, and every mutating path ends in saveToCache.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.HttpUtil;
import com.priverix.sportlinked.util.Util;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.AppSession;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.GuestCallback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeContent implements Serializable {
	public static final String ACTION_PUSH_RECEIVED = "PUSH_RECEIVED";
	private static final long serialVersionUID = 1092135852975463116L;
	/**
	 * Set by getInstance and reset by clearCache; the background fetches read their lists through
	 * this field, so getInstance must have run before any read method starts.
	 */
	private static HomeContent sharedInstance = null;

	/**
	 * Kept newest first, so index 0 supplies the since-id for the next Twitter search.
	 */
	private List<TweetContainer> tweets = new ArrayList<TweetContainer>();
	/**
	 * Kept newest first, at most 20 items; the timestamp at index 0 is the since value for the
	 * next fetch.
	 */
	private List<UnionNewsItem> unionNews = new ArrayList<UnionNewsItem>();
	/**
	 * Kept newest first, at most 10 items, with the same since rule as union news.
	 */
	private List<CrowdFundingNewsItem> crowdFundingNews = new ArrayList<CrowdFundingNewsItem>();
	/**
	 * Handed out live by getNotifications; man-of-the-match handlers remove entries from it
	 * directly.
	 */
	private ArrayList<Notification> notifications = new ArrayList<Notification>();
	private CompetitionDataForHome competitionData;
	private String followString;
	/**
	 * Sync time taken from the server response; notifications expiring before it are pruned.
	 */
	private String lastSynced;
	/**
	 * Sent as the token or id parameter when fetching crowdfunding and union news.
	 */
	private String publicUserId;
	/**
	 * Club id to image hash; update adds or overwrites entries and never removes them.
	 */
	private HashMap<String, String> sentimentImageHashes = new HashMap<String, String>();
	private int selectTab = 0;

	/**
	 * Serialized with the other fields; loadFromCache deserializes tweets regardless, and
	 * getTweets does it once on a freshly built instance.
	 */
	private boolean tweetsDeserialized = false;

	private HomeContent() {
	}

	/**
	 * The first call reads the cache file and falls back to an empty instance when the file is
	 * missing or unreadable; later calls return that same instance and ignore the context.
	 */
	public static HomeContent getInstance(Context activity) {
		if (sharedInstance == null) {
			sharedInstance = loadFromCache(activity);
			if (sharedInstance == null) {
				sharedInstance = new HomeContent();
			}
		}

		return sharedInstance;
	}

	/**
	 * Hands one Gson instance to every container's deserialize, then sets the flag so getTweets
	 * skips this step.
	 */
	private void deserializeTweets() {
		Gson gson = new Gson();
		for (TweetContainer container : tweets) {
			container.deserialize(gson);
		}
		tweetsDeserialized = true;
	}

	private static HomeContent loadFromCache(Context context) {
		File fileDir = new File(context.getCacheDir(), "home-content");
		if (!fileDir.exists()) {
			return null;
		}
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(fileDir));
			HomeContent homeContent = (HomeContent) ois.readObject();
			// Runs before the instance is handed out, so getTweets never repeats the work on a
			// loaded instance.
			homeContent.deserializeTweets();

			return homeContent;
		} catch (Throwable e) {
			return null;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Writes the whole object graph with Java serialization, so every field and item type
	 * reachable from here must be Serializable for the write to succeed; a null user also passes
	 * the check.
	 */
	private void saveToCache(Context context, User user) {
		User currentUser = User.getUser(context);
		if (user != null && !user.equals(currentUser)) {
			// Only save for the current user
			return;
		}
		File fileDir = new File(context.getCacheDir(), "home-content");
		if (fileDir.exists()) {
			fileDir.delete();
		}
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(fileDir));
			out.writeObject(this);
			out.flush();
		} catch (Exception e) {
			// Failures only print outside production; the in-memory state is left unchanged.
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Searches Twitter for tweets newer than the stored head and merges them through update on the
	 * UI thread. Every path reports true, so the value carries no success information.
	 */
	public void readTweets(final Activity activity, final Async.CacheListener<Boolean> listener) {
		// With a null activity nothing runs and the listener is never called.
		if (activity != null) {
			final User user = User.getUser(activity);
			Thread t = new Thread() {
				@Override
				public void run() {
					if (getFollowString() == null) {
						listener.done(true);
						return;
					}

					// Example: if the newest stored tweet has id 500, the search asks only for
					// later ids; an empty list sends -1.
					long latestId = 0;
					if (HomeContent.sharedInstance.getTweets().size() > 0) {
						latestId = HomeContent.sharedInstance.getTweets().get(0).getTweet().getId();
					} else {
						latestId = -1;
					}
					final long sinceIdValue = latestId;

					final TwitterCore instance = TwitterCore.getInstance();
					// The search needs a guest app session first; a login failure calls the
					// listener on the callback's thread, not through runOnUiThread.
					instance.logInGuest(new Callback<AppSession>() {
						@Override
						public void success(Result<AppSession> appSessionResult) {
							// The follow string is the query, sorted by recent, with up to 100
							// results per call, which matches the cap that update keeps.
							instance.getApiClient()
									.getSearchService()
									.tweets(getFollowString(), null, null, null, "recent", 100, null, sinceIdValue,
											null, null, new GuestCallback<>(new Callback<Search>() {

												@Override
												public void success(Result<Search> searchResult) {
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															update(activity, searchResult.data.tweets, user);
															listener.done(true);
														}
													});
												}

												@Override
												public void failure(TwitterException e) {
													if (Config.DTAP != Config.Dtap.PRODUCTION) {
														e.printStackTrace();
													}
													activity.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															listener.done(true);
														}
													});
												}

											}));
						}

						@Override
						public void failure(TwitterException e) {
							listener.done(true);
						}
					});
				}
			};
			t.start();
		}
	}

	public List<CrowdFundingNewsItem> getCrowdFundingNews() {
		return crowdFundingNews;
	}

	/**
	 * Fetches initiatives newer than the stored head on a background thread. Even when the request
	 * or parsing fails, the merge still runs on the UI thread with whatever was collected,
	 * possibly nothing, and the listener gets true.
	 */
	public void readCrowdFundingNews(final Activity activity, final Async.CacheListener<Boolean> listener) {
		final User user = User.getUser(activity);
		if (activity != null) {
			Thread t = new Thread() {
				@Override
				public void run() {
					// Zero asks for everything when nothing is stored; otherwise the newest item's
					// timestamp bounds the request.
					long latestDate = 0;
					if (HomeContent.sharedInstance.getCrowdFundingNews() != null
							&& HomeContent.sharedInstance.getCrowdFundingNews().size() > 0) {
						latestDate = HomeContent.sharedInstance.getCrowdFundingNews().get(0).getTimestamp();
					}
					final List<CrowdFundingNewsItem> news = new ArrayList<CrowdFundingNewsItem>();
					try {
						String url = "https://cfapi.sportsunion.example/list?token=" + getPublicUserId() + "&since=" + latestDate;
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						String response = HttpUtil.readResponse(connection);
						JSONObject obj = new JSONObject(response);
						if (obj.has("initiatives")) {
							JSONArray array = obj.getJSONArray("initiatives");
							for (int i = 0; i < array.length(); i++) {
								// A malformed entry is skipped on its own, and the rest of the
								// array is still read.
								try {
									CrowdFundingNewsItem item = new CrowdFundingNewsItem(user.getUnionId(),
											array.getJSONObject(i));
									// Equality decides duplicates, so items already held are not
									// collected again.
									if (!getCrowdFundingNews().contains(item)) {
										news.add(item);
									}
								} catch (JSONException e) {
									if (Config.DTAP != Config.Dtap.PRODUCTION) {
										e.printStackTrace();
									}
								}
							}

						}
					} catch (Exception e) {
						if (Config.DTAP != Config.Dtap.PRODUCTION) {
							e.printStackTrace();
						}
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mergeCrowdFundingNews(activity, news, user);
							listener.done(true);
						}
					});
				}
			};
			t.start();
		}
	}

	public List<UnionNewsItem> getUnionNews() {
		return unionNews;
	}

	/**
	 * Works like readCrowdFundingNews: it fetches articles newer than the stored head, then posts
	 * the merge and a true result to the UI thread even after a failure.
	 */
	public void readUnionNews(final Activity activity, final Async.CacheListener<Boolean> listener) {
		final User user = User.getUser(activity);
		if (activity != null) {
			Thread t = new Thread() {
				@Override
				public void run() {
					long latestDate = 0;
					if (HomeContent.sharedInstance.getUnionNews().size() > 0) {
						latestDate = HomeContent.sharedInstance.getUnionNews().get(0).getTimestamp();
					}
					final List<UnionNewsItem> news = new ArrayList<UnionNewsItem>();
					try {
						String urlStr = null;
						// Non-production builds read from a separate host.
						if (Config.DTAP != Config.Dtap.PRODUCTION) {
							urlStr = "https://247cardapi.sportsunion.example/artikel?id=%s&since=%s";
						} else {
							urlStr = "https://cardapi.sportsunion.example/artikel?id=%s&since=%s";
						}
						// The public user id and the since value fill the two %s slots, both
						// URL-encoded.
						String url = Util.formatWithUrlEncodedParameters(urlStr, getPublicUserId(), "" + latestDate);
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						String response = HttpUtil.readResponse(connection);
						JSONObject obj = new JSONObject(response);
						// Only a response whose message is exactly Success is read; anything else
						// merges an empty list.
						if ("Success".equals(obj.get("message"))) {
							JSONArray array = obj.getJSONArray("response");
							for (int i = 0; i < array.length(); i++) {
								try {
									// Every item gets the same fixed union label, not the user's
									// union id.
									UnionNewsItem item = new UnionNewsItem("KNVB", array.getJSONObject(i));
									if (!getUnionNews().contains(item)) {
										news.add(item);
									}
								} catch (Exception e) {
									if (Config.DTAP != Config.Dtap.PRODUCTION) {
										e.printStackTrace();
									}
								}
							}

						}
					} catch (Exception e) {
						if (Config.DTAP != Config.Dtap.PRODUCTION) {
							e.printStackTrace();
						}
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mergeUnionNews(activity, news, user);
							listener.done(true);
						}
					});
				}
			};
			t.start();
		}
	}

	public int getSelectTab() {
		return selectTab;
	}

	/**
	 * Copies sync values from a server response, rebuilds competition data, adds unseen
	 * notifications, prunes expired ones, then saves.
	 */
	public void update(Activity activity, Navajo response, User user) {
		try {
			// A missing or non-numeric tab value keeps the previous selection.
			selectTab = Integer.parseInt(response.getProperty("UIValues/SelectTab").getValue());
		} catch (Exception e) {
		}
		publicUserId = response.getProperty("PublicUserId/PublicUserId").getValue();

		lastSynced = response.getProperty("Result/LastSynced").getValue();

		followString = response.getProperty("Twitter/FollowString").getValue();

		if (response.getMessage("Club") != null) {
			// A club seen again overwrites its earlier hash.
			for (Message club : response.getMessage("Club").getElements()) {
				sentimentImageHashes.put(club.getProperty("ClubId").getValue(),
						club.getProperty("SentimentImageHash").getValue());
			}
		}

		// Rebuilt from scratch on each call rather than merged.
		competitionData = new CompetitionDataForHome();
		competitionData.loadFromNavajo(response, user.getUnionId(), activity);

		if (response.getMessage("MemberPortalNotifications") != null) {
			for (Message message : response.getMessage("MemberPortalNotifications").getElements()) {
				Notification notification = Notification.from(message);
				// handleNotification runs before add because a man-of-the-match handler removes
				// matching team-and-match entries from the shared list, so adding first would let
				// it remove the new one too.
				if (notification != null && !notifications.contains(notification)) {
					notification.handleNotification(activity);
					notifications.add(notification);
				}
			}
		}

		// Clean up old ones
		Iterator<Notification> iter = notifications.iterator();
		while (iter.hasNext()) {
			Notification notification = iter.next();
			// Example: a notification that expires one second before lastSynced is dropped, and
			// one that expires exactly at lastSynced stays.
			if (DateUtil.toUnixTimestamp(notification.getExpires()) < DateUtil.toUnixTimestamp(lastSynced)) {
				iter.remove();
			}
		}

		saveToCache(activity, user);
	}

	/**
	 * Appends the fetched items, then leaves the list newest first, at most 20 long and free of
	 * items at or past the age limit, then saves.
	 */
	private void mergeUnionNews(Context activity, List<UnionNewsItem> news, User user) {
		unionNews.addAll(news);
		try {
			// Newest first by timestamp. Returning only the sign avoids cutting a long difference
			// down to an int. A failed sort is ignored, and the list is still trimmed and saved.
			Collections.sort(unionNews, new Comparator<UnionNewsItem>() {
				public int compare(UnionNewsItem lhs, UnionNewsItem rhs) {
					long diff = rhs.getTimestamp() - lhs.getTimestamp();
					if (diff > 0)
						return 1;
					if (diff < 0)
						return -1;
					return 0;
				}
			});
		} catch (Throwable e) {
		}
		// The cap comes before the age trim: 25 items become 20, then any too-old items at the end
		// are removed.
		if (unionNews.size() > 20) {
			unionNews.subList(20, unionNews.size()).clear();
		}
		// Because the list is newest first, the oldest item is last, so the loop stops at the
		// first item younger than 31449600000 ms.
		while (unionNews.size() > 0 && System.currentTimeMillis() - unionNews.get(unionNews.size() - 1).getTimestamp() >= 31449600000L) {
			unionNews.remove(unionNews.size() - 1);
		}
		saveToCache(activity, user);
	}

	/**
	 * Follows the same steps as mergeUnionNews, with a cap of 10.
	 */
	private void mergeCrowdFundingNews(Context activity, List<CrowdFundingNewsItem> news, User user) {
		crowdFundingNews.addAll(news);
		try {
			Collections.sort(crowdFundingNews, new Comparator<CrowdFundingNewsItem>() {
				public int compare(CrowdFundingNewsItem lhs, CrowdFundingNewsItem rhs) {
					long diff = rhs.getTimestamp() - lhs.getTimestamp();
					if (diff > 0)
						return 1;
					if (diff < 0)
						return -1;
					return 0;
				}
			});
		} catch (Throwable e) {
		}
		if (crowdFundingNews.size() > 10) {
			crowdFundingNews.subList(10, crowdFundingNews.size()).clear();
		}
		while (crowdFundingNews.size() > 0 && System.currentTimeMillis() - crowdFundingNews.get(crowdFundingNews.size() - 1).getTimestamp() >= 31449600000L) {
			crowdFundingNews.remove(crowdFundingNews.size() - 1);
		}
		saveToCache(activity, user);
	}

	/**
	 * Adds incoming tweets whose id is not yet stored, then sorts, caps at 100, trims by age and
	 * saves.
	 */
	public void update(Context activity, List<Tweet> incomingTweets, User user) {
		Gson gson = new Gson();
		for (Tweet incomingTweet : incomingTweets) {
			boolean foundExisting = false;
			// The check runs against the growing list, so a tweet repeated within one batch is
			// added only once.
			for (TweetContainer tweet : tweets) {
				if (tweet.getTweet().getId() == incomingTweet.getId()) {
					foundExisting = true;
					break;
				}
			}
			if (!foundExisting) {
				TweetContainer t = new TweetContainer(incomingTweet, gson);
				tweets.add(t);
			}
		}
		try {
			// Newest first: readTweets asks for tweets after the one at index 0, and the cap and the
			// trimming below drop the oldest.
			Collections.sort(tweets, new Comparator<TweetContainer>() {
				public int compare(TweetContainer lhs, TweetContainer rhs) {
					long diff = rhs.getTimestamp() - lhs.getTimestamp();
					if (diff > 0)
						return 1;
					if (diff < 0)
						return -1;
					return 0;
				}
			});
		} catch (Throwable e) {
		}
		if (tweets.size() > 100) {
			tweets.subList(100, tweets.size()).clear();
		}
		while (tweets.size() > 0 && System.currentTimeMillis() - tweets.get(tweets.size() - 1).getTimestamp() >= 31449600000L) {
			tweets.remove(tweets.size() - 1);
		}
		saveToCache(activity, user);
	}

	public String getFollowString() {
		return followString;
	}

	/**
	 * Only drops the in-memory instance; the cache file stays, so the next getInstance reads it
	 * back.
	 */
	public static void clearCache() {
		sharedInstance = null;
	}

	/**
	 * Returns the field itself, so removals by callers change the state written on the next save.
	 */
	public ArrayList<Notification> getNotifications() {
		return notifications;
	}

	public String getLastSynced() {
		return lastSynced;
	}

	public List<TweetContainer> getTweets() {
		if (!tweetsDeserialized) {
			deserializeTweets();
		}
		return tweets;
	}

	/**
	 * Objects that are not a HideableHomeItem are ignored; others are hidden and saved for the
	 * current user.
	 */
	public void setHidden(Activity activity, Object object) {
		if (object instanceof HideableHomeItem) {
			HideableHomeItem hti = (HideableHomeItem) object;
			hti.hide();
			saveToCache(activity, User.getUser(activity));
		}
	}

	/**
	 * True only when data exists and has a next or a previous entry.
	 */
	public boolean hasCompetitionDataForHome() {
		return (competitionData != null && (competitionData.getNext() != null || competitionData.getPrevious() != null));
	}

	public CompetitionDataForHome getCompetitionDataForHome() {
		return competitionData;
	}

	public String getPublicUserId() {
		return publicUserId;
	}

	/**
	 * A null club id returns the hash of whichever key the HashMap iterates first, or null when no
	 * hashes are stored; any exception also gives null.
	 */
	public String getSentimentImageHash(String clubId) {
		try {
			if (clubId == null) {
				Iterator<String> iter = sentimentImageHashes.keySet().iterator();
				if (iter.hasNext()) {
					return sentimentImageHashes.get(iter.next());
				}
			} else {
				return sentimentImageHashes.get(clubId);
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

}
