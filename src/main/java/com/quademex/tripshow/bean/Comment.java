/*
 * A plain holder of one comment's fields, filled through setters; every field, including the ids
 * and created, is kept as text.
 */
package com.quademex.tripshow.bean;

/**
 * A comment on a trip, as listed by the server.
 */
public class Comment {
	/**
	 * tripid and gender have setters only, so they can be stored but not read back through this
	 * class.
	 */
	private String tripid;
	private String userid;
	private String nickname;
	private String avatar;
	private String created;
	private String content;
	private String gender;
	private String sourceImage;

	public void setTripid(String tripid) {
		this.tripid = tripid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getSourceImage() {
		return sourceImage;
	}

	public void setSourceImage(String sourceImage) {
		this.sourceImage = sourceImage;
	}
}
