package com.priverix.sportlinked.analytics;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.util.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;

/**
 * Shows condition errors to the user and reports problems that are not fatal. Every method may be
 * called from any thread.
 */
public class Report {

    /**
     * Shows the Description of every condition as one bulleted message. A null or empty message
     * shows nothing, for example when the user cancelled the request that would have answered.
     * Croutons need an Activity, so another context shows nothing either.
     */
    public static void conditionErrors(Context ctx, Message conditions) {
        if (conditions == null || conditions.getArraySize() == 0) {
            return;
        }
        Util.showText(ctx, Util.toUserFriendlyMessage(conditions), Style.ALERT);
    }

    public static void warn(Context ctx, Throwable throwable) {
        warn(ctx, throwable, null);
    }

    public static void warn(Context ctx, String message, Throwable throwable) {
        warn(ctx, throwable, message);
    }

    /**
     * The document is written out after the message, so the report shows what was being read.
     */
    public static void warn(Context ctx, Throwable throwable, String message, Navajo navajo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            navajo.write(out);
        } catch (Exception e) {
            // The report still goes out, with whatever was written.
        }
        warn(ctx, throwable, message + "\n" + out.toString());
    }

    /**
     * Printed outside production. Every report is also sent to analytics as a non-fatal exception
     * hit; without a context only the print remains.
     */
    public static void warn(Context ctx, Throwable throwable, String message) {
        String description = message == null ? String.valueOf(throwable) : throwable == null ? message : message + ": " + throwable;
        if (Config.DTAP != Config.Dtap.PRODUCTION) {
            System.err.println("Report: " + description);
            if (throwable != null) {
                throwable.printStackTrace();
            }
        }
        if (ctx != null) {
            // GA v3 exception hit parameters: hit type, description and fatal (0 = no).
            EasyTracker.getInstance(ctx).send(new MapBuilder().set("&t", "exception").set("&exd", description).set("&exf", "0").build());
        }
    }
}
