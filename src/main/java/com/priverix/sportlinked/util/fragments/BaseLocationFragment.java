/*
 * Builds a location tab with a map, three address lines and a phone number, plus buttons that hand
 * off to navigation, map and dialer apps. Subclasses supply the address, phone number and a search
 * query. initUI must run first, because it creates the MapView that updateUI's loadMap uses. Once
 * the map is ready, the query is geocoded on a background thread and the camera is centred on the
 * result on the UI thread. onDestroy and onLowMemory pass lifecycle events on to the MapView.
 */
package com.priverix.sportlinked.util.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.List;

public abstract class BaseLocationFragment extends RefreshableSubFragment {

    /**
     * Set in initUI; stays null if the view lookup or onCreate throws.
     */
    private MapView mapView;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_details_location;
    }

    @Override
    public void initUI() {
        // Does nothing when detached. onCreate gets a null bundle, so no saved map state is
        // restored, and a thrown exception is swallowed so super.initUI still runs.
        if (getActivity() != null) {
            try {
                this.mapView = (MapView) this.findViewById(R.id.maps);
                this.mapView.onCreate(null);
            } catch (final Exception e) {
            }
            super.initUI();
        }
    }

    /**
     * getAddress is split on newlines into three lines. For example, "Street 1\n1234 AB\nCity"
     * fills address1, address2 and address3 in that order.
     */
    public void updateUI() {
        final Activity activity = this.getActivity();
        if (activity != null) {
            this.loadMap();

            // The click handlers capture the activity fetched at the time of this call.
            this.findViewById(R.id.navigate).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    BaseLocationFragment.this.openNavigation(activity);
                }

            });

            this.findViewById(R.id.phone).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    BaseLocationFragment.this.dialPhone(activity);
                }

            });

            this.findViewById(R.id.address1).setVisibility(View.VISIBLE);
            this.findViewById(R.id.address2).setVisibility(View.VISIBLE);
            this.findViewById(R.id.address3).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.address1)).setText(this.getAddress().split("\n")[0]);
            ((TextView) this.findViewById(R.id.address2)).setText(this.getAddress().split("\n")[1]);
            ((TextView) this.findViewById(R.id.address3)).setText(this.getAddress().split("\n")[2]);
            ((TextView) this.findViewById(R.id.phone)).setText(this.getPhoneNumber());
            this.findViewById(R.id.maps).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    BaseLocationFragment.this.openMaps(activity);
                }

            });
        }
    }

    private void openNavigation(final Activity activity) {
        final String query = this.getNavigationQuery();

        // A null query shows an alert. Otherwise the query goes into a google.navigation URI,
        // percent-encoded except for '+', so "Main St 1" becomes "Main%20St%201". With no app to
        // handle it, a different alert is shown.
        if (query == null) {
            Util.showText(activity, R.string.no_navigation_destination_unknown, Style.ALERT);
        } else {
            try {
                final Intent mapCall = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(query, "+")));
                activity.startActivity(mapCall);
            } catch (final android.content.ActivityNotFoundException anfe) {
                Util.showText(activity, R.string.no_navigation_app, Style.ALERT);
            }
        }
    }

    private void openMaps(final Activity activity) {
        final String query = this.getNavigationQuery();

        if (query == null) {
            Util.showText(activity, R.string.no_maps_destination_unknown, Style.ALERT);
        } else {
            try {
                // A geo URI with 0,0 coordinates and a q parameter asks the maps app to search for
                // the query rather than open a fixed point.
                final Intent mapCall = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query, "+")));
                activity.startActivity(mapCall);
            } catch (final android.content.ActivityNotFoundException anfe) {
                Util.showText(activity, R.string.no_maps_app, Style.ALERT);
            }
        }
    }

    private void dialPhone(final Activity activity) {
        if (this.getPhoneNumber() == null) {
            Util.showText(activity, R.string.no_phone_number, Style.ALERT);
        } else {
            try {
                // ACTION_DIAL opens the dialer with the number filled in and places no call; the
                // number is appended without encoding.
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + this.getPhoneNumber()));
                activity.startActivity(intent);
            } catch (final android.content.ActivityNotFoundException anfe) {
                Util.showText(activity, R.string.no_dial_app, Style.ALERT);
            }
        }
    }

    private void initMap(final GoogleMap map) {
        if (map == null) {
            // INVISIBLE hides the map but keeps its space in the layout.
            this.mapView.setVisibility(View.INVISIBLE);
        } else {
            final Activity activity = this.getActivity();
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            // Initializes the maps library before CameraUpdateFactory is used below.
            MapsInitializer.initialize(activity);

            // Geocoder lookups block on I/O, so they run on a new thread and only the camera
            // change is posted back to the UI thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        final String query = BaseLocationFragment.this.getNavigationQuery();
                        if (query == null) {
                            return;
                        }
                        final Geocoder coder = new Geocoder(activity);
                        // At most one result is requested; if none is found, the camera stays
                        // where it was.
                        final List<Address> addresses = coder.getFromLocationName(query, 1);

                        if (addresses.size() == 1) {
                            final LatLng newPos = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    map.moveCamera(CameraUpdateFactory.newLatLng(newPos));
                                    // The camera jumps to the point first, then animates to zoom
                                    // level 13 over the same point.
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(newPos, 13f));
                                }
                            });
                        }
                    } catch (final IOException e) {
                        // The stack trace is printed only outside the production configuration;
                        // the map simply stays uncentred.
                        if (Config.DTAP != Config.Dtap.PRODUCTION) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    private void loadMap() {
        final Activity activity = this.getActivity();
        if (activity != null) {
            // The map is resumed and requested on the UI thread; mapView must have been set by
            // initUI.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    BaseLocationFragment.this.mapView.onResume();
                    BaseLocationFragment.this.mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(final GoogleMap map) {
                            BaseLocationFragment.this.initMap(map);
                        }
                    });
                }

            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mapView != null) {
            try {
                // Any exception from the map's teardown is swallowed so destruction completes.
                this.mapView.onDestroy();
            } catch (final Exception e) {
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }
    }

    @Override
    public int getTitle() {
        return R.string.location_allcaps;
    }

    /**
     * Must hold at least three newline-separated lines, as updateUI reads parts 0 to 2.
     */
    public abstract String getAddress();

    public abstract String getPhoneNumber();

    /**
     * Null disables navigation and maps hand-off as well as geocoding.
     */
    public abstract String getNavigationQuery();
}
