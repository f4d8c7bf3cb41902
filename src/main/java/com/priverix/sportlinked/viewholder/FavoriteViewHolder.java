/*
 * A contract for view holders that can bind a favoritable item together with a click listener that
 * the caller supplies.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;

import com.priverix.sportlinked.model.Favoritable;

public interface FavoriteViewHolder<T extends Favoritable> {
    void fillWith(Fragment fragment, T item, boolean cached, View.OnClickListener clickListener);
}
