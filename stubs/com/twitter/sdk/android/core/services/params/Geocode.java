// Stand-in for the Twitter SDK's Geocode search parameter, which is not served: only a parameter type
// of SearchService.tweets; the app always passes null.
package com.twitter.sdk.android.core.services.params;

public class Geocode {
}
