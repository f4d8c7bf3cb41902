/*
 * Binds a Volunteer through PersonViewHolder. Each constructor forwards its layout and mark
 * arguments to the matching parent constructor with an extra trailing false, and fillWith adds
 * nothing to the parent's binding.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.model.Volunteer;

public class VolunteerViewHolder extends PersonViewHolder<Volunteer> {

    public VolunteerViewHolder(ViewGroup viewGroup) {
        super(viewGroup, false);
    }

    public VolunteerViewHolder(ViewGroup viewGroup, boolean mark) {
        super(viewGroup, mark, false);
    }

    public VolunteerViewHolder(ViewGroup viewGroup, int layout) {
        super(viewGroup, layout, false);
    }

    public VolunteerViewHolder(ViewGroup viewGroup, int layout, boolean mark) {
        super(viewGroup, layout, mark, false);
    }

    @Override
    public void fillWith(final Fragment fragment, Volunteer volunteer, boolean marked, View.OnClickListener onClickListener) {
        super.fillWith(fragment, volunteer, marked, onClickListener);
    }
}
