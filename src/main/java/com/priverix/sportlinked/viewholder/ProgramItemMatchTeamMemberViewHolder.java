/*
 * Match row for a team member. The base match holder fills the teams, logos and tap handling, and
 * this class shows the member's function in upper case, hiding the label container when the
 * function is empty.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemMatchTeamMember;
import com.priverix.sportlinked.util.Util;

public class ProgramItemMatchTeamMemberViewHolder extends ProgramItemMatchViewHolder {

    public ProgramItemMatchTeamMemberViewHolder(ViewGroup parent) {
        super(parent);
    }

    @Override
    public void fillWith(Fragment fragment, ProgramItem programItemMatchTeamMember, boolean showImage, final boolean highlightHome, final boolean highlightAway) {
        super.fillWith(fragment, programItemMatchTeamMember, showImage, highlightHome, highlightAway);

        // The text is set before visibility is decided, so an empty function leaves an empty label
        // inside a hidden container.
        String function = ((ProgramItemMatchTeamMember) programItemMatchTeamMember).getFunction();
        ((TextView) itemView.findViewById(R.id.function)).setText(function.toUpperCase());
        itemView.findViewById(R.id.function_container).setVisibility(Util.isEmpty(function) ? View.GONE : View.VISIBLE);
    }

}
