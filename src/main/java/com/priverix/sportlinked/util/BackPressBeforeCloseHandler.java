package com.priverix.sportlinked.util;

import android.app.Activity;

/**
 * Asked before a back press closes the fragment. Returning false keeps the fragment open; the
 * handler then closes it later itself through NavigationActivity.forceOnBackPressed.
 */
public interface BackPressBeforeCloseHandler {
    boolean onBackPressed(Activity activity);
}
