/*
 * A plain holder of one album row, with a getter and setter per field and no logic.
 */
package com.quademex.tripshow.bean;

/**
 * A media store bucket: its id, name, image count and the path of its cover image.
 */
public class Album {
	private int albumId;
	private String albumName;
	/**
	 * albumNum is held as text, not as a number, so callers must parse it to count with it.
	 */
	private String albumNum;
	private String pathImage;

	public int getAlbumId() {
		return albumId;
	}

	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getAlbumNum() {
		return albumNum;
	}

	public void setAlbumNum(String albumNum) {
		this.albumNum = albumNum;
	}

	public String getPathImage() {
		return pathImage;
	}

	public void setPathImage(String pathImage) {
		this.pathImage = pathImage;
	}
}
