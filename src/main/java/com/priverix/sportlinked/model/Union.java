/*
 * Identifies a union by its ID alone and lets it travel between screens in a Bundle and act as the
 * owner of union-wide cached data. fromServer receives a cache type and starts the matching web
 * request, handing the listener on. getCacheId keys those entries by the same union ID.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.os.Bundle;

import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.ImageAsync;
import com.priverix.sportlinked.officialportal.OfficialPortalAsync;

import java.io.Serializable;

/**
 * Union, not much but an identification ..
 */
public class Union implements DataOwner, HasUnionId, Serializable {
    private static final long serialVersionUID = 1922049468308136359L;
    protected static final String BUNDLE_TAG = "union";

    private String unionId;

    /**
     * Instantiate an Union instance by providing a unionId.
     *
     * @param unionId The unique ID.
     */
    public Union(String unionId) {
        this.unionId = unionId;
    }


    /**
     * Two unions are equal when their IDs match, and this instance's unionId must be non-null for
     * that comparison. Any object that is not a Union, including null, falls to identity and so is
     * never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Union) {
            Union otherUnion = (Union) o;
            return unionId.equals(otherUnion.unionId);
        }
        return super.equals(o);
    }


    @Override
    public String getUnionId() {
        return unionId;
    }

    public Bundle asBundle() {
        Bundle result = new Bundle();
        result.putSerializable(BUNDLE_TAG, this);
        return result;
    }

    /**
     * Returns null when the bundle has no union entry, so callers must check. A bundle made by
     * asBundle comes back as an equal Union.
     */
    public static Union fromBundle(Bundle bundle) {
        return bundle.containsKey(BUNDLE_TAG) ? (Union) bundle.getSerializable(BUNDLE_TAG) : null;
    }

    @Override
    public String getCacheId() {
        return unionId;
    }


    /**
     * Only the OfficialCancelReasons and LiveBanner types start a request. For any other type
     * nothing is requested and the listener is not called.
     */
    @Override
    public void fromServer(Context context, Cache.CacheType cacheType, Async.WebserviceListener listener) {
        switch (cacheType) {
            case OfficialCancelReasons:
                OfficialPortalAsync.queryOfficialCancelReasons(context, this, listener);
                break;
            case LiveBanner:
                ImageAsync.getLiveBanner(context, this, listener);
            default:
                break;
        }
    }

}
