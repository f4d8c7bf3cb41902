/*
 * Shows the live tab, whose button requests live access for the match and, when DWFManager accepts
 * the response, opens DWFLiveActivity in spectator mode. A non-cancelable progress dialog covers
 * the request. Each outcome dismisses it, and the failure paths also show a message or report
 * condition errors.
 */
package com.priverix.sportlinked.program;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dwf.DWFAsync;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.live.DWFLiveActivity;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

public class MatchDetailsLiveFragment extends AnalyticsTitleFragment {
    private ProgramItemMatch match;
    private boolean active = false;
    private int retryCount = 0;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_details_live;
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // Decodes the match from the bundle just stored, so the button always acts on the match
        // these arguments describe.
        match = ProgramItemMatch.fromBundle(getArguments());
    }

    @Override
    public void initUI() {
        // The activity is captured when the UI is set up and reused for the dialog, the request
        // and the launch.
        final Activity activity = getActivity();
        findViewById(R.id.live_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLiveMatch(match, activity);
            }
        });
    }

    @Override
    public int getTitle() {
        return R.string.live_allcaps;
    }

    /**
     * The dialog cannot be dismissed by the user, so the screen stays blocked until one of the
     * three callbacks dismisses it.
     */
    private void openLiveMatch(final ProgramItemMatch match, final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.loading));
        dialog.setCancelable(false);
        dialog.show();

        DWFAsync.getLiveAccess(activity, match, new Async.WebserviceListener() {
            @Override
            public void onResult(Navajo navajo) {
                // The match must be set before update parses the response; a false result from
                // update takes the onError path, which dismisses the dialog and shows the message.
                DWFManager.setMatch(match);
                if (!DWFManager.update(activity, navajo)) {
                    onError(R.string.unknown_dwf_issue, Style.ALERT);
                } else {
                    Intent i = new Intent(activity, DWFLiveActivity.class);
                    i.putExtra("spectator", true);
                    // Reorder-to-front brings an existing DWFLiveActivity in the task forward
                    // instead of stacking a new one, and the zero transition suppresses the switch
                    // animation.
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    MatchDetailsLiveFragment.this.startActivity(i);
                    activity.overridePendingTransition(0, 0);
                    dialog.dismiss();
                }
            }

            @Override
            public void onError(int id, Style style) {
                dialog.dismiss();
                Util.showText(activity, id, style);
            }

            @Override
            public void onConditionErrors(Message message) {
                dialog.dismiss();
                Report.conditionErrors(activity, message);
            }
        });
    }
}
