/*
 * Turns push messages into notifications and in-app broadcasts. PushReceiver hands each message
 * here under a wake lock. onHandleIntent parses the JSON in the "message" extra and passes it to
 * handleMessage. handleMessage sends "live" updates to handleLiveMessage and builds a notification
 * from a localized text key for all other types. Parse and format errors are caught in
 * onHandleIntent, and the wake lock is released at its end for every intent.
 */
package com.priverix.sportlinked.push;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.setup.SplashScreen;
import com.priverix.sportlinked.util.Util;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentService extends IntentService {

    public PushIntentService() {
        super(PushIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        final String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                try {
                    // A missing "message" extra or malformed JSON throws here and is caught below,
                    // so a bad message shows no notification but never skips
                    // completeWakefulIntent.
                    handleMessage(new JSONObject(extras.getString("message")));
                } catch (Exception e) {
                    if (Config.DTAP != Config.Dtap.PRODUCTION)
                        e.printStackTrace();
                }
            }
        }

        // Releases the wake lock PushReceiver took with startWakefulService; it runs for every
        // intent, handled or not, so the lock is never held past processing.
        PushReceiver.completeWakefulIntent(intent);
    }

    /**
     * Reads every element with getString, so numbers arrive as their text, e.g. [3, "Ajax"]
     * becomes {"3", "Ajax"}; format specifiers in the resource text must accept strings, since a
     * %d would throw.
     */
    private Object[] toObjectArray(final JSONArray args) throws JSONException {
        final Object[] ret = new Object[args.length()];

        for (int i = 0; i < args.length(); i++) {
            ret[i] = args.getString(i);
        }

        return ret;
    }

    @SuppressLint("InlinedApi")
    private void handleMessage(final JSONObject json) throws JSONException {
        final String type = json.getString("type");

        if (type.equals("live")) {
            handleLiveMessage(json);
        } else {
            // Non-live payloads must carry aps.alert.loc-key; without it a JSONException ends
            // handling before any notification.
            final String locKey = json.getJSONObject("aps").getJSONObject("alert").getString("loc-key");

            Object[] args = null;
            if (json.getJSONObject("aps").getJSONObject("alert").has("loc-args")) {
                args = toObjectArray(json.getJSONObject("aps").getJSONObject("alert").getJSONArray("loc-args"));
            }

            String message = Util.getStringResourceByName(this, locKey);
            if (args != null) {
                message = String.format(message, args);
            }

            String title;
            // Text of the form "title: body" is split at the first ": ", e.g. "Match moved:
            // Saturday 14:00" gives title "Match moved" and body "Saturday 14:00"; without the
            // separator the app name is the title and the whole text the body.
            if (message.contains(": ")) {
                title = message.split(": ", 2)[0];
            } else {
                title = getString(R.string.app_name);
            }

            if (message.contains(": ")) {
                message = message.split(": ", 2)[1];
            }

            Intent intent = new Intent(this, SplashScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.appicon)
                    .setColor(getResources().getColor(R.color.primary))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The title's hash is the notification id, so a new message with the same title
            // replaces the one already shown.
            notificationManager.notify(title.hashCode(), notification);

            // Other screens are told a push arrived, except for "UPDATEAPPROVAL" messages, which
            // only show the notification.
            if (!type.equals("UPDATEAPPROVAL")) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("PUSH_RECEIVED"));
            }
        }
    }

    private void handleLiveMessage(JSONObject json) throws JSONException {
        final Intent intent = new Intent("live");
        intent.putExtra("message", json.toString());

        // sendBroadcast returns false when no receiver is registered for "live", so the
        // notification is only posted when no screen is listening to live updates.
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
            // A missing matchid or unionid throws here, before anything is shown.
            final int matchId = json.getInt("matchid");
            final String unionId = json.getString("unionid");

            final Intent splashIntent = new Intent(this, SplashScreen.class);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                final Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.live_update_available))
                        .setColor(getResources().getColor(R.color.primary))
                        .setSmallIcon(R.drawable.appicon)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();

                final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The match id is the notification id, so later updates for one match replace each
                // other.
                notificationManager.notify(matchId, notification);
            } catch (Throwable t) {
                if (Config.DTAP != Config.Dtap.PRODUCTION)
                    t.printStackTrace();
            }
        }
    }

}
