/*
 * Fills the parts of a person row shared by team members. After PersonViewHolder's fill, it sets
 * the function label, first and last name, and the shirt number field, skipping the function and
 * shirt number views when the layout lacks them. TeamMemberTeamManagerViewHolder calls this first
 * and then overwrites or adds fields.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.TeamMember;

import java.util.Locale;

public class TeamMemberViewHolder<T extends TeamMember> extends PersonViewHolder<TeamMember> {
    public TeamMemberViewHolder(int viewType, ViewGroup parent) {
        super(viewType, parent);
    }

    public TeamMemberViewHolder(ViewGroup parent, boolean displayRoundImage, boolean showShirtNumber) {
        super(parent, displayRoundImage, showShirtNumber);
    }

    public TeamMemberViewHolder(ViewGroup parent, int layoutId, boolean displayRoundImage, boolean showShirtNumber) {
        super(parent, layoutId, displayRoundImage, showShirtNumber);
    }

    public void fillWith(final Fragment fragment, final T teamMember, final boolean showImage, View.OnClickListener refresh) {
        super.fillWith(fragment, teamMember, showImage, refresh);
        if (itemView.findViewById(R.id.function) != null) {
            // A null function hides the label and sets it to the empty string resource. Otherwise
            // the union picks the text, which is lowercased with the English locale.
            itemView.findViewById(R.id.function).setVisibility((teamMember.getFunction() == null) ? View.GONE : View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.function)).setText(fragment.getActivity().getString((teamMember.getFunction() == null) ? R.string.empty : teamMember.getFunction().getTextId(teamMember.getUnionId())).toLowerCase(Locale.ENGLISH));
        }
        ((TextView)itemView.findViewById(R.id.first_name)).setText(teamMember.getFirstName(true));
        ((TextView)itemView.findViewById(R.id.last_name)).setText(teamMember.getLastName(true));

        // A negative shirt number shows a question mark.
        if (itemView.findViewById(R.id.shirt_number_edit) != null) {
            ((TextView) itemView.findViewById(R.id.shirt_number_edit)).setText((teamMember.getShirtNumber() >= 0) ? String.valueOf(teamMember.getShirtNumber()) : fragment.getActivity().getString(R.string.question_mark));
        }
    }
}
