/*
 * Keeps server documents at hand in two tiers, a static in-memory map and one file per entry in
 * the app's cache directory, and falls back to the server when neither can serve. Every entry is
 * keyed by a type prefix joined to the owner's cache id. getOrLoad chooses between memory, a
 * still-valid disk file and the network, while save stores a fresh server document in both tiers.
 * Shared maps are guarded by the Cache class lock, and concurrent server requests for one key are
 * merged so only the first reaches the server.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoException;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Cache {

	/**
	 * Parsed objects by full cache id; a key can map to null when save was given no document.
	 */
	private static HashMap<String, Cacheable> memoryCache = new HashMap<String, Cacheable>();
	/**
	 * Absolute deadlines in milliseconds per full cache id, taken from the document's
	 * Cache/RefreshTimeOut property; until a deadline passes, getOrLoad serves cached data even
	 * when asked not to use the cache.
	 */
	private static HashMap<String, Long> refreshTimes = new HashMap<String, Long>();
	/**
	 * Callers waiting on a server request that is already running, one list per type and owner; an
	 * existing list means the request has been started.
	 */
	private static Map<CacheKey, List<Async.CacheListener>> pendingListeners = new HashMap<>();

	/**
	 * Each constant gives the disk lifetime in milliseconds, the key and file prefix, the
	 * Cacheable class built from the document, and whether a disk read may run on its own thread.
	 * Lifetimes above about 24 days need a long literal: 7*24*3600*1000 is 604,800,000 and fits an
	 * int, while 365L*24*3600*1000 is 31,536,000,000 and would not.
	 */
	public enum CacheType {		
		PlayAuthorization(15*60*1000, "play-authorization", PlayAuthorization.class, true),
		MatchFacility(24*3600*1000, "matchfacility", MatchFacility.class, true),
		
		Media(24*3600*1000, "media", Media.class, true),
		MediaFullSize(7*24*3600*1000, "media-full", NavajoBitmap.class, true), 
		MediaThumb(7*24*3600*1000, "media-thumb", NavajoBitmap.class, true), 
		SentimentImage(365L*24*3600*1000, "sentiment-image", NavajoBitmap.class, true),
		
		ManOfTheMatchList(7*24*3600*1000, "man-of-the-match-list", ManOfTheMatchCandidates.class, true),
		OfficialCancelReasons(24*3600*1000, "official-cancel-reasons", OfficialCancelReasons.class, true),
		Officials(5*60*1000, "officials", OfficialGroup.class, true),

		CarList(24*3600*1000, "carlist", CarList.class, true),
		PresenceList(24*3600*1000, "presencelist", PresenceList.class, true),
		LiveBanner(24*3600*1000, "live-banner", NavajoBitmap.class, true),
		

		ClubEventGroup(5*60*1000, "club-event-group", ClubEventGroup.class, true),
		TrainingGroup(5*60*1000, "training-group", TrainingGroup.class, true),

		VolunteerImage(365L*24*3600*1000, "volunteer-image", NavajoBitmap.class, true),
		
		ClubLogo(140L*24*3600*1000, "CLUBLOGO", NavajoBitmap.class, true),
		/**
		 * PersonImageForced and PersonImage share the prefix PHOTO, so for the same owner they
		 * read and write the same memory entry and file.
		 */
		PersonImageForced(140L*24*3600*1000, "PHOTO", NavajoBitmap.class, true), 
		PersonImage(140L*24*3600*1000, "PHOTO", NavajoBitmap.class, true),

		TeamWinStatistics(7*24*3600*1000, "team-win-statistics", TeamWinStatistics.class, true),
		SportsForClub(7*24*3600*1000, "sports-for-club", SportsForClub.class, true),
		ClubWinStatistics(7*24*3600*1000, "club-win-statistics", ClubWinStatistics.class, true),
		NewsFeeds(24*3600*1000, "newsfeeds", NewsFeeds.class, true),
		TeamsForClub(7*24*3600*1000, "teams-for-club", TeamsForClub.class, true),
		ContactDataForClub(7*24*3600*1000, "contact-data-for-club", ContactDataForClub.class, true),
		
		TeamInternalStatistics(24*3600*1000, "team-internal-statistics", TeamInternalStatistics.class, true), 
		VolunteerGroup(5*60*1000, "volunteer-group", VolunteerGroup.class, true), 
		VolunteerDataForPerson(24*3600*1000, "volunteer-data-for", VolunteerDataForPerson.class, true), 
		Program(24*3600*1000, "program-for", Program.class, true),
		TeamMatchEventStatistics(24*3600*1000, "team-matchevent-statistics", TeamMatchEventStatistics.class, true), 
		MatchDetails(100L*24*3600*1000, "match-details", MatchDetails.class, true), 
		Favorites(70L*24*3600*1000, "favorites", Favorites.class, true), 
		DigitalPassForPerson(24*3600*1000, "digital-pass-for-person", DigitalPassForPerson.class, true), 
		ContactDataForPerson(24*3600*1000, "contact-data-for-person", ContactDataForPerson.class, true), 

		/**
		 * With asyncFromDisk false, getOrLoad reads these two types' disk copies on the calling
		 * thread.
		 */
		CompetitionDataForUser(24*3600*1000, "competition-data-for-user", CompetitionDataForUser.class, false), 
		CompetitionDataForTeam(24*3600*1000, "competition-data-for-team", CompetitionDataForTeam.class, false), 
		CompetitionDataForPool(24*3600*1000, "competition-data-for-pool", CompetitionDataForPool.class, true),
		;

		private long diskCacheTime;
		private String prefix;
		private Class<? extends Cacheable> cacheableClass;
		private boolean asyncFromDisk;

		private CacheType(long diskCacheTime, String prefix,
				Class<? extends Cacheable> cacheableClass, boolean asyncFromDisk) {
			this.diskCacheTime = diskCacheTime;
			this.prefix = prefix;
			this.cacheableClass = cacheableClass;
			this.asyncFromDisk = asyncFromDisk;
		}
		
		public boolean canReadAsyncFromDisk() {
			return asyncFromDisk;
		}

		/**
		 * For example the prefix newsfeeds and owner id U1-C7 give newsfeeds-U1-C7, which serves
		 * both as the memory key and as the file name.
		 */
		public String getFullCacheId(String ownerCacheId) {
			return prefix + "-" + ownerCacheId;
		}

		public long getDiskCacheTime() {
			return diskCacheTime;
		}

		/**
		 * Creates the class through its no-argument constructor and lets it fill itself; any
		 * failure, including a missing constructor, yields null, with a stack trace only outside
		 * production.
		 */
		@SuppressWarnings("deprecation")
		public Cacheable fromNavajo(Navajo navajo, DataOwner owner,
				Context context, boolean fromWeb) {
			try {
				Cacheable cacheable = cacheableClass.newInstance();
				cacheable.loadFromNavajo(navajo, owner, context, fromWeb);
				return cacheable;
			} catch (Exception e) {
				if (Config.DTAP != Config.Dtap.PRODUCTION) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public String getPrefix() {
			return prefix;
		}
	}

	/**
	 * Empties the memory map and deletes every file in the cache directory, not only the ones
	 * written here; refresh deadlines and pending listeners are left untouched.
	 */
	public static void clear(Activity activity) {
		synchronized (Cache.class) {
			memoryCache.clear();
		}
		File dir = activity.getCacheDir();
		if (dir != null) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}

	public static void delete(CacheType type, Activity activity,
			DataOwner owner) {
		synchronized (Cache.class) {
			memoryCache.remove(type.getFullCacheId(owner.getCacheId()));
		}
		deleteFromDisk(type, activity, owner);
	}

	/**
	 * Deleting a file that does not exist just returns false, which is ignored.
	 */
	public static void deleteFromDisk(CacheType type, Activity activity,
			DataOwner owner) {
		File file = new File(activity.getCacheDir(), type
				.getFullCacheId(owner.getCacheId()));
		file.delete();
	}

	/**
	 * Removal is by prefix match, so a prefix that starts another prefix also hits that type:
	 * deleteAll(Media) matches media-full-... and media-thumb-... keys too.
	 */
	public static synchronized void deleteAll(final CacheType type,
			Activity activity) {
		Iterator<String> iterator = memoryCache.keySet().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().startsWith(type.getPrefix())) {
				iterator.remove();
			}
		}
		File file = activity.getCacheDir();
		for (File deleteFile : file.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(type.getPrefix());
			}
		})) {
			deleteFile.delete();
		}
	}

	private static synchronized boolean isInMemoryCache(CacheType type, DataOwner owner) {
		return memoryCache.containsKey(type.getFullCacheId(owner.getCacheId()));
	}

	public static synchronized Cacheable fromCache(CacheType type, DataOwner owner) {
		return memoryCache.get(type.getFullCacheId(owner.getCacheId()));
	}

	/**
	 * A file counts as valid when it was modified within the type's lifetime or when its timestamp
	 * is 0, which writeToDisk sets for empty results; an expired or absent file is deleted and
	 * false returned. Example: Officials keeps 300,000 ms, so a file written six minutes ago is
	 * deleted.
	 */
	private static boolean isDiskCacheValid(CacheType type, DataOwner owner,
			Context context) {
		File file = new File(context.getCacheDir(), type.getFullCacheId(owner
				.getCacheId()));
		boolean exists = file.exists();
		if (exists
				&& (file.lastModified() >= ((System.currentTimeMillis() - type
						.getDiskCacheTime())) || file.lastModified() == 0)) {
			return true;
		} else {
			file.delete();
			return false;
		}
	}

	public static Navajo fromDiskCache(CacheType type, DataOwner owner,
			Context context) {
		return fromDiskCache(type.getFullCacheId(owner.getCacheId()), context);
	}

	/**
	 * Returns null when the file is missing or when anything fails while parsing; such errors are
	 * not reported.
	 */
	public static Navajo fromDiskCache(String key, Context context) {
		final File file = new File(context.getCacheDir(), key);
		Navajo fromCache = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			fromCache = NavajoFactory.getInstance().createNavajo(in);
		} catch (Throwable e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return fromCache;
	}

	/**
	 * Parses with fromWeb true, stores the result in memory only when the heap is large enough,
	 * records a refresh deadline, then writes the raw document to disk. A null document still puts
	 * null into memory but writes nothing. Example: a RefreshTimeOut of 300 sets the deadline to
	 * now plus 300,000 ms.
	 */
	public static Cacheable save(final CacheType type, Navajo navajo,
			final DataOwner owner, final Context context) {
		final Cacheable cacheable = navajo == null ? null : type
				.fromNavajo(navajo, owner, context, true);
		if (isMemoryCacheAvailable()) {
			String cacheId = type.getFullCacheId(owner.getCacheId());
			synchronized (Cache.class) {
				memoryCache.put(cacheId, cacheable);
			}
			if (navajo != null && navajo.getProperty("Cache/RefreshTimeOut") != null) {
				long refreshTime = System.currentTimeMillis()
						+ (Integer.parseInt(navajo.getProperty(
								"Cache/RefreshTimeOut").getValue()) * 1000);
				refreshTimes.put(cacheId, refreshTime);
			}
		}
		if (navajo != null) {
			// Without the memory tier the file is the only copy, so it is written before
			// returning; otherwise the write runs on a new thread and the caller gets the object
			// at once.
			if (!isMemoryCacheAvailable()) {
				writeToDisk(context, cacheable, type, owner, navajo);
			} else {
				Thread thread = new Thread() {
					@Override
					public void run() {
						writeToDisk(context, cacheable, type, owner,
								navajo);
					}
				};
				thread.start();
			}
		}
		return cacheable;
	}

	/**
	 * Overwrites any earlier file with the same id. A NavajoException or I/O error leaves whatever
	 * was already written and is not reported.
	 */
	private static void writeToDisk(Context context, Cacheable cacheable,
			CacheType type, DataOwner owner, Navajo navajo) {
		File file = new File(context.getCacheDir(), type.getFullCacheId(owner
				.getCacheId()));
		try {
			file.createNewFile();

			FileOutputStream writeFile = new FileOutputStream(file, false);
			try {
				if (navajo != null) {
					navajo.write(writeFile);
				}
			} finally {
				writeFile.close();
			}
			// Timestamp 0 makes isDiskCacheValid accept the file whatever its age.
			if (cacheable instanceof SupportsEmptyCheck
					&& ((SupportsEmptyCheck) cacheable).isEmpty()) {
				file.setLastModified(0l);
			}
		} catch (NavajoException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	private static boolean isMemoryCacheAvailable() {
		// Memory caching is on only when the VM heap limit exceeds 40 MiB, that is 41,943,040
		// bytes.
		return Runtime.getRuntime().maxMemory() > 40l * 1024l * 1024l;
	}

	/**
	 * Rebuilds the object from its file with fromWeb false, puts it into memory when allowed, and
	 * hands it to the listener on the UI thread, so the context must be an Activity. Any failure,
	 * including a null parse, hands the request back to getOrLoad with useCache false, where only
	 * an unexpired refresh deadline still permits the cache.
	 */
	@SuppressWarnings("deprecation")
	private static <T> void loadFromDisk(final CacheType type, final Context context,
			final boolean showDialog, final Async.CacheListener<T> listener,
			final DataOwner owner) {
		try {
			final Cacheable cacheable = type.fromNavajo(fromDiskCache(type,
					owner, context), owner, context, false);
			if (cacheable == null) {
				throw new IllegalStateException("Cached document could not be loaded");
			}
			if (isMemoryCacheAvailable()) {
				synchronized (Cache.class) {
					memoryCache.put(type.getFullCacheId(owner.getCacheId()),
							cacheable);
				}
			}
			(((Activity)context)).runOnUiThread(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					listener.done((T) cacheable);
				}
			});
		} catch (Exception e) {
			getOrLoad(type, context, false, showDialog,
					listener, owner);
		}
	}

	/**
	 * Passes the live memory object, possibly null, to the listener to change in place, then
	 * deletes the disk copy so a later disk read cannot bring back the older version.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void modifyMemoryCache(CacheType type,
			Activity activity, final Async.ModifyListener<T> listener,
			DataOwner owner) {
		String cacheKey = type.getFullCacheId(owner.getCacheId());
		T cached;
		synchronized (Cache.class) {
			cached = (T) memoryCache.get(cacheKey);
		}
		listener.modify(cached);
		deleteFromDisk(type, activity, owner);
	}

	/**
	 * Resolves a value in the order memory, valid disk file, server. With useCache false the cache
	 * is still used while the key's refresh deadline has not passed. A memory hit calls done on
	 * the calling thread, disk reads deliver on the UI thread, and server results arrive through
	 * the webservice callbacks. Exceptions are swallowed and leave the listener uncalled.
	 */
	@SuppressWarnings("static-access")
	public static <T, O extends DataOwner> void getOrLoad(final CacheType type, final Context context,
			boolean useCache, final boolean showDialog,
			final Async.CacheListener<T> listener, final O owner) {
		try {
			boolean useValidCache;
			if (!useCache) {
				String cacheKey = type.getFullCacheId(owner.getCacheId());
				if (refreshTimes.containsKey(cacheKey)
						&& System.currentTimeMillis() < refreshTimes
								.get(cacheKey)) {
					useValidCache = true;
				} else {
					useValidCache = false;
				}
				if (Config.DTAP != Config.Dtap.PRODUCTION) {
					System.out.println("    " + type + ", " + owner.getCacheId() + ": use cache " + useValidCache);
				}
			} else {
				useValidCache = useCache;
			}
			if (useValidCache && isInMemoryCache(type, owner)) {
				if (Config.DTAP != Config.Dtap.PRODUCTION) {
					System.out.println("    " + type + ", " + owner.getCacheId() + ": from cache");
				}
				listener.done((T) fromCache(type, owner));
			} else if (useValidCache && isDiskCacheValid(type, owner, context)) {
				if (Config.DTAP != Config.Dtap.PRODUCTION) {
					System.out.println("    " + type + ", " + owner.getCacheId() + ": from disk");
				}
				if (type.canReadAsyncFromDisk()) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							loadFromDisk(type, context, showDialog, listener,
									owner);
						}
					};
					thread.start();
				} else {
					loadFromDisk(type, context, showDialog, listener, owner);
				}
			} else {
				if (Config.DTAP != Config.Dtap.PRODUCTION) {
					System.out.println("    " + type + ", " + owner.getCacheId() + ": from web");
				}
				// When showDialog is set, each server callback below dismisses this dialog before
				// notifying listeners.
				final ProgressDialog progress;
				if (showDialog) {
					progress = new ProgressDialog(context);
				} else {
					progress = null;
				}
				if (showDialog) {
					progress.setCancelable(false);
					progress.setMessage(context
							.getString(R.string.loading));
					progress.show();
				}
				// Lookup, append and insert happen under one lock, so two callers cannot both
				// start a request for the same key.
				synchronized (Cache.class) {
					// retrieve listener list only if it's inside a synchronized block!
					final CacheKey key = new CacheKey(type, owner);
					List<Async.CacheListener> listeners = pendingListeners.get(key);
					if (listeners != null) {
						// just add our listener
						listeners.add(listener);
					} else {
						// create a new list
						listeners = new ArrayList<>();
						listeners.add(listener);
						pendingListeners.put(key, listeners);
						// Only the caller that created the list sends the request; later callers
						// with an equal key just wait in the list.
						owner.fromServer(context, type, new Async.WebserviceListener() {
							@Override
							public void onResult(Navajo navajo) {
								if (showDialog) {
									progress.dismiss();
								}
								List<Async.CacheListener> toNotify;
								synchronized (Cache.class) {
									// The list is taken out under the lock before saving, so
									// callers arriving after this point start a new request
									// instead of joining a finished one.
									toNotify = pendingListeners.remove(key);
								}
								// Every waiting listener receives this same parsed object, or null
								// when the document could not be parsed.
								Cacheable result = save(type, navajo, owner, context);
								if (toNotify != null) {
									for (Async.CacheListener listener : toNotify) {
										listener.done(result);
									}
								}
							}

							@Override
							public void onError(int errorCode, Style style) {
								if (showDialog) {
									progress.dismiss();
								}
								// The listeners' error methods run while the class lock is held.
								synchronized (Cache.class) {
									List<Async.CacheListener> toNotify = pendingListeners.remove(key);
									if (toNotify != null) {
										for (Async.CacheListener listener : toNotify) {
											listener.error();
										}
									}
								}
							}

							@Override
							public void onConditionErrors(Message conditionErrors) {
								if (showDialog) {
									progress.dismiss();
								}
								Report.conditionErrors(context, conditionErrors);
								synchronized (Cache.class) {
									List<Async.CacheListener> toNotify = pendingListeners.remove(key);
									for (Async.CacheListener listener : toNotify) {
										listener.error();
									}
								}
							}
						});
					}
				}
			}
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Identifies a running request; equality uses the owner's cache id and the type, so distinct
	 * owner objects with the same id share one request. hashCode adds the two hashes, which keeps
	 * it consistent with equals.
	 */
	static class CacheKey {
		private CacheType cacheType;
		private DataOwner owner;

		public CacheKey(CacheType cacheType, DataOwner owner) {
			this.cacheType = cacheType;
			this.owner = owner;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof CacheKey) {
				return owner.getCacheId().equals(((CacheKey) o).owner.getCacheId()) && cacheType == ((CacheKey) o).cacheType;
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return owner.getCacheId().hashCode() + cacheType.hashCode();
		}
	}
}
