package com.priverix.sportlinked.analytics;

import android.content.Context;

/**
 * Draws text in a font loaded by file name from the assets root, e.g. "Baron_FW_Bold_700.ttf".
 * Crouton's span already loads and caches the typeface per name.
 */
public class TypefaceSpan extends de.keyboardsurfer.android.widget.crouton.TypefaceSpan {

    public TypefaceSpan(Context context, String typefaceName) {
        super(context, typefaceName);
    }
}
