// Stand-in for the Twitter SDK's User model, which is not served: the author fields the app reads.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("name")
    public final String name;

    @SerializedName("profile_image_url_https")
    public final String profileImageUrlHttps;

    @SerializedName("screen_name")
    public final String screenName;

    public User(String name, String profileImageUrlHttps, String screenName) {
        this.name = name;
        this.profileImageUrlHttps = profileImageUrlHttps;
        this.screenName = screenName;
    }
}
