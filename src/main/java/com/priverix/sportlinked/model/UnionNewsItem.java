/*
 * Holds one union news entry built from a JSON object, with the image size read out of the image
 * URL. The constructor reads every field first and then parses width and height. A missing key, a
 * bad URL or an image URL without a size segment therefore makes construction throw. Items are
 * equal by node ID, and hide sets a one-way hidden flag.
 */
package com.priverix.sportlinked.model;

import java.io.Serializable;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UnionNewsItem implements HasUnionId, HideableHomeItem, Serializable {

    private String unionId;
    private long timestamp;
    private String title;
    private String intro;
    private URL imageUrl;
    private URL newsUrl;
    private String nodeId;
    private int imageWidth;
    private int imageHeight;
    private boolean hidden = false;

    /**
     * Each key is required: a missing key throws from the JSON getters, and image_sm and url must
     * form valid URLs.
     */
    public UnionNewsItem(String unionId, JSONObject native_item) throws Exception {
        this.unionId = unionId;

        timestamp = native_item.getLong("dateCreated");
        title = native_item.getString("title");
        intro = native_item.getString("intro");
        imageUrl = new URL(native_item.getString("image_sm"));
        newsUrl = new URL(native_item.getString("url"));
        nodeId = native_item.getString("nodeid");


        // These run after imageUrl is set because both parse it. For an image URL containing
        // /ls-200x135/, the width is 200 and the height 135.
        imageWidth = parseImageWidth();
        imageHeight = parseImageHeight();
    }

    @Override
    public String getUnionId() {
        return unionId;
    }

    /**
     * Equality depends only on nodeId, so two items with the same node but different text compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof UnionNewsItem) {
            UnionNewsItem that = (UnionNewsItem) o;
            return this.nodeId.equals(that.nodeId);
        }
        return super.equals(o);
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    public String getTitle() {
        return this.title;
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public URL getImageUrl() {
        return this.imageUrl;
    }

    public String getIntro() {
        return this.intro;
    }

    public URL getNewsUrl() {
        return this.newsUrl;
    }

    /**
     * Returns null when the URL has no such segment. Only the first matching segment is used, and
     * each call compiles the pattern and matches again.
     */
    private Matcher findImageSizeMatcher() {
        // Example path segment: /ls-200x135/
        Pattern p = Pattern.compile("(\\/ls-(\\d+)x(\\d+)\\/)");
        Matcher m = p.matcher(imageUrl.toString());
        if (!m.find()) {
            // find = attempt to find next substring of the input sequence that matches the pattern
            return null;
        }

        if (m.groupCount() != 3) {
            // There should be 3 groups: first the whole match, then width and height.
            return null;
        }

        return m;
    }

    private int parseImageWidth() throws Exception {
        Matcher m = findImageSizeMatcher();
        String width;

        // With no match, the null string reaches parseInt, which throws NumberFormatException.
        // That case and a number too large for an int both end up as the same checked Exception.
        if (m != null) {
            width = m.group(2);
        } else {
            width = null;
        }

        //Now parse integer.
        try {
            return Integer.parseInt(width);
        } catch (NumberFormatException e) {
            throw new Exception("Cannot find image width");
        }
    }

    private int parseImageHeight() throws Exception {
        Matcher m = findImageSizeMatcher();
        String height;

        if (m != null) {
            height = m.group(3);
        } else {
            height = null;
        }

        //Now parse integer.
        try {
            return Integer.parseInt(height);
        } catch (NumberFormatException e) {
            throw new Exception("Cannot find image height");
        }
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void hide() {
        this.hidden = true;
    }
}
