/*
 * A plain data holder for one recorded action of a trip, with accessors per field; extending
 * PlayAction lets it sit in a trip's list of actions and be serialized with it.
 */
package com.quademex.tripshow.bean;

/**
 * A recorded action of a trip, e.g. a page turn (type "Page", value the page index) at time ms
 * after the start of the narration.
 */
public class Actions extends PlayAction {
	/**
	 * A fixed version id; changing it makes earlier serialized actions fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	/**
	 * tripId and tripSyncKey have setters but no getters, so they can be written but not read back
	 * through this class.
	 */
	private int tripId;
	private String tripSyncKey;
	private String syncKey;
	private int isSync;
	private String type;
	private String value;
	private long time;
	private int orderId;
	private float x;
	private float y;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}

	public void setTripSyncKey(String tripSyncKey) {
		this.tripSyncKey = tripSyncKey;
	}

	public String getSyncKey() {
		return syncKey;
	}

	public void setSyncKey(String syncKey) {
		this.syncKey = syncKey;
	}

	public int getIsSync() {
		return isSync;
	}

	public void setIsSync(int isSync) {
		this.isSync = isSync;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}
}
