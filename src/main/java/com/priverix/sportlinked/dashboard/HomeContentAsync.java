/*
 * Static helpers that load remote images into ImageViews and start the home-content request.
 * Images are kept in a process-wide synchronized map keyed by URL. A cache hit sets the bitmap
 * directly; a miss shows a placeholder, downloads on a new thread, stores the result and posts it
 * to the view on the UI thread. syncHomeContentForUser builds a Navajo request whose Input message
 * carries the last-synced value and hands it to genericRequest on a background thread.
 */
package com.priverix.sportlinked.dashboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.model.HomeContent;
import com.priverix.sportlinked.model.UnionNewsItem;
import com.priverix.sportlinked.model.User;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HomeContentAsync extends Async {

    /**
     * Shared by the UI thread and the download threads, hence the synchronized wrapper. No entry
     * is removed in this class, so it holds one bitmap per distinct URL loaded.
     */
    private static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * The default club logo is set first so the view shows something until a cached or downloaded
     * avatar replaces it.
     */
    public static void setTwitterImage(final Activity activity, final Tweet tweet, final View view) {
        ((ImageView) view).setImageResource(R.drawable.default_club_logo);

        if (bitmapCache.containsKey(tweet.user.profileImageUrlHttps)) {
            ((ImageView) view).setImageBitmap(bitmapCache.get(tweet.user.profileImageUrlHttps));
        } else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Runs on the new thread. If the download or decode throws, the cache is
                        // left unchanged and the logo stays, so a later call tries again.
                        final Bitmap bitmap = downloadBitmap(tweet.user.profileImageUrlHttps);
                        bitmapCache.put(tweet.user.profileImageUrlHttps, bitmap);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) view).setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception ex) {
                        if (Config.DTAP != Config.Dtap.PRODUCTION) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * The large size's width and height set the placeholder size in loadImage.
     */
    public static void setTwitterImage(final Activity activity, final MediaEntity entity, final View view) {
        loadImage(activity, entity.mediaUrl, entity.sizes.large.w, entity.sizes.large.h, view);
    }

    public static void setUnionNewsImage(final Activity activity, final UnionNewsItem unionNewsItem, final View view) {
        loadImage(activity, unionNewsItem.getImageUrl().toString(), unionNewsItem.getImageWidth(), unionNewsItem.getImageHeight(), view);
    }

    /** Downloads and decodes the image at that address, closing the connection's stream after. */
    private static Bitmap downloadBitmap(String url) throws IOException {
        InputStream in = new URL(url).openConnection().getInputStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * On a miss a blank bitmap of the given size is shown so the view takes the image's space
     * before it arrives. For 1024 by 768 with ARGB_8888 at 4 bytes per pixel, that is 1024 × 768 ×
     * 4 = 3,145,728 bytes. An OutOfMemoryError there is caught, and the download still starts
     * without a placeholder.
     */
    private static void loadImage(final Activity activity, final String url, final int imageWidth, final int imageHeight, final View view) {
        if (bitmapCache.containsKey(url)) {
            ((ImageView) view).setImageBitmap(bitmapCache.get(url));
        } else {
            // Empty placeholder of the image's size until the image is loaded
            try {
                ((ImageView) view).setImageBitmap(Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888));
            } catch (OutOfMemoryError e) {
                if (Config.DTAP != Config.Dtap.PRODUCTION) {
                    e.printStackTrace();
                }
            }
            new Thread() {
                @Override
                public void run() {
                    try {
                        final Bitmap bitmap = downloadBitmap(url);
                        // Cached before posting, so later calls for the same URL skip the download
                        // even if this view has been reused.
                        bitmapCache.put(url, bitmap);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) view).setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception ex) {
                        if (Config.DTAP != Config.Dtap.PRODUCTION) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Returns at once; the request is built and sent on a new thread, and results reach the caller
     * through the listener passed to genericRequest.
     */
    public static void syncHomeContentForUser(final Activity activity, final User user, final WebserviceListener listener) {
        // Request runs on a separate thread
        new Thread() {
            @Override
            public void run() {
                // Params used by call, last HomeContent synced
                NavajoFactory navajoFactory = NavajoFactory.getInstance();
                Navajo requestNavajo = navajoFactory.createNavajo();
                Message input = navajoFactory.createMessage(requestNavajo, "Input");
                // The value is String.valueOf of the stored last-synced value from HomeContent.
                input.addProperty(navajoFactory.createProperty(requestNavajo, "LastSynced", "date", String.valueOf(HomeContent.getInstance(activity).getLastSynced()), 10, "", "out"));
                requestNavajo.addMessage(input);

                // Sent under the user's union ID to the home-content service path.
                genericRequest(activity, requestNavajo, listener, user.getUnionId(), "memberportal/external/home/ProcessGetHomeContent");
            }
        }.start();
    }

}
