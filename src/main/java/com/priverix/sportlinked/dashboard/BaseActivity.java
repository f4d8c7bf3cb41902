/*
 * On creation, loads the current user and, when Google Play Services are usable and no
 * registration ID matching the installed version code is stored, gets a GCM registration ID on a
 * background task and registers it with the backend for push. The ID and version code are written
 * to the "GLOBAL" shared preferences before the backend call, and the ID is reset to empty if that
 * call reports an error. A backend condition error whose first entry has Id BOUND_TO_OTHER_DEVICE
 * shows a yes/no dialog on the UI thread. Answering yes repeats the registration on a new thread
 * with the override flag set.
 */
package com.priverix.sportlinked.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatActivity;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.Sync;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.util.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;

public class BaseActivity extends AnalyticsAppCompatActivity {

    /**
     * Set in onCreate from User.getUser, so subclasses can use it once super.onCreate has
     * returned.
     */
    protected User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = User.getUser(this);

        // The && short-circuits, so preferences are not read when Play Services are unusable. An
        // empty result means either no stored ID or one stored under another version code, so an
        // app update leads to a fresh registration.
        if (checkPlayServices() && Util.isEmpty(getRegistrationId(this))) {
            registerInBackground();
        }
    }

    /**
     * Reads the versionCode of this app's own package; the checked NameNotFoundException is
     * rethrown unchecked so callers need no handling.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    // Returns false if Play Services are not available. A recoverable error only shows a notice,
    // any other error finishes this activity.
    private boolean checkPlayServices() {
        boolean hasPlayServices = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            hasPlayServices = false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Util.showText(this, R.string.no_play_services, Style.INFO);
            } else {
                Report.warn(this, "No play services found", null);
                // After finish() the method still returns false, so onCreate skips registration.
                finish();
            }
        }
        return hasPlayServices;
    }

    /**
     * Gets the stored registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no usable registration ID.
     */
    private String getRegistrationId(Context context) {
        String registrationId = getSharedPreferences("GLOBAL", MODE_PRIVATE).getString("gcmRegId", "");
        if (Util.isEmpty(registrationId)) {
            return "";
        }
        // A registration ID stored by another app version is not used.
        int registeredVersion = getSharedPreferences("GLOBAL", MODE_PRIVATE).getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getVersionCode(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    private void registerInBackground() {
        // Runs the blocking GCM register call off the UI thread; the result is always null and
        // onPostExecute does nothing with it.
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object[] params) {
                return doRegistration(params);
            }

            protected String doRegistration(Object... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(BaseActivity.this);
                    // register blocks on the network; the returned ID goes straight to
                    // registerWithServer with override false, still on this background thread.
                    String regId = gcm.register("YOUR_GCM_SENDER_ID");
                    registerWithServer(regId, false);
                } catch (IOException ex) {
                    if (Config.DTAP != Config.Dtap.PRODUCTION) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and registers it for push on the backend.
     *
     * @param regId GCM registration ID
     * @param overrideOtherDevice whether a binding to another device is overridden
     */
    private void registerWithServer(final String regId, boolean overrideOtherDevice) {
        // The ID and version are committed before the backend call, so a later launch sees them
        // even while the request is pending. onError blanks the ID through the same editor, which
        // makes the next onCreate register again.
        final int versionCode = getVersionCode(this);
        final SharedPreferences preferences = getSharedPreferences("GLOBAL", MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gcmRegId", regId);
        editor.putInt("appVersion", versionCode);
        editor.commit();

        Sync.registerForPush(this, regId, overrideOtherDevice, new Async.WebserviceListener() {
            @Override
            public void onResult(Navajo resultNavajo) {
            }

            @Override
            public void onError(int numRetriesLeft, Style errorStyle) {
                editor.putString("gcmRegId", "").commit();
            }

            @Override
            public void onConditionErrors(Message response) {
                // The size check keeps getMessage(0) from being read on an empty response; only
                // the first entry's Id decides whether the device-binding dialog is shown.
                if (response.getArraySize() > 0 && "BOUND_TO_OTHER_DEVICE".equals(response.getMessage(0).getProperty("Id").getValue())) {
                    showBoundToOtherDeviceDialog(regId, response);
                } else {
                    Report.conditionErrors(BaseActivity.this, response);
                }
            }
        });
    }

    /**
     * Posted with runOnUiThread because it is reached from the webservice listener. The dialog
     * text includes the first entry's Description. Yes starts a new thread that re-registers with
     * override true, keeping the preference commit and request off the UI thread. Any exception
     * while building or showing the dialog is caught and ignored.
     */
    private void showBoundToOtherDeviceDialog(final String regId, final Message response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(BaseActivity.this)
                            .setTitle(R.string.push_bound_to_other_device_title)
                            .setMessage(getString(R.string.push_bound_to_other_device_message, response.getMessage(0).getProperty("Description").getValue()))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            registerWithServer(regId, true);
                                        }
                                    }.start();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .create().show();
                } catch (Exception e) {

                }
            }
        });
    }
}
