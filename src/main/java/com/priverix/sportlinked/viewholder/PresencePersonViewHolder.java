/*
 * Binds a person row with three presence buttons (present, reserve, absent) on top of
 * PersonViewHolder, which fills the shared person fields first. The three buttons share one
 * listener supplied by the caller, so the caller has to tell them apart, for example by view id.
 * When showPresence is set, each button shows a coloured circle and a light icon if that status is
 * the person's own, and a plain circle otherwise. A lock mark appears on the current status when
 * the person is locked. Team members also show their function in lower case.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.PresencePerson;
import com.priverix.sportlinked.model.TeamMember;

import java.util.Locale;

public class PresencePersonViewHolder extends PersonViewHolder {

    public PresencePersonViewHolder(ViewGroup parent) {
        super(parent, R.layout.actions_presence, true);
    }

    public void fillWith(final Fragment fragment, final PresencePerson person, final boolean showImage, final boolean showPresence, final View.OnClickListener onClickListener) {
        // Base fields are filled before the presence controls, so the views set below are written
        // last.
        super.fillWith(fragment, (Person) person, showImage, null);

        // Listeners are attached even when showPresence is false; in that case the whole action
        // view is only hidden.
        itemView.findViewById(R.id.present).setOnClickListener(onClickListener);
        itemView.findViewById(R.id.reserve).setOnClickListener(onClickListener);
        itemView.findViewById(R.id.absent).setOnClickListener(onClickListener);

        if (person instanceof TeamMember) {
            final TeamMember member = (TeamMember) person;
            // The function view is optional in the layout, so a null lookup skips the label.
            if (itemView.findViewById(R.id.function) != null) {
                // A null function hides the label and writes the empty string. Otherwise the text
                // id depends on the member's union id. Lower-casing uses Locale.ENGLISH, so the
                // result does not change with the device locale (for example, the Turkish dotless
                // i).
                itemView.findViewById(R.id.function).setVisibility(member.getFunction() == null ? View.GONE : View.VISIBLE);
                ((TextView) itemView.findViewById(R.id.function)).setText(fragment.getActivity().getString(member.getFunction() == null ? R.string.empty : member.getFunction().getTextId(member.getUnionId())).toLowerCase(Locale.ENGLISH));
            }
        }

        // The action view is hidden rather than skipped, so a recycled row that showed presence
        // does not keep its buttons.
        itemView.findViewById(R.id.actionview).setVisibility(showPresence ? View.VISIBLE : View.GONE);
        // Example: a person who is present and locked gets check_small_light on circle_green with
        // its lock shown. The reserve and absent buttons keep their coloured icons on plain
        // circles, with their locks hidden.
        if (showPresence) {
            ((ImageView) itemView.findViewById(R.id.present_image)).setImageResource(person.isPresent() ? R.drawable.check_small_light : R.drawable.check_small_positive_color);
            itemView.findViewById(R.id.present_image).setBackgroundResource(person.isPresent() ? R.drawable.circle_green : R.drawable.circle);

            ((ImageView) itemView.findViewById(R.id.reserve_image)).setImageResource(person.isReserve() ? R.drawable.question_small_light : R.drawable.question_small_neutral_color);
            itemView.findViewById(R.id.reserve_image).setBackgroundResource(person.isReserve() ? R.drawable.circle_yellow : R.drawable.circle);

            ((ImageView) itemView.findViewById(R.id.absent_image)).setImageResource(person.isAbsent() ? R.drawable.cross_small_light : R.drawable.cross_small_negative_color);
            itemView.findViewById(R.id.absent_image).setBackgroundResource(person.isAbsent() ? R.drawable.circle_red : R.drawable.circle);

            // Each lock is looked up inside its own button because all three buttons contain a
            // view with the id lock.
            itemView.findViewById(R.id.present).findViewById(R.id.lock).setVisibility(person.isPresent() && person.isLocked() ? View.VISIBLE : View.GONE);
            itemView.findViewById(R.id.reserve).findViewById(R.id.lock).setVisibility(person.isReserve() && person.isLocked() ? View.VISIBLE : View.GONE);
            itemView.findViewById(R.id.absent).findViewById(R.id.lock).setVisibility(person.isAbsent() && person.isLocked() ? View.VISIBLE : View.GONE);
        }
    }

}
