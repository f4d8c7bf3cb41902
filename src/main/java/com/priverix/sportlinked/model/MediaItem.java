/*
 * Models one media entry built from a server message: its union id, image id, height, upload time
 * and the hash strings used to fetch a thumbnail and a full-size image. Both fill methods tag the
 * target view with this item and call Cache.getOrLoad with this item as the DataOwner. fromServer,
 * the DataOwner hook, picks the thumb or fullSize hash by cache type and asks ImageAsync for it.
 * When a result arrives it is applied only if the view is still tagged with this item. The item is
 * serializable and travels through an Android Bundle keyed by its class name.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.ImageAsync;
import com.priverix.sportlinked.util.DateUtil;

import java.io.Serializable;

public class MediaItem implements DataOwner, Serializable {

	private String unionId;
	private String originalImageId;
	private String thumb;
	private String fullSize;
	private int height;
	private long uploadTimestamp;

	/**
	 * thumb and fullSize both start as the same Hash value, so both cache types fetch the same
	 * hash unless a setter changes one of them.
	 */
	public MediaItem(String unionId, Message message) {
		this.unionId = unionId;
		this.originalImageId = message.getProperty("OriginalImageId").getValue();
		// Integer.parseInt throws NumberFormatException on a non-numeric Height, which aborts
		// construction.
		this.height = Integer.parseInt(message.getProperty("Height").getValue());
		this.fullSize = message.getProperty("Hash").getValue();
		this.thumb = message.getProperty("Hash").getValue();
		this.uploadTimestamp = DateUtil.toUnixTimestamp(message.getProperty("UploadDate").getValue());
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getFullSize() {
		return fullSize;
	}

	public void setFullSize(String fullSize) {
		this.fullSize = fullSize;
	}

	public int getHeight() {
		return height;
	}

	public void fillThumbImageView(final Activity activity, final ImageView imageView, boolean post) {
		loadImageView(Cache.CacheType.MediaThumb, activity, imageView, post);
	}

	/**
	 * Does nothing when activity is null or post is true; otherwise it works like loadImageView,
	 * but always with the MediaFullSize type and a SubsamplingScaleImageView target.
	 */
	public void fillFullSizeImageView(final Activity activity, final SubsamplingScaleImageView imageView, boolean post) {
		if(activity == null || post) {
			return;
		}
		// The tag is compared by identity in the callback, so a view re-bound to another item
		// while loading ignores this item's late result.
		imageView.setTag(this);
        Cache.getOrLoad(Cache.CacheType.MediaFullSize, activity, true, false, new Async.CacheListener() {
        	@Override
        	public void done(Object result) {
				this.onBitmapLoaded((NavajoBitmap) result);
        	}

            public void onBitmapLoaded(final NavajoBitmap navajoBitmap) {
                if(imageView.getTag() == MediaItem.this) {
                    // The callback's thread is not guaranteed, so the view is only touched inside
                    // runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	// A null bitmap shows the alert drawable instead. An OutOfMemoryError
                        	// while setting the image is swallowed and leaves the view as it was.
                        	try {
                                if(navajoBitmap.getBitmap() == null) {
                                    imageView.setImage(ImageSource.resource(R.drawable.alert_circle_negative_color));
                                } else {
                                    imageView.setImage(ImageSource.bitmap(navajoBitmap.getBitmap()));
                                }
							} catch (OutOfMemoryError e) {
							}
                        }
                    });
                }
            }

			// On a load error the view keeps whatever it showed before.
			@Override
			public void error() {

			}
		}, this);
	}

	/**
	 * Shared loader for plain ImageViews, used by fillThumbImageView with MediaThumb. It returns
	 * before tagging when activity is null or post is true, so the view's tag is left unchanged in
	 * that case.
	 */
	private void loadImageView(Cache.CacheType cacheType, final Activity activity, final ImageView imageView, boolean post) {
		if(activity == null || post) {
			return;
		}

		imageView.setTag(this);
		
        Cache.getOrLoad(cacheType, activity, true, false, new Async.CacheListener() {

        	@Override
        	public void done(Object result) {
				this.onBitmapLoaded((NavajoBitmap) result);
        	}

        	public void onBitmapLoaded(final NavajoBitmap navajoBitmap) {
                if(imageView.getTag() == MediaItem.this) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
							try {
	                            if(navajoBitmap.getBitmap() == null) {
	                                imageView.setImageResource(R.drawable.alert_circle_negative_color);
	                            } else {
	                                imageView.setImageBitmap(navajoBitmap.getBitmap());
	                            }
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

	/**
	 * The same originalImageId is returned for every cache type of this item.
	 */
	@Override
	public String getCacheId() {
		return originalImageId;
	}

	@Override
	public void fromServer(Context context, Cache.CacheType type, Async.WebserviceListener l) {
		// Only the two media types start a request; for any other type the listener is never
		// called.
		switch (type) {
		case MediaFullSize:
			ImageAsync.getMediaItem(context, unionId, fullSize, l);
			break;
		case MediaThumb:
			ImageAsync.getMediaItem(context, unionId, thumb, l);
			break;
		default:
			break;
		}
	}

    /**
     * Stored under the fully qualified class name, the same key fromBundle reads; fromBundle
     * yields null when the key is absent.
     */
    public Bundle asBundle() {
        Bundle b = new Bundle();
        b.putSerializable(getClass().getName(), this);
        return b;
    }

    public static MediaItem fromBundle(Bundle b) {
        return (MediaItem) b.getSerializable(MediaItem.class.getName());
    }

    public String getOriginalImageId() {
		return originalImageId;
	}

	public String getUnionId() {
		return unionId;
	}
	
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

}
