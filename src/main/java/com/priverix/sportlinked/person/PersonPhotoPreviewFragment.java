/*
 * Previews a chosen photo for a person and, on save, uploads it and updates the locally cached
 * copy of the person's image. A non-cancelable progress dialog stays up during the upload and is
 * dismissed by whichever listener callback fires. After a successful upload the cached image
 * document gets the new bytes, a local broadcast announces the new photo, and the page is popped
 * from the back stack on the UI thread.
 */
package com.priverix.sportlinked.person;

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
import com.priverix.navajo.document.types.Binary;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;

public class PersonPhotoPreviewFragment extends AnalyticsAppCompatFragment implements DetailFragment {

    /**
     * Action of the local broadcast sent after a successful upload; receivers must listen for this
     * exact string.
     */
    public static final String UPLOADED_PHOTO_NOTIFICATION_KEY = "com.priverix.uploadedPhoto";

    private Person person;
    private Bitmap photo;

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // The bitmap to preview is passed under the key "bitmap" in the arguments, together with
        // the person.
        photo = arguments.getParcelable("bitmap");
        person = Person.fromBundle(arguments);
    }

    @Override
    public int getTitle() {
        return R.string.person_photo_preview;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_person_photo_preview;
    }

    @Override
    public void initUIAfterActionBar() {
        ((ImageView) findViewById(R.id.photo)).setImageBitmap(photo);

        final Activity activity = getActivity();
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog dialog = new ProgressDialog(activity);
                // Not cancelable, so the user cannot leave while the upload runs; only the
                // listener closes the dialog.
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.saving));
                dialog.show();

                PersonAsync.updatePhotoForPerson(activity, person, photo, new Async.WebserviceListener() {
                    @Override
                    public void onError(int r, Style style) {
                        Util.showText(activity, r, style);
                        dialog.dismiss();
                    }

                    @Override
                    public void onConditionErrors(Message m) {
                        Report.conditionErrors(activity, m);
                        dialog.dismiss();
                    }

                    @Override
                    public void onResult(Navajo reply) {
                        // Only an image already present in the disk cache is updated; without one
                        // nothing is written locally.
                        Navajo cached = Cache.fromDiskCache(Cache.CacheType.PersonImage, person, activity);
                        if (cached != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The bitmap is encoded as JPEG at quality 85 for the cached copy.
                            photo.compress(Bitmap.CompressFormat.JPEG, 85, baos);

                            // A cached document without the Binary/Binary property gets a new
                            // Binary message holding one, so the setValue call below always has a
                            // target.
                            if (cached.getProperty("Binary/Binary") == null) {
                                Message message = cached.addMessage(cached.getNavajoFactory().createMessage(cached, "Binary"));
                                message.addProperty(cached.getNavajoFactory().createProperty(cached, "Binary", "binary", null, 10, "", "out"));
                            }
                            cached.getProperty("Binary/Binary").setValue(new Binary(baos.toByteArray()));
                            Cache.save(Cache.CacheType.PersonImage, cached, person, activity);
                            Cache.deleteFromDisk(Cache.CacheType.PersonImage, activity, person);
                        }

                        // Sent for every successful upload, whether or not a cached image was
                        // updated.
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(UPLOADED_PHOTO_NOTIFICATION_KEY));

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                ((FragmentActivity) activity).getSupportFragmentManager().popBackStack();
                            }
                        });
                    }
                });
            }
        });
    }
}
