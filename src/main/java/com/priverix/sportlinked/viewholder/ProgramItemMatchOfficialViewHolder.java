/*
 * Match row for an official. The base match holder fills the teams, logos and tap handling, and
 * this class adds the official's function, upper-cased, in a function label that is always shown.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemMatchOfficial;

public class ProgramItemMatchOfficialViewHolder extends ProgramItemMatchViewHolder {

    public ProgramItemMatchOfficialViewHolder(ViewGroup parent) {
        super(parent);
    }

    @Override
    public void fillWith(Fragment fragment, ProgramItem programItemMatch, boolean showImage, final boolean highlightHome, final boolean highlightAway) {
        super.fillWith(fragment, programItemMatch, showImage, highlightHome, highlightAway);

        ((TextView) itemView.findViewById(R.id.function)).setText(((ProgramItemMatchOfficial) programItemMatch).getFunction().toUpperCase());
        // Visibility is set on every bind because it persists on a recycled row.
        itemView.findViewById(R.id.function_container).setVisibility(View.VISIBLE);
    }

}
