package com.priverix.sportlinked.util;

import android.view.View;

/**
 * A screen whose content can be shared as an image. The view returned here is drawn into the
 * shared image.
 */
public interface Shareable {
    View getShareView();
}
