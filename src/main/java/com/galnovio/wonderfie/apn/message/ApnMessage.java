/*
 * Holds one stored push message. ApnStore fills the package-private fields from a cursor, and
 * markRead changes only this object's flag, never the stored row.
 */
package com.galnovio.wonderfie.apn.message;

public final class ApnMessage {

	int seq;

	String memSeq;
	String alert;
	String category;
	String type;
	String req;
	String subtype;
	long time;
	boolean read;

	public String getAlert() {
		return alert;
	}

	public String getType() {
		return type;
	}

	public boolean isRead() {
		return read;
	}

	public void markRead() {
		read = true;
	}

	public long getTime() {
		return time;
	}

}
