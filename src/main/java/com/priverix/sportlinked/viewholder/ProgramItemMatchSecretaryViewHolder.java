/*
 * Match row for a match secretary. The base match holder fills the teams, logos and tap handling,
 * and this class adds a fixed "match secretary" function label that is always shown.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.ProgramItem;

public class ProgramItemMatchSecretaryViewHolder extends ProgramItemMatchViewHolder {

    public ProgramItemMatchSecretaryViewHolder(ViewGroup parent) {
        super(parent);
    }

    @Override
    public void fillWith(Fragment fragment, ProgramItem programItemMatchSecretary, boolean showImage, final boolean highlightHome, final boolean highlightAway) {
        super.fillWith(fragment, programItemMatchSecretary, showImage, highlightHome, highlightAway);

        ((TextView) itemView.findViewById(R.id.function)).setText(R.string.match_secretary);
        // Visibility is set on every bind because it persists on a recycled row.
        itemView.findViewById(R.id.function_container).setVisibility(View.VISIBLE);
    }

}
