package com.lornelix.models;

import org.json.JSONObject;

/**
 * One online backup as the backup API returns it: its id, creation time (ms), size in bytes and
 * the photo and video counts. Sorts newest first.
 */
public class Backup implements Comparable<Backup> {

	private String mId;
	private long mTimestamp;
	private long mSizeInBytes;
	private int mNumberOfImages;
	private int mNumberOfVideos;

	public Backup() {
	}

	public Backup(JSONObject pJson) {
		mId = pJson.optString("_id");
		mTimestamp = pJson.optLong("timestamp");
		mSizeInBytes = pJson.optLong("size");
		mNumberOfImages = pJson.optInt("numberOfImages");
		mNumberOfVideos = pJson.optInt("numberOfVideos");
	}

	public String getId() {
		return mId;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public long getSizeInBytes() {
		return mSizeInBytes;
	}

	public int getNumbersOfImages() {
		return mNumberOfImages;
	}

	public void setNumbersOfImages(int pNumberOfImages) {
		this.mNumberOfImages = pNumberOfImages;
	}

	public int getNumberOfVideos() {
		return mNumberOfVideos;
	}

	public void setNumberOfVideos(int pNumberOfVideos) {
		this.mNumberOfVideos = pNumberOfVideos;
	}

	@Override
	public int compareTo(Backup pOther) {
		return Long.compare(pOther.mTimestamp, mTimestamp);
	}
}
