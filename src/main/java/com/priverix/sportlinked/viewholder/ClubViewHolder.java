/*
 * Binds a club into a list row that shows its image, its name and its upper-cased city, with the
 * last-name and separator views hidden. A click opens the club's detail screen by default, or runs
 * a listener supplied by the caller. The first fillWith only builds that default listener and
 * passes it to the second, which does all the view work. Before the listener runs, the soft
 * keyboard is hidden when the hosting fragment is an AnalyticsAppCompatFragment.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.club.ClubFragment;
import com.priverix.sportlinked.model.Club;

import java.util.Locale;

public class ClubViewHolder extends BaseSearchViewHolder<Club> implements FavoriteViewHolder<Club> {

    /**
     * Inflates a layout chosen by the caller instead of the default square detail row; the layout
     * must still contain the view ids that fillWith looks up.
     */
    public ClubViewHolder(int layout, ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    public ClubViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_detail_square, parent, false));
    }

    /**
     * Inflates the default square row and then appends the extra layout inside its actionview
     * container; attachToRoot is true, so the extra views are added to that container directly.
     */
    public ClubViewHolder(ViewGroup parent, int layout) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_detail_square, parent, false));
        LayoutInflater.from(parent.getContext()).inflate(layout, (LinearLayout) itemView.findViewById(R.id.actionview), true);
    }

    @Override
    public void fillWith(final AnalyticsAppCompatFragment fragment, final Club club, boolean cached) {
        // The default click action packs the club's bundle into a fresh ClubFragment and asks the
        // analytics fragment to open it.
        fillWith(fragment, club, cached, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putAll(club.asBundle());

                ClubFragment clubFragment = new ClubFragment();
                clubFragment.setArguments(bundle);
                fragment.openFragment(clubFragment);
            }
        });
    }

    @Override
    public void fillWith(final Fragment fragment, final Club club, boolean cached, final View.OnClickListener clickListener) {
        final Activity activity = fragment.getActivity();
        // A fragment that is no longer attached has no activity, so binding is skipped entirely
        // and the row keeps whatever it showed before.
        if(activity != null) {
            club.fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), cached);
            ((TextView) itemView.findViewById(R.id.first_name)).setText(club.getClubName());
            ((TextView) itemView.findViewById(R.id.first_name)).setEllipsize(TextUtils.TruncateAt.MIDDLE);
            // Clubs have only one name, so the person-style last name and its separator are
            // removed from the layout instead of being left blank.
            itemView.findViewById(R.id.last_name).setVisibility(View.GONE);
            itemView.findViewById(R.id.name_separator).setVisibility(View.GONE);
            ((TextView) itemView.findViewById(R.id.function)).setText(club.getCity() == null ? "" : club.getCity().toUpperCase(Locale.ENGLISH));

            // With a null listener no click handler is installed here at all.
            if (clickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only an AnalyticsAppCompatFragment exposes getRoot, which supplies the
                        // window token the keyboard manager needs; other fragments go straight to
                        // the listener.
                        if (fragment instanceof AnalyticsAppCompatFragment) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(((AnalyticsAppCompatFragment) fragment).getRoot().getWindowToken(), 0);
                        }
                        // The caller's listener runs after the keyboard is hidden, so any screen
                        // it opens does not appear behind the keyboard.
                        clickListener.onClick(view);
                    }
                });
            }
        }
    }
}
