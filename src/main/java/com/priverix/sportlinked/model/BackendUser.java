/*
 * A user read from a bundle's "user" entry whose cache id is its union id with a "-backend"
 * suffix.
 */
package com.priverix.sportlinked.model;

import android.os.Bundle;

public class BackendUser extends User {

    private static final long serialVersionUID = -5113519141734676941L;


    public static BackendUser fromBundle(Bundle args) {
        return (BackendUser) args.getSerializable("user");
    }


    public BackendUser(String mergeId) {
        super(mergeId);
    }

	@Override
    public String getCacheId() {
        return this.unionId + "-backend";
    }
}
