/*
 * Identifies a club by union and club id, acts as cache owner for club data, and can travel in a
 * Bundle or be saved as a favorite. Its cache id feeds Cache keys, fromServer picks the webservice
 * call for each cache type, and fillImageView shows the cached or fetched logo.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.ImageAsync;
import com.priverix.sportlinked.club.ClubAsync;

import java.io.Serializable;

public class Club implements DataOwner, Searchable, HasUnionId, Favoritable, Serializable {

	private static final long serialVersionUID = 1922049468308136359L;

	private String unionId;
	private String clubId;
	private String clubName;
	private String city;

	protected static final String BUNDLE_TAG = "club";

	public Club(String unionId, String clubId, String clubName, String city) {
		this.unionId = unionId;
		this.clubId = clubId;
		this.clubName = clubName;
		this.city = city;
	}

	/**
	 * Two clubs are equal only when both ids are non-null and match; a non-Club argument falls
	 * back to identity.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof Club) {
			Club c = (Club) o;
			return unionId != null && unionId.equals(c.unionId) && clubId != null && clubId.equals(c.clubId); 
		}
		return super.equals(o);
	}

	@Override
	public String getObjectIdForFavorites() {
		return clubId;
	}

	@Override
	public String getObjectTypeForFavorites() {
		return "CLUB";
	}

	@Override
	public String getUnionId() {
		return unionId;
	}

	public String getClubId() {
		return clubId;
	}

	public String getClubName() {
		return clubName;
	}
	
	public String getCity() {
		return city;
	}

	@Override
	public Bundle asBundle() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(Club.BUNDLE_TAG, this);
		return bundle;
	}

	/**
	 * Returns null when the bundle holds nothing under the club tag.
	 */
	public static Club fromBundle(Bundle bundle) {
		if (!bundle.containsKey(Club.BUNDLE_TAG))
			return null;
		return (Club) bundle.getSerializable(Club.BUNDLE_TAG);
	}

	/**
	 * Shows the default logo at once, then asks Cache for ClubLogo with useCache true, so any
	 * cached logo is reused without a refresh check. The view's tag holds this club, so if a
	 * recycled view has since been tagged with another club, the late result is dropped. Drawing
	 * runs on the UI thread because the result may arrive on a background thread; out-of-memory
	 * errors keep the current image.
	 */
	public void fillImageView(final Activity activity,
			final ImageView imageView, boolean loadInBg) {
		if (activity == null) {
			return;
		} else {
			try {
				imageView.setImageResource(R.drawable.default_club_logo);
			} catch (OutOfMemoryError e) {
				return;
			}
		}
		imageView.setTag(this);
		Cache.getOrLoad(Cache.CacheType.ClubLogo, activity, true,
				false, new Async.CacheListener<NavajoBitmap>() {
					@Override
					public void done(NavajoBitmap navajoBitmap) {
						showBitmap(navajoBitmap);
					}

					public void showBitmap(final NavajoBitmap bitmap) {
						if (imageView.getTag() == Club.this) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (bitmap.getBitmap() == null)
											imageView
													.setImageResource(R.drawable.default_club_logo);
										else
											imageView.setImageBitmap(bitmap
													.getBitmap());
									} catch (OutOfMemoryError e) {
									}
								}
							});
						}

					}

					@Override
					public void error() {
					}
				}, this);
	}

	@Override
	public String getCacheId() {
		// For union U1 and club C7 this yields U1-C7, so the logo key becomes CLUBLOGO-U1-C7.
		return unionId + "-" + clubId;
	}

	@Override
	public void fromServer(Context context, Cache.CacheType type,
			Async.WebserviceListener listener) {
		switch (type) {
		case ContactDataForClub:
			ClubAsync.getContactData(context, this, listener);
			break;
		case SportsForClub:
			ClubAsync.getSportsForClub(context, this, listener);
			break;
		case TeamsForClub:
			ClubAsync.getTeams(context, this, listener);
			break;
		case ClubLogo:
			ImageAsync.getClubLogoFromServer(context, this, listener);
			break;
		case NewsFeeds:
			ClubAsync.getNewsFeeds(context, this, listener);
			break;
		case ClubWinStatistics:
			ClubAsync.getClubWinStatistics(context, this, listener);
			break;
		case Program:
			ClubAsync.getProgram(context, this, listener);
			break;
		// Types not listed above send no request and never call the listener.
		default:
			break;
		}
	}

}
