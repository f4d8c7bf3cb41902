// Stand-in for the Maps SDK's GoogleMap, which is not served: a map renderer can't be had, so nothing
// is drawn and camera moves are accepted without effect.
package com.google.android.gms.maps;

public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }
}
