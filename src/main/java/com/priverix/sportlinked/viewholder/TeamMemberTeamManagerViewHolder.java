/*
 * Binds a team member row for a team manager. After the base fill, the action area shows either
 * the play authorization chart or a shirt number field with a toggle for being on the match form.
 * Then, for KNZB unions, the member's function is derived from the shirt number and written back
 * to the model. After that the function, person id and age class labels are filled. The match form
 * toggle changes the model and notifies the fragment, which must be a ChangeReceiver.
 */
package com.priverix.sportlinked.viewholder;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMemberTeamManager;
import com.priverix.sportlinked.util.ChangeReceiver;
import com.priverix.sportlinked.util.Util;

import java.util.Locale;

public class TeamMemberTeamManagerViewHolder extends TeamMemberPlayAuthorizationViewHolder {
    public TeamMemberTeamManagerViewHolder(int layoutId, ViewGroup parent) {
        super(layoutId, parent);
        this.forceShowImage = true;
    }

    public TeamMemberTeamManagerViewHolder(ViewGroup parent) {
        super(parent, R.layout.actions_teammanager, true, true);
    }

    public void fillWith(final Fragment fragment, final Team team, final TeamMemberTeamManager teamMember, boolean actionForPlayAuthorization, boolean showImage, View.OnClickListener refresh) {
        super.fillWith(fragment, teamMember, showImage, refresh);

        if (actionForPlayAuthorization) {
            // No match is passed, so the authorization request carries a null program item.
            fillWithPlayAuthorization(fragment, team, teamMember, null, showImage, refresh);
        } else {
            // Inflates the team manager actions only when the shirt number field is missing, so a
            // recycled row that showed the chart has its action area replaced.
            if (((LinearLayout) itemView.findViewById(R.id.actionview)).findViewById(R.id.shirt_number_edit) == null) {
                ((LinearLayout) itemView.findViewById(R.id.actionview)).removeAllViews();
                LayoutInflater.from(itemView.getContext()).inflate(R.layout.actions_teammanager, ((LinearLayout) itemView.findViewById(R.id.actionview)), true);
            }

            final TextView et = (TextView)itemView.findViewById(R.id.shirt_number_edit);
            final LinearLayout etcontainer = (LinearLayout)itemView.findViewById(R.id.shirt_number_container);
            etcontainer.setVisibility(teamMember.isStaff() ? View.GONE : View.VISIBLE);
            // A negative shirt number shows an empty field, overwriting the question mark the base
            // class puts there.
            et.setText(teamMember.getShirtNumber() >= 0 ? String.valueOf(teamMember.getShirtNumber()) : "");
            // Tapping anywhere in the container focuses the field and opens the soft keyboard.
            etcontainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    et.requestFocus();
                    ((InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et, 0);
                }
            });
            // KNZB keepers get a dark red field with white text and hint, and other KNZB members
            // get a grey field. This uses the function as it stands before the shirt number rule
            // further down.
            if (Util.isKNZB(teamMember.getUnionId())) {
                et.setBackgroundResource((teamMember.getFunction() == Function.KEEPER) ? R.color.red_dark : R.color.grey_separator_johan);
                et.setTextColor((teamMember.getFunction() == Function.KEEPER) ? fragment.getResources().getColor(R.color.white) : fragment.getResources().getColor(R.color.grey_text_johan));
                et.setHintTextColor((teamMember.getFunction() == Function.KEEPER) ? fragment.getResources().getColor(R.color.white) : fragment.getResources().getColor(R.color.text_secondary));
            }

            ((TextView) itemView.findViewById(R.id.on_dwf)).setText("1".equals(teamMember.getOnMatchForm()) ? fragment.getString(R.string.dwf_short_allcaps) : "-");
            itemView.findViewById(R.id.on_dwf_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The match form flag is the string "1" or "0". Any value other than "1"
                    // counts as off and becomes "1". The fragment is then notified and the label
                    // redrawn.
                    if ("1".equals(teamMember.getOnMatchForm())) {
                        teamMember.setOnMatchForm("0");
                    } else {
                        teamMember.setOnMatchForm("1");
                    }
                    ((ChangeReceiver) fragment).changed();
                    ((TextView) itemView.findViewById(R.id.on_dwf)).setText("1".equals(teamMember.getOnMatchForm()) ? fragment.getString(R.string.dwf_short_allcaps) : "-");
                }
            });
        }

        // Runs in both action modes and changes the model. Shirt 1 makes a keeper, -1 and 13 keep
        // the current function, and any other number makes a player. Example: shirt 7 sets PLAYER,
        // while shirt 13 leaves a keeper a keeper.
        if (Util.isKNZB(teamMember.getUnionId())) {
            if (teamMember.getShirtNumber() == 1) {
                teamMember.setFunction(Function.KEEPER);
            } else if (teamMember.getShirtNumber() != -1 && teamMember.getShirtNumber() != 1 && teamMember.getShirtNumber() != 13) {
                teamMember.setFunction(Function.PLAYER);
            }
        }
        // Overwrites the function label from the base class using the possibly updated function,
        // lowercased with the English locale. A null function gives empty text, and the view's
        // visibility stays as the base class set it.
        String function = (teamMember.getFunction() == null) ? "" : fragment.getString(teamMember.getFunction().getTextId(teamMember.getUnionId())).toLowerCase(Locale.ENGLISH);
        ((TextView) itemView.findViewById(R.id.function)).setText(function);

        // Person id and age class views exist only in some layouts, so each one is filled and
        // shown only when present.
        if (itemView.findViewById(R.id.personid) != null) {
            itemView.findViewById(R.id.personid).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.personid)).setText(teamMember.getPersonId());
        }
        if (itemView.findViewById(R.id.ageclass) != null) {
            itemView.findViewById(R.id.ageclass).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.ageclass)).setText(teamMember.getAgeClass());
        }

    }
}
