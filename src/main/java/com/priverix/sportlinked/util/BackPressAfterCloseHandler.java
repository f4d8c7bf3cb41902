/*
 * Single callback method that receives a target fragment and the activity the back press comes
 * from.
 */
package com.priverix.sportlinked.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

public interface BackPressAfterCloseHandler {
    void onBackPressedTo(Fragment targetFragment, Activity sourceActivity);
}
