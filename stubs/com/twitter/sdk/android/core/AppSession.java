// Stand-in for the Twitter SDK's AppSession, which is not served: the guest session logInGuest hands
// out. The server stand-in needs no token, so it carries nothing.
package com.twitter.sdk.android.core;

public class AppSession {
}
