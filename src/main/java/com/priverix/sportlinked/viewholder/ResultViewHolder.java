/*
 * Binds a match result row: team names, logos and scores, penalty scores when relevant, and a
 * marker for a cancelled or suspended match or a normal one. A tap opens the result details and
 * passes along which teams were highlighted, so both screens mark the same teams.
 */
package com.priverix.sportlinked.viewholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.results.ResultDetailsFragment;
import com.priverix.sportlinked.util.Util;

public class ResultViewHolder extends RecyclerView.ViewHolder {
    public ResultViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_match_result, parent, false));

    }

    public void fillWith(final Fragment fragment, final Match match, boolean detailMode, final boolean highlightHome, final boolean highlightAway) {
        // Highlights are set on every bind so a recycled row drops an earlier highlight.
        Util.highlight(highlightHome, (TextView)itemView.findViewById(R.id.home), fragment.getActivity().getResources());
        Util.highlight(highlightAway, (TextView)itemView.findViewById(R.id.away), fragment.getActivity().getResources());

        // All three penalty views follow the same shouldShowPenalties test. Their texts are set
        // below either way.
        itemView.findViewById(R.id.home_score_penalties).setVisibility(match.shouldShowPenalties() ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.away_score_penalties).setVisibility(match.shouldShowPenalties() ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.vs_penalties).setVisibility(match.shouldShowPenalties() ? View.VISIBLE : View.GONE);

        ((TextView)itemView.findViewById(R.id.home_score_penalties)).setText(String.valueOf(match.getHomeTeamScorePenalties()));
        ((TextView)itemView.findViewById(R.id.away_score_penalties)).setText(String.valueOf(match.getAwayTeamScorePenalties()));

        ((TextView)itemView.findViewById(R.id.home)).setText(match.getHomeTeam().getTeamName());

        ((TextView)itemView.findViewById(R.id.home_score)).setText(match.getHomeTeamScoreString());
        match.getHomeTeam().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.home_logo), detailMode);
        ((TextView)itemView.findViewById(R.id.away)).setText(match.getAwayTeam().getTeamName());

        ((TextView)itemView.findViewById(R.id.away_score)).setText(match.getAwayTeamScoreString());
        match.getAwayTeam().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.away_logo), detailMode);

        // The separator shows only for a match that is neither cancelled nor suspended. The
        // cancelled and suspended labels each follow their own flag.
        itemView.findViewById(R.id.vs).setVisibility((!match.isCancelled() && !match.isSuspended()) ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.cancelled).setVisibility((match.isCancelled()) ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.suspended).setVisibility((match.isSuspended()) ? View.VISIBLE : View.GONE);

        itemView.findViewById(R.id.extension).setVisibility(match.shouldShowExtension() ? View.VISIBLE : View.GONE);
        // When the extension shows, this placeholder is INVISIBLE, so it takes space but draws
        // nothing. Without an extension both views are GONE.
        itemView.findViewById(R.id.extension_dummy).setVisibility(match.shouldShowExtension() ? View.INVISIBLE : View.GONE);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putAll(match.asBundle());
                // The highlight flags travel with the match bundle so the detail screen can
                // highlight the same sides.
                args.putBoolean("highlightHome", highlightHome);
                args.putBoolean("highlightAway", highlightAway);
                Fragment fragmentToOpen = new ResultDetailsFragment();
                fragmentToOpen.setArguments(args);
                // Walks up from the host fragment to the nearest AnalyticsFragment, which opens
                // the details. The chain must contain one.
                Fragment parent = fragment;
                while (!(parent instanceof AnalyticsFragment)) {
                    parent = parent.getParentFragment();
                }
                ((AnalyticsFragment) parent).openFragment(fragmentToOpen);
            }
        });
    }
}
