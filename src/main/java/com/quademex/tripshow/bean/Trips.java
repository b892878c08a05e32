/*
 * A plain holder of a trip's fields with accessors, including the lists of its actions and images.
 * Being Serializable lets a whole trip, with both lists, be written out and read back, which needs
 * every element to be serializable too; PlayAction and Image both are.
 */
package com.quademex.tripshow.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A trip: its record, and the actions and images that belong to it. durationTime is in ms.
 */
public class Trips implements Serializable {
	/**
	 * A fixed version id; changing it makes earlier serialized trips fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private int tripId;
	private String name;
	private long createtime;
	private String cover;
	private String voice;
	private String voiceName;
	private String syncKey;
	private String userId;
	/**
	 * isPublic and sync are int flags held as given; the sync getter is named isSync but returns
	 * the int, not a boolean.
	 */
	private int isPublic;
	private int sync;
	/**
	 * An int of ms holds up to 2^31 - 1 ms, about 24.8 days.
	 */
	private int durationTime;
	/**
	 * setActions and setImages store the given list and the getters return that same list, so
	 * changes made through either side are seen by both; both are null until set.
	 */
	private ArrayList<PlayAction> actions;
	private ArrayList<Image> images;
	private String avatar;
	private String nickname;
	/**
	 * gender has a setter but no getter, so it can be written but not read back through this
	 * class.
	 */
	private String gender;
	private String datetime;
	private int favCount;
	private int commentCount;

	public int getTripId() {
		return tripId;
	}

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getVoiceName() {
		return voiceName;
	}

	public void setVoiceName(String voiceName) {
		this.voiceName = voiceName;
	}

	public String getSyncKey() {
		return syncKey;
	}

	public void setSyncKey(String syncKey) {
		this.syncKey = syncKey;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(int isPublic) {
		this.isPublic = isPublic;
	}

	public int isSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public int getDurationTime() {
		return durationTime;
	}

	public void setDurationTime(int durationTime) {
		this.durationTime = durationTime;
	}

	public ArrayList<PlayAction> getActions() {
		return actions;
	}

	public void setActions(ArrayList<PlayAction> actions) {
		this.actions = actions;
	}

	public ArrayList<Image> getImages() {
		return images;
	}

	public void setImages(ArrayList<Image> images) {
		this.images = images;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public int getFavCount() {
		return favCount;
	}

	public void setFavCount(int favCount) {
		this.favCount = favCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
}
