/*
 * Describes an ad request by kind, an optional section and a splash flag, and builds the banner
 * URL from them; its timestamp is always 0.
 */
package com.priverix.sportlinked.model;

import com.priverix.sportlinked.util.Util;

import java.io.Serializable;

public class Ad implements HomeItem, Serializable {

    private static final long serialVersionUID = 1624363496000488152L;
    private String section;
    private String kind;
    private boolean splash;

    public Ad(String kind) {
        this(kind, null, false);
    }

    public Ad(String kind, String section) {
        this(kind, section, false);
    }

    public Ad(String kind, boolean splash) {
        this(kind, null, splash);
    }

    private Ad(String kind, String section, boolean splash) {
        this.section = section;
        this.kind = kind;
        this.splash = splash;
    }

    /**
     * An empty section is left out of the path. With union "u1" and kind "foto" the URL ends
     * "getBanner/u1/foto/android"; with section "home" it ends "u1/home/foto/android".
     */
    public String getURL(String unionId){
        String url = "http://appapi.ads.example/getBanner/" + unionId + "/";

        if (!Util.isEmpty(this.section)) {
            url += this.section + "/";
        }

        url += this.kind + "/android";

        return url;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    public boolean isSplash(){
        return splash;
    }

}
