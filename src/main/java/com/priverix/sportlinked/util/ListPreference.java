/*
 * Replaces the list preference's dialog with a support library AlertDialog that shows the entries
 * as single choice items. selectedIndex holds the highlighted item: setValue points it at the
 * matching entry, tapping an item only moves it, and onDialogClosed(true) from the OK button saves
 * the entry value at that index. showDialog creates dialogBuilder first and then calls
 * onPrepareDialogBuilder, which adds the items and the OK button to that field, so this order must
 * be kept.
 */
package com.priverix.sportlinked.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * List preference whose single choice dialog is built with the support library AlertDialog.
 */

public class ListPreference extends android.preference.ListPreference {

    /**
     * Index into getEntries and getEntryValues; it is 0 until a value is set.
     */
    private int selectedIndex;
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder dialogBuilder = null;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        int layoutResource = getDialogLayoutResource();
        return layoutResource != 0 ? LayoutInflater.from(getContext()).inflate(layoutResource, null) : null;
    }

    @Override
    protected void onPrepareDialogBuilder(final android.app.AlertDialog.Builder builder) {
        dialogBuilder.setSingleChoiceItems(getEntries(), selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping only records the index; the dialog stays open until OK or cancel.
                selectedIndex = which;
            }
        });
        // This runs after showDialog sets its own positive button, so this listener is the one the
        // OK button uses.
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismisses first, then saves through onDialogClosed with a positive result.
                onDialogClosed(true);
            }
        });
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The value is saved only when the change listener accepts it. A cancelled or refused
        // choice goes back to the stored value's item, or to the first one when none is stored.
        if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        } else if (!positiveResult) {
            // When the dialog closes without OK and the stored value is not among the entries,
            // findIndexOfValue returns -1, which max turns into 0.
            selectedIndex = Math.max(findIndexOfValue(getValue()), 0);
        }
    }

    @Override
    protected void showDialog(final Bundle state) {
        Context context = getContext();

        dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(getDialogTitle())
                .setIcon(getDialogIcon())
                .setPositiveButton(getPositiveButtonText(), this)
                .setNegativeButton(getNegativeButtonText(), this);

        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            dialogBuilder.setView(contentView);
        } else {
            dialogBuilder.setMessage(getDialogMessage());
        }


        // The builder argument is ignored; the method works on dialogBuilder, which is set just
        // above.
        onPrepareDialogBuilder(null);

        final Dialog dialog = dialogBuilder.create();
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void setValue(String value) {
        // Stops at the first equal entry value. If none matches, the previous index is kept before
        // the value is stored.
        for (int i = 0; i < getEntryValues().length; i++) {
            if (value.equals(getEntryValues()[i])) {
                selectedIndex = i;
                break;
            }
        }
        super.setValue(value);
    }
}
