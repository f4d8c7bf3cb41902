/*
 * ViewPager that defers handing over its adapter until the view is in a window. While detached,
 * setAdapter only stores the adapter, and onAttachedToWindow later passes the stored one to
 * ViewPager. getAdapter returns the stored adapter even before that happens.
 */
package com.priverix.sportlinked.util.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class LazyViewPager extends ViewPager {

    PagerAdapter storedAdapter;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if( storedAdapter != null ) {
            super.setAdapter(storedAdapter);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return this.storedAdapter;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.storeAdapter(adapter);
        if( getWindowToken() != null ) {
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching forgets the adapter, so it must be set again before the pager is reattached.
        storedAdapter = null;
        super.onDetachedFromWindow();
    }

    public void storeAdapter( PagerAdapter adapter ) {
        this.storedAdapter = adapter;
    }

    public LazyViewPager(Context context) {
        super( context );
    }

    public LazyViewPager(Context context, AttributeSet attributeSet) {
        super( context, attributeSet );
    }

}
