/*
 * Shows a training attendee as a person row, then sets the function field to the trainer or
 * attendee label based on isManager. Each constructor forwards to PersonViewHolder with an extra
 * trailing false.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.TrainingAttendee;

public class TrainingAttendeeViewHolder extends PersonViewHolder {
	public TrainingAttendeeViewHolder(ViewGroup parent) {
		super(parent, false);
	}

	public TrainingAttendeeViewHolder(ViewGroup parent, boolean filterName) {
		super(parent, filterName, false);
	}

	public TrainingAttendeeViewHolder(ViewGroup parent, int actionLayoutResourceId) {
		super(parent, actionLayoutResourceId, false);
	}

	public TrainingAttendeeViewHolder(ViewGroup parent, int actionLayoutResourceId, boolean filterName) {
		super(parent, actionLayoutResourceId, filterName, false);
	}

	/**
	 * The base bind runs first, and the role label then overwrites the function text it set.
	 */
	public void fillWith(Fragment fragment, final TrainingAttendee trainingAttendee, boolean filterName, final View.OnClickListener listener) {
		super.fillWith(fragment, trainingAttendee, filterName, listener);
		((TextView)itemView.findViewById(R.id.function)).setText(trainingAttendee.isManager() ? R.string.trainer : R.string.attendee);
		// Set visible on every bind, so the label shows whatever visibility an earlier bind left.
		itemView.findViewById(R.id.function).setVisibility(View.VISIBLE);
	}
}
