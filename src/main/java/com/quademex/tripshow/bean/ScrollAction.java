/*
 * Serializable record of a move from one position to another at a timestamp, adding three plain
 * fields with accessors to PlayAction.
 */
package com.quademex.tripshow.bean;

import java.io.Serializable;

public class ScrollAction extends PlayAction implements Serializable{
	/**
	 * Fixed so that serialized instances stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 7863394147894415416L;
	private long timestamp;
	private int currentPositon;
    private int nextPosition;
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public int getCurrentPositon() {
		return currentPositon;
	}
	public void setCurrentPositon(int currentPositon) {
		this.currentPositon = currentPositon;
	}
	public int getNextPosition() {
		return nextPosition;
	}
	public void setNextPosition(int nextPosition) {
		this.nextPosition = nextPosition;
	}
}
