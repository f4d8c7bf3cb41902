/*
 * Shows an official's blackout day in a program list, on top of the generic row from
 * ProgramItemViewHolder. The row shows an official icon, a label, the start time and, for
 * blackouts longer than one day, a date-range header. The away name, away logo and function views
 * are hidden, so only one side of the row is used. Tapping opens OfficialBlackOutEditFragment
 * through the nearest AnalyticsFragment ancestor, with the list fragment's arguments merged with
 * the blackout's own bundle.
 */
package com.priverix.sportlinked.viewholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemBlackOutDay;
import com.priverix.sportlinked.officialportal.OfficialBlackOutEditFragment;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;

public class ProgramItemBlackOutDayViewHolder extends ProgramItemViewHolder {

    public ProgramItemBlackOutDayViewHolder(ViewGroup parent) {
        super(parent);
    }

    @Override
    public void fillWith(final Fragment fragment, final ProgramItem programItem, boolean showImage, final boolean highlightHome, final boolean highlightAway) {
        super.fillWith(fragment, programItem, showImage, highlightHome, highlightAway);

        final ProgramItemBlackOutDay programItemBlackOutDay = (ProgramItemBlackOutDay) programItem;

        // Only blackouts longer than one day replace the header, and only when the layout has one.
        // A Monday-to-Wednesday blackout reads as the two formatted dates joined by " - ". One-day
        // items keep whatever the base fill wrote.
        if (!programItemBlackOutDay.getOfficialBlackOutDay().isOneDay() && itemView.findViewById(R.id.header) != null) {
            ((TextView) itemView.findViewById(R.id.header)).setText(DateUtil.getFormattedDayNameWithNumberAndMonthShort(programItemBlackOutDay.getOfficialBlackOutDay().getStartDateTime()) + " - " + DateUtil.getFormattedDayNameWithNumberAndMonthShort(programItemBlackOutDay.getOfficialBlackOutDay().getEndDateTime()));
        }

        ((ImageView) itemView.findViewById(R.id.home_logo)).setImageResource(R.drawable.program_official);

        // These views are hidden on every bind because visibility persists on a recycled row.
        itemView.findViewById(R.id.function_container).setVisibility(View.GONE);
        itemView.findViewById(R.id.away).setVisibility(View.GONE);
        // The label below prefers the union info, then the blackout's own info, then a default
        // string; Util.isEmpty decides when each choice is skipped.
        itemView.findViewById(R.id.away_logo).setVisibility(View.GONE);

        ((TextView) itemView.findViewById(R.id.home)).setText(!Util.isEmpty(programItemBlackOutDay.getOfficialBlackOutDay().getUnionInfo()) ? programItemBlackOutDay.getOfficialBlackOutDay().getUnionInfo() : !Util.isEmpty(((ProgramItemBlackOutDay) programItem).getOfficialBlackOutDay().getInfo()) ? programItemBlackOutDay.getOfficialBlackOutDay().getInfo() : fragment.getActivity().getString(R.string.default_official_blackout));
        ((TextView) itemView.findViewById(R.id.time)).setText(DateUtil.getFormattedTimeFromDate(programItemBlackOutDay.getOfficialBlackOutDay().getStartDateTime()));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment2 = new OfficialBlackOutEditFragment();
                Bundle bundle = new Bundle();
                if (fragment != null && fragment.getArguments() != null) {
                    // The list fragment's arguments go in first, so the blackout's bundle, added
                    // after them, wins on any shared key.
                    bundle.putAll(fragment.getArguments());
                }
                bundle.putAll(programItemBlackOutDay.getOfficialBlackOutDay().asBundle());
                fragment2.setArguments(bundle);
                Fragment analyticsFragment = fragment;
                // Walks up the parent chain until it reaches an AnalyticsFragment; that ancestor
                // performs the navigation.
                while (!(analyticsFragment instanceof AnalyticsFragment)) {
                    analyticsFragment = analyticsFragment.getParentFragment();
                }
                ((AnalyticsFragment) analyticsFragment).openFragment(fragment2);
            }
        });
    }

}
