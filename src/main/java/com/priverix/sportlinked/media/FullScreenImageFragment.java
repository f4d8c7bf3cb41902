/*
 * Shows one media item full size in a zoomable image view; the item is decoded from the arguments
 * bundle and drawn into the view once the action bar is set up.
 */
package com.priverix.sportlinked.media;

import android.os.Bundle;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.model.MediaItem;

public class FullScreenImageFragment extends AnalyticsAppCompatFragment {

    private MediaItem mediaItem;

    @Override
    public void setArguments(Bundle args) {
        // Decoding here means initUIAfterActionBar relies on setArguments having run first;
        // otherwise mediaItem is still null and filling the view throws.
        mediaItem = MediaItem.fromBundle(args);

        super.setArguments(args);
    }

    @Override
    public int getTitle() {
        return -1;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_fullscreen_image;
    }

    @Override
    public void initUIAfterActionBar() {
        mediaItem.fillFullSizeImageView(getActivity(), (SubsamplingScaleImageView) findViewById(R.id.image), false);
    }
}
