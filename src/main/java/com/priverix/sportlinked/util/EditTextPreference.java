/*
 * Shows the edit text preference's dialog as a support library AlertDialog, built from the
 * preference's own title, icon, button texts and layout or message. The preference itself is
 * passed as the click and dismiss listener, so the inherited DialogPreference handling of button
 * presses and closing still applies. The built dialog is kept in a field and registered through
 * reflection for the activity destroy callback. That callback, onActivityDestroy, dismisses the
 * dialog if it is still showing.
 */
package com.priverix.sportlinked.util;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.priverix.sportlinked.constants.Config;

import java.lang.reflect.Method;

/**
 * Edit text preference whose dialog is built with the support library AlertDialog.
 */
public class EditTextPreference extends android.preference.EditTextPreference {

    /**
     * Last dialog shown; null until showDialog runs.
     */
    private AlertDialog dialog = null;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateDialogView() {
        int layoutResource = getDialogLayoutResource();
        // A layout resource of 0 means no custom view, which makes showDialog fall back to the
        // plain message.
        return layoutResource != 0 ? LayoutInflater.from(getContext()).inflate(layoutResource, null) : null;
    }

    @Override
    protected void showDialog(Bundle state) {
        Context context = getContext();


        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(getDialogTitle())
                .setIcon(getDialogIcon())
                .setPositiveButton(getPositiveButtonText(), this)
                .setNegativeButton(getNegativeButtonText(), this);

        View contentView = onCreateDialogView();
        if (contentView != null) {
            // Binding happens before setView so the inherited code can fill the inflated view
            // first.
            onBindDialogView(contentView);
            builder.setView(contentView);
        } else {
            builder.setMessage(getDialogMessage());
        }

        dialog = builder.create();
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        dialog.setOnDismissListener(this);
        dialog.show();
        // Registered as the framework registers its own dialog, so that the host's
        // dispatchActivityDestroy dismisses it in onActivityDestroy.
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("registerOnActivityDestroyListener", PreferenceManager.OnActivityDestroyListener.class);
            m.setAccessible(true);
            m.invoke(getPreferenceManager(), this);
        } catch (Exception e) {
            // A failed lookup or call is swallowed, and the dialog then stays unregistered. The
            // stack trace is printed only outside production.
            if (Config.DTAP != Config.Dtap.PRODUCTION)
                e.printStackTrace();
        }
    }

    @Override
    public void onActivityDestroy() {
        // The dialog is null when none has been shown yet; one already dismissed is left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
