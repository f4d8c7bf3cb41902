// Stand-in for the Twitter SDK's Entity model, which is not served: where an entity sits in the
// tweet's text, as the Twitter API's "indices" pair [start, end).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Entity {

    @SerializedName("indices")
    public final int[] indices;

    public Entity(int start, int end) {
        this.indices = new int[] {start, end};
    }

    public int getStart() {
        return indices[0];
    }

    public int getEnd() {
        return indices[1];
    }
}
