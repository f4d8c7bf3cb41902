/*
 * Home feed card for an official's assignment or evaluation. It reuses NotificationViewHolder's
 * generic binding on the news layout, then replaces the image, picks title and message by
 * isAssignment, fills the message with both team names and the match's day and time, and makes a
 * tap open ProgramFragment.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.OfficialAssignmentNotification;
import com.priverix.sportlinked.program.ProgramFragment;
import com.priverix.sportlinked.util.DateUtil;

public class OfficialAssignmentNotificationViewHolder extends NotificationViewHolder {
    public OfficialAssignmentNotificationViewHolder(ViewGroup itemView) {
        super(itemView, R.layout.home_item_news);
    }

    @Override
    public void fillWith(final Fragment fragment, HomeItem item, boolean fromHome) {
        super.fillWith(fragment, item, fromHome);

        ((ImageView)itemView.findViewById(R.id.image)).setImageResource(R.drawable.official_homefeed);

        // The cast requires that only OfficialAssignmentNotification items reach this holder.
        final OfficialAssignmentNotification assignment = (OfficialAssignmentNotification) item;

        ((TextView) itemView.findViewById(R.id.title)).setText(assignment.isAssignment() ? R.string.official_assignment_title : R.string.official_evaluation_title);
        ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(assignment.isAssignment()? R.string.home_item_official_assignment : R.string.home_item_official_evaluation, assignment.getHomeTeamName(), assignment.getAwayTeamName(), DateUtil.getFormattedDayNameWithNumberAndMonth(assignment.getCalendarDate()), DateUtil.getFormattedTimeFromDate(assignment.getCalendarDate())));

        // Replaces the null listener left by the parent binding; the cast requires the fragment to
        // be an AnalyticsFragment.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AnalyticsFragment) fragment).openFragment(new ProgramFragment());
            }
        });
    }
}
