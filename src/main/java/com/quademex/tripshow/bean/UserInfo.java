/*
 * A plain holder of a user's fields with accessors. AppContext stores every field except
 * latestonline under "user.*" keys, turning null text into "" and distance into its decimal
 * string.
 */
package com.quademex.tripshow.bean;

/**
 * A user: the logged-in one (see AppContext) or one shown in a list.
 */
public class UserInfo {
	private String uid;
	private String name;
	private String email;
	private String pwd;
	private String avatar;
	private String gender;
	/**
	 * AppContext reads distance back with Integer.parseInt and falls back to 0 when the stored
	 * text is not a number.
	 */
	private int distance;
	private String latestonline;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String getLatestonline() {
		return latestonline;
	}

	public void setLatestonline(String latestonline) {
		this.latestonline = latestonline;
	}
}
