/*
 * Previews a photo passed in the arguments and uploads it to a match when save is tapped. While
 * the upload runs, a non-cancelable progress dialog is shown. On success the answer is cached as
 * media for the match, a local broadcast with UPLOADED_MEDIA_NOTIFICATION_KEY is sent and the
 * fragment pops itself off the back stack. On error a message is shown or condition errors are
 * reported, and the dialog is just closed.
 */
package com.priverix.sportlinked.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.ImageAsync;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.Media;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

public class MediaPreviewFragment extends AnalyticsAppCompatFragment implements DetailFragment {

    /**
     * Action of the local broadcast sent after a successful upload; receivers register for it to
     * learn that new media exists.
     */
    public static final String UPLOADED_MEDIA_NOTIFICATION_KEY = "com.priverix.uploadedMedia";

    private Bitmap bitmap;
    private Match match;

    @Override
    public void setArguments(Bundle args) {
        // Bitmap and match are read here so they are set before initUIAfterActionBar uses them.
        super.setArguments(args);
        bitmap = args.getParcelable("bitmap");
        match = Match.fromBundle(args);
    }


    @Override
    public int getTitle() {
        return R.string.person_photo_preview;
    }


    @Override
    public int getRootLayout() {
        return R.layout.fragment_media_preview;
    }


    @Override
    public void initUIAfterActionBar() {
        ((ImageView) findViewById(R.id.photo)).setImageBitmap(bitmap);

        // Captured once; the callbacks below use this reference rather than calling getActivity
        // later.
        final Activity activity = getActivity();

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.saving));
                dialog.show();

                ImageAsync.uploadMatchPhoto(activity, match, bitmap, new Async.WebserviceListener() {
                    @Override
                    public void onError(int message, Style style) {
                        Util.showText(activity, message, style);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onConditionErrors(Message serviceFailure) {
                        Report.conditionErrors(activity, serviceFailure);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onResult(Navajo answer) {
                        // The returned Media is not used; the call is made for its caching effect.
                        Media media = (Media) Cache.save(Cache.CacheType.Media, answer, match, activity);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();

                                // The broadcast goes out before the back stack is popped; the pop
                                // casts the host to FragmentActivity.
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(UPLOADED_MEDIA_NOTIFICATION_KEY));

                                ((FragmentActivity) activity).getSupportFragmentManager().popBackStack();
                            }
                        });
                    }
                });
            }
        });
    }
}
