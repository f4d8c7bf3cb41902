/*
 * Search and favourite row for a person, built from one of the detail layouts or a given layout,
 * optionally with menu items inflated into its action view. Every fillWith variant ends in
 * bindPerson, which loads the image, writes first and last name, hides the function line, and
 * installs a click listener that hides the keyboard and calls the supplied listener. The variant
 * without a listener supplies one that opens PersonFragment with the person's bundle, except in
 * the isWedstrijdzakenApp build.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.util.Util;

public class PersonViewHolder<T extends Person> extends BaseSearchViewHolder<T> implements FavoriteViewHolder<T> {
    /**
     * Passed to fillImageView; only the constructors that take it set it.
     */
    protected boolean forceShowImage = false;

    /**
     * The given layout must contain the image, first_name and last_name ids that bindPerson looks
     * up.
     */
    public PersonViewHolder(int layout, final ViewGroup itemView) {
        super(LayoutInflater.from(itemView.getContext()).inflate(layout, itemView, false));
    }

    /**
     * dwfLayout picks between the two detail layouts; the menuItems layout is inflated into the
     * actionview container, which the cast requires to be a LinearLayout.
     */
    public PersonViewHolder(ViewGroup itemView, int menuItems, boolean dwfLayout) {
        super(LayoutInflater.from(itemView.getContext()).inflate(dwfLayout ? R.layout.list_item_detail_dwf : R.layout.list_item_detail, itemView, false));

        LayoutInflater.from(itemView.getContext()).inflate(menuItems, (LinearLayout) this.itemView.findViewById(R.id.actionview), true);
    }

    public PersonViewHolder(ViewGroup itemView, int menuItems, boolean forceShowImage, boolean dwfLayout) {
        super(LayoutInflater.from(itemView.getContext()).inflate(dwfLayout ? R.layout.list_item_detail_dwf : R.layout.list_item_detail, itemView, false));

        LayoutInflater.from(itemView.getContext()).inflate(menuItems, (LinearLayout) this.itemView.findViewById(R.id.actionview), true);

        this.forceShowImage = forceShowImage;
    }

    public PersonViewHolder(ViewGroup itemView, boolean dwfLayout) {
        super(LayoutInflater.from(itemView.getContext()).inflate(dwfLayout ? R.layout.list_item_detail_dwf : R.layout.list_item_detail, itemView, false));
    }

    public PersonViewHolder(ViewGroup itemView, boolean forceShowImage, boolean dwfLayout) {
        super(LayoutInflater.from(itemView.getContext()).inflate(dwfLayout ? R.layout.list_item_detail_dwf : R.layout.list_item_detail, itemView, false));

        this.forceShowImage = forceShowImage;
    }

    /**
     * Without a fragment, bindPerson never hides the keyboard on tap.
     */
    public void fillWith(Activity activity, final T item, boolean fromHome, final View.OnClickListener listener) {
        bindPerson(activity, null, item, fromHome, listener);
    }

    private void bindPerson(final Activity activity, final Fragment fragment, Person item, boolean fromHome, final View.OnClickListener listener) {
        item.fillImageView(activity, (ImageView) itemView.findViewById(R.id.image), fromHome, forceShowImage);

        ((TextView) itemView.findViewById(R.id.first_name)).setText(item.getFirstName(true));

        // Optional views are null-checked because not every layout has them.
        if (itemView.findViewById(R.id.name_separator) != null) {
            // The separator is hidden when the first name is empty, so no separator appears before
            // the last name alone.
            itemView.findViewById(R.id.name_separator).setVisibility(Util.isEmpty(item.getFirstName(true)) ? View.GONE : View.VISIBLE);
        }

        if (itemView.findViewById(R.id.function) != null) {
            itemView.findViewById(R.id.function).setVisibility(View.GONE);
        }

        ((TextView) itemView.findViewById(R.id.last_name)).setVisibility(View.VISIBLE);
        ((TextView) itemView.findViewById(R.id.last_name)).setText(item.getLastName(true));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // instanceof is false for a null fragment, so the activity variant skips this.
                if (fragment instanceof AnalyticsAppCompatFragment) {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(((AnalyticsAppCompatFragment) fragment).getRoot().getWindowToken(), 0);
                }

                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    @Override
    public void fillWith(final AnalyticsAppCompatFragment fragment, final T item, boolean fromHome) {
        // Resolves to the Fragment overload below.
        fillWith(fragment, item, fromHome, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the isWedstrijdzakenApp build a tap only hides the keyboard.
                if (!Util.isWedstrijdzakenApp()) {
                    Bundle bundle = new Bundle();
                    bundle.putAll(item.asBundle());

                    Fragment personFragment = new PersonFragment();
                    personFragment.setArguments(bundle);
                    fragment.openFragment(personFragment);
                }
            }
        });
    }

    @Override
    public void fillWith(Fragment fragment, final T item, boolean fromHome, final View.OnClickListener listener) {
        // The activity is taken at bind time and later supplies the input method service on tap.
        bindPerson(fragment.getActivity(), fragment, item, fromHome, listener);
    }
}
