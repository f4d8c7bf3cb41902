// Stand-in for the Maps SDK's OnMapReadyCallback, which is not served.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
