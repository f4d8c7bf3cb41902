/*
 * Base for every schedule entry: it holds a union id and a start timestamp in milliseconds. Items
 * are ordered by that timestamp, can tell whether they still lie ahead, and travel through an
 * Android Bundle by Java serialization. Equality between items is delegated to each subclass's
 * getCacheId.
 */
package com.priverix.sportlinked.model;

import android.os.Bundle;

import com.priverix.sportlinked.constants.Config;

import java.io.Serializable;
import java.util.Calendar;

public abstract class ProgramItem implements HasUnionId, Serializable, Comparable<ProgramItem> {

    private static final long serialVersionUID = 161345906655054161L;
    private String unionId;
    private long timestamp;

    /**
     * A zero timestamp throws outside production and is accepted in production.
     */
    public ProgramItem(String unionId, long timestamp) {
        this.unionId = unionId;
        this.timestamp = timestamp;
        if (timestamp == 0 && Config.DTAP != Config.Dtap.PRODUCTION) {
            throw new RuntimeException("0 timestamp");
        }
    }

    public abstract String getLocation();

    @Override
    public final String getUnionId() {
        return unionId;
    }

    @Override
    public int compareTo(ProgramItem another) {
        // Orders by ascending timestamp: 1000 against 2500 gives -1, so the earlier item sorts
        // first in Program.
        return timestamp - another.timestamp < 0 ? -1 : timestamp - another.timestamp == 0 ? 0 : 1;
    }

    /**
     * Compares with local midnight at the start of today, so anything earlier today still counts
     * as in the future.
     */
    public final boolean inFuture() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return timestamp >= today.getTimeInMillis();
    }

    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the whole item under the key "programItem". fromBundle reads the same key, and the
     * subclass fromBundle methods cast its result.
     */
    public Bundle asBundle() {
        Bundle b = new Bundle();
        b.putSerializable("programItem", this);
        return b;
    }

    public static ProgramItem fromBundle(Bundle bundle) {
        return (ProgramItem) bundle.getSerializable("programItem");
    }

    public abstract String getCacheId();

    @Override
    public boolean equals(Object o) {
        if (o instanceof ProgramItem) {
            return getCacheId().equals(((ProgramItem) o).getCacheId());
        }
        return super.equals(o);
    }

    public abstract String getStartTime();
}
