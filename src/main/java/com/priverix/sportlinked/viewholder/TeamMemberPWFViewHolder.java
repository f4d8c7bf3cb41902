/*
 * Extends the team member row with captain and man-of-the-match badges and hides an empty first
 * name. The inherited binding runs first, and these views are then adjusted only where the layout
 * has them.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.TeamMemberPWF;
import com.priverix.sportlinked.util.Util;

public class TeamMemberPWFViewHolder extends TeamMemberViewHolder<TeamMemberPWF> {
    public TeamMemberPWFViewHolder(int layout, ViewGroup parent, boolean showImage) {
        super(layout, parent);
        // The field is set after the superclass constructor returns, so only code that runs later,
        // such as fillWith, sees the flag.
        forceShowImage = showImage;
    }

    @Override
    public void fillWith(Fragment fragment, TeamMemberPWF member, boolean vertical, View.OnClickListener onClickListener) {
        super.fillWith(fragment, member, vertical, onClickListener);
        // The badge views are optional in the layout and are skipped when findViewById returns
        // null.
        if (itemView.findViewById(R.id.is_captain) != null) {
            itemView.findViewById(R.id.is_captain).setVisibility(member.isCaptain() ? View.VISIBLE : View.GONE);
        }
        if (!Util.isWedstrijdzakenApp() && itemView.findViewById(R.id.is_man_of_the_match) != null) {
            itemView.findViewById(R.id.is_man_of_the_match).setVisibility(member.isManOfTheMatch() ? View.VISIBLE : View.GONE);
        }
        // There is no null check here, so every layout used must contain first_name.
        itemView.findViewById(R.id.first_name).setVisibility(Util.isEmpty(member.getFirstName(true)) ? View.GONE : View.VISIBLE);
    }
}
