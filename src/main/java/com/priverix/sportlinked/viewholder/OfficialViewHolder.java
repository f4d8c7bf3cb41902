/*
 * Row for an official, either an empty slot or a filled one. With no person id the row shows only
 * the lowercased official type and an add icon, and a tap hides the keyboard and forwards to the
 * given listener. Otherwise PersonViewHolder's binding runs first and is then overridden with
 * initials, last name, function and an optional person id line. showSecondary is fixed at
 * construction and decides whether that id line appears and whether the function is shown only for
 * union officials.
 */
package com.priverix.sportlinked.viewholder;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.model.Official;
import com.priverix.sportlinked.util.Util;

public class OfficialViewHolder<T extends Official> extends PersonViewHolder<T> {
    /**
     * Only the four-argument constructor sets this; all others leave it false.
     */
    private boolean showSecondary = false;

    public OfficialViewHolder(int layoutResource, ViewGroup parent) {
        super(layoutResource, parent);
    }

    public OfficialViewHolder(ViewGroup parent, int layoutResource, boolean dwfLayout) {
        super(parent, layoutResource, dwfLayout);
    }

    public OfficialViewHolder(ViewGroup parent, int layoutResource, boolean forceShowImage, boolean dwfLayout) {
        super(parent, layoutResource, forceShowImage, dwfLayout);
    }

    public OfficialViewHolder(ViewGroup parent, boolean dwfLayout) {
        super(parent, dwfLayout);
    }

    public OfficialViewHolder(ViewGroup parent, boolean forceShowImage, boolean dwfLayout) {
        super(parent, forceShowImage, dwfLayout);
    }

    public OfficialViewHolder(ViewGroup parent, boolean forceShowImage, boolean dwfLayout, boolean showSecondary) {
        super(parent, forceShowImage, dwfLayout);
        this.showSecondary = showSecondary;
    }

    @Override
    public void fillWith(final Fragment fragment, final T official, boolean fromHome, final View.OnClickListener listener) {
        // An empty person id marks an unfilled slot.
        if (Util.isEmpty(official.getPersonId())) {
            // Views hidden here are made visible again by the filled branch and by the parent
            // binding, so a recycled row renders correctly either way.
            itemView.findViewById(R.id.last_name).setVisibility(View.GONE);
            itemView.findViewById(R.id.function).setVisibility(View.GONE);
            ((TextView) itemView.findViewById(R.id.first_name)).setText(official.getOfficialTypeDescription().toLowerCase());
            ((ImageView)itemView.findViewById(R.id.image)).setImageResource(R.drawable.add_light);
            ((ImageView)itemView.findViewById(R.id.image)).setBackgroundResource(R.drawable.circle_primary_dwf_add);

            // Repeats the tap handling of PersonViewHolder because the parent binding is skipped
            // for empty slots.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden only when the fragment can supply a root view for the
                    // window token.
                    if (fragment instanceof AnalyticsAppCompatFragment) {
                        InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(((AnalyticsAppCompatFragment) fragment).getRoot().getWindowToken(), 0);
                    }

                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        } else {
            super.fillWith(fragment, official, fromHome, listener);

            itemView.findViewById(R.id.first_name).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.function).setVisibility(View.VISIBLE);

            // The secondary view exists only in some layouts.
            if (itemView.findViewById(R.id.secondary) != null) {
                itemView.findViewById(R.id.secondary).setVisibility(showSecondary ? View.VISIBLE : View.GONE);
                ((TextView) itemView.findViewById(R.id.secondary)).setText(official.getPersonId());
            }

            ((TextView) itemView.findViewById(R.id.first_name)).setText(official.getInitials(true) == null ? "" : official.getInitials(true));
            ((TextView) itemView.findViewById(R.id.last_name)).setText(Util.isEmpty(official.getLastName(true)) ? fragment.getString(R.string.empty_name) : official.getLastName(true));

            ((TextView) itemView.findViewById(R.id.function)).setText(R.string.empty);

            // With showSecondary off the type is always tried; with it on, only union officials
            // show it.
            if (!showSecondary || official.isUnionOfficial()) {
                try {
                    ((TextView) itemView.findViewById(R.id.function)).setText(official.getOfficialTypeDescription().toLowerCase());
                } catch (Exception e) {
                }
            }
        }
    }
}
