/*
 * Parses a club's crowd-funding feed entry from JSON into a list of campaign items, and keeps the
 * club, the last-modified timestamp and a hide flag for the home screen. The constructor reads the
 * top-level clubid, clubname and modified keys, then builds one nested item per element of the
 * items array. A missing key or a wrong type throws JSONException, so no partly built entry is
 * returned.
 */
package com.priverix.sportlinked.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrowdFundingNewsItem
		extends ArrayList<CrowdFundingNewsItem.CrowdFundingItem>
		implements HasUnionId, HideableHomeItem, Serializable {
	private String unionId;
	private Club club;
	private long timestamp;
	private boolean hidden = false;

	public CrowdFundingNewsItem(String unionId, JSONObject jsonObject) throws JSONException {
		super();
		this.unionId = unionId;
		// The club is built with no city, passed as null.
		this.club = new Club(unionId, jsonObject.getString("clubid"), jsonObject.getString("clubname"), null);
		this.timestamp = jsonObject.getLong("modified");
		JSONArray items = jsonObject.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			this.add(new CrowdFundingItem(items.getJSONObject(i)));
		}
	}

	@Override
	public String getUnionId() {
		return unionId;
	}
	
	public boolean equals(Object o){
		if (o instanceof CrowdFundingNewsItem) {
			// Two entries are equal whenever their modified timestamps match, whatever their club
			// or items; any other object falls back to list equality.
			return timestamp == ((CrowdFundingNewsItem) o).timestamp;
		} else {
			return super.equals(o);
		}
	}

	public Club getClub() {
		return club;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void hide() {
		// Only sets the flag; nothing in this class clears it again.
		hidden = true;
	}

	public static class CrowdFundingItem implements Serializable {
		private String title;
		private String description;
		private int targetAmount;
		private int donated;
		private String donateURL;

		public CrowdFundingItem(JSONObject jsonObject) throws JSONException {
			title = jsonObject.getString("title");
			description = jsonObject.getString("description");
			targetAmount = jsonObject.getInt("target");
			donated = jsonObject.getInt("donated");
			donateURL = jsonObject.getString("url");
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		public int getTargetAmount() {
			return targetAmount;
		}

		public int getDonated() {
			return donated;
		}

		public String getDonateURL() {
			return donateURL;
		}
	}
}
