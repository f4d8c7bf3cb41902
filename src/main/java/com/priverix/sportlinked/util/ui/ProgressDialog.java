/*
 * An AlertDialog whose setMessage shows the message inside the inflated progressbar layout rather
 * than as plain dialog text. The constructors only pass their arguments on to AlertDialog.
 */
package com.priverix.sportlinked.util.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.priverix.sportlinked.R;

@SuppressWarnings("deprecation")
public class ProgressDialog extends AlertDialog {
    public ProgressDialog(Context context) {
        super(context);
    }

    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void setMessage(CharSequence message) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Each call inflates a new view with no parent and puts the message in its loading_message
        // text view. setView then replaces the dialog's content, so a view set earlier does not
        // survive a later setMessage.
        View content = inflater.inflate(R.layout.progressbar, null, false);
        ((TextView) content.findViewById(R.id.loading_message)).setText(message);
        setView(content);
    }
}
