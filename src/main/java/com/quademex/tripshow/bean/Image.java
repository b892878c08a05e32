/*
 * A plain holder of one photo's fields with a getter and setter for each, except as noted; being
 * Serializable lets whole photos and lists of them be written out and read back.
 */
package com.quademex.tripshow.bean;

import java.io.Serializable;

/**
 * A photo of a trip. Equality is identity: lists of selected photos hold the same objects.
 * createTime is in seconds (MediaStore's DATE_ADDED); dateTime is its text for display. altitude
 * has no setter and stays 0.
 */
public class Image implements Serializable {
	/**
	 * A fixed version id; changing it makes earlier serialized photos fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private int imageId;
	private int tripId;
	private int orderId;
	/**
	 * width and height are plain ints with no checks; they are 0 until set.
	 */
	private int width;
	private int height;
	private int isSync;
	/**
	 * lat and lng are floats, which keep about seven significant digits.
	 */
	private float lat;
	private float lng;
	private float altitude;
	private long createTime;
	private String dateTime;
	/**
	 * ImageFetcher decodes thumbPath, or sourcePath when thumbPath is empty, and refuses an Image
	 * with neither; its cache key is that path plus "@" and the fetcher's size.
	 */
	private String thumbPath;
	private String sourcePath;
	private String syncKey;
	/**
	 * tripSyncKey has a setter but no getter, so it can be written but not read back through this
	 * class.
	 */
	private String tripSyncKey;
	private String voicefile;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public int getTripId() {
		return tripId;
	}

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getIsSync() {
		return isSync;
	}

	public void setIsSync(int isSync) {
		this.isSync = isSync;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLng() {
		return lng;
	}

	public void setLng(float lng) {
		this.lng = lng;
	}

	public float getAltitude() {
		return altitude;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getSyncKey() {
		return syncKey;
	}

	public void setSyncKey(String syncKey) {
		this.syncKey = syncKey;
	}

	public void setTripSyncKey(String tripSyncKey) {
		this.tripSyncKey = tripSyncKey;
	}

	public String getVoicefile() {
		return voicefile;
	}

	public void setVoicefile(String voicefile) {
		this.voicefile = voicefile;
	}
}
