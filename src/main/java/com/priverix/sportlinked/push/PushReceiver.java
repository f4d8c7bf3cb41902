/*
 * Forwards incoming push intents to PushIntentService under a wake lock unless the "pushEnabled"
 * flag in the GLOBAL preferences is false; the flag defaults to true, and when it is off the
 * message is dropped.
 */
package com.priverix.sportlinked.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PushReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getBoolean("pushEnabled", true)) {
            startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(), PushIntentService.class.getName()))));
            setResultCode(Activity.RESULT_OK);
        }
    }

}
