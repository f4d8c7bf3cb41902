/*
 * A person row for club attendees that, after the person binding, labels the function line as
 * contact person for managers and attendee for everyone else.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.ClubAttendee;

public class ClubAttendeeViewHolder extends PersonViewHolder {
    public ClubAttendeeViewHolder(ViewGroup parent) {
        // The single-argument constructors pass false for the dwf flag as well as for the final
        // PersonViewHolder argument.
        super(parent, false);
    }

    public ClubAttendeeViewHolder(ViewGroup parent, boolean dwf) {
        super(parent, dwf, false);
    }

    public ClubAttendeeViewHolder(ViewGroup parent, int layoutId) {
        super(parent, layoutId, false);
    }

    public ClubAttendeeViewHolder(ViewGroup parent, int layoutId, boolean dwf) {
        super(parent, layoutId, dwf, false);
    }

    public void fillWith(Fragment fragment, ClubAttendee attendee, boolean onlyImageIfNotAlreadyLoaded, View.OnClickListener listener) {
        super.fillWith(fragment, attendee, onlyImageIfNotAlreadyLoaded, listener);

        ((TextView) itemView.findViewById(R.id.function)).setText(attendee.isManager() ? R.string.contact_person : R.string.attendee);
        // Set visible explicitly rather than relying on whatever state a recycled holder left
        // behind.
        itemView.findViewById(R.id.function).setVisibility(View.VISIBLE);
    }
}
