/*
 * Base row for a match in a program list, extending ProgramItemViewHolder: it writes the home and
 * away team names and logos and opens MatchDetailsFragment when tapped. The official, secretary
 * and team-member holders call this fill first and then add their function label. Unlike the
 * blackout and club-event rows, the details bundle holds only the match's own bundle plus two
 * highlight flags, not the list fragment's arguments.
 */
package com.priverix.sportlinked.viewholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.program.MatchDetailsFragment;

public class ProgramItemMatchViewHolder extends ProgramItemViewHolder {

    /**
     * horizontalMargin is passed straight to ProgramItemViewHolder; the one-argument constructor
     * leaves that choice to the base's own one-argument constructor.
     */
    public ProgramItemMatchViewHolder(ViewGroup parent, boolean horizontalMargin) {
        super(parent, horizontalMargin);
    }

    public ProgramItemMatchViewHolder(ViewGroup parent) {
        super(parent);
    }

    @Override
    public void fillWith(final Fragment fragment, final ProgramItem programItemMatch, boolean showImage, final boolean highlightHome, final boolean highlightAway) {
        super.fillWith(fragment, programItemMatch, showImage, highlightHome, highlightAway);

        // The activity is fetched once and reused for both logos; showImage is passed through to
        // fillImageView for each team.
        final FragmentActivity activity = fragment.getActivity();

        ((TextView) itemView.findViewById(R.id.home)).setText(((ProgramItemMatch) programItemMatch).getHomeTeam().getTeamName());
        ((TextView) itemView.findViewById(R.id.away)).setText(((ProgramItemMatch) programItemMatch).getAwayTeam().getTeamName());

        ((ProgramItemMatch) programItemMatch).getHomeTeam().fillImageView(activity, (ImageView) itemView.findViewById(R.id.home_logo), showImage);
        ((ProgramItemMatch) programItemMatch).getAwayTeam().fillImageView(activity, (ImageView) itemView.findViewById(R.id.away_logo), showImage);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment2 = new MatchDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putAll(programItemMatch.asBundle());
                // The highlight flags are captured at bind time and stored under "highlightHome"
                // and "highlightAway" for the details screen to read.
                bundle.putBoolean("highlightHome", highlightHome);
                bundle.putBoolean("highlightAway", highlightAway);
                fragment2.setArguments(bundle);
                Fragment analyticsFragment = fragment;
                // Walks up the parent chain until it reaches an AnalyticsFragment, which opens the
                // details screen.
                while (!(analyticsFragment instanceof AnalyticsFragment)) {
                    analyticsFragment = analyticsFragment.getParentFragment();
                }
                ((AnalyticsFragment) analyticsFragment).openFragment(fragment2);
            }
        });
    }

}
