/*
 * Carries one member's id, name, photo, token and timestamp, and moves them between Android
 * components through Parcel. currentUser builds an instance from MemberManager's logged-in state
 * and fills only the id, photo and name. Several short methods are aliases that forward to the
 * main getters and setters.
 */
package com.galnovio.wonderfie.member.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.member.MemberManager;

public class User implements Parcelable{

	/**
	 * Android uses CREATOR to rebuild User objects from a Parcel, and createFromParcel hands the
	 * work to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Creator() {
		public final User createFromParcel(Parcel in) {
			return new User(in);
		}

		public final User[] newArray(int size) {
			return new User[size];
		}
	};
	private String userId; /* 編號 */
	private String userName;
	private String photo;
	private String token;
	private long timestamp;

	/**
	 * Returns null when nobody is logged in. Otherwise each call builds a fresh User whose token
	 * stays null and whose timestamp stays 0.
	 */
	public static User currentUser() {
		User user = null;
		if (MemberManager.getInstance().isLoggedIn()) {
			user = new User();
			user.userId = MemberManager.getInstance().getUserNbr();
			user.photo = MemberManager.getInstance().getMemberInfoValue("photo");
			user.userName = MemberManager.getInstance().getMemberInfoValue("name");
		}
		return user;
	}
	public static User getCurrent() { return currentUser(); }

	public final String getUserId() {
		return userId;
	}
	public final String getNbr() { return getUserId(); }
	public final String getUserNbr() { return getUserId(); }

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public final void setTick(long tick) { setTimestamp(tick); }

	public final void setUserId(String userId) {
		this.userId = userId;
	}
	public final void setNbr(String nbr) { setUserId(nbr); }

	public final String getUserName() {
		return userName;
	}
	public final String getName() { return getUserName(); }

	public final void setUserName(String userName) {
		this.userName = userName;
	}
	public final void setName(String name) { setUserName(name); }

	public final String getPhoto() {
		return photo;
	}

	public final void setPhoto(String photo) {
		this.photo = photo;
	}

	public final long getTimestamp() {
		return timestamp;
	}
	public final long getTick() { return getTimestamp(); }

	public final void setToken(String token) {
		this.token = token;
	}
	/**
	 * setVip writes the token field, because the class has no separate vip field.
	 */
	public final void setVip(String vip) { setToken(vip); }

	public User(){
		
	}

	/**
	 * Reads four strings and then a long, in exactly the order writeToParcel writes them. Changing
	 * one order without the other would put values into the wrong fields.
	 */
	private User(Parcel parcel) {
		this.userId = parcel.readString();
		this.userName = parcel.readString();
		this.photo = parcel.readString();
		this.token = parcel.readString();
		this.timestamp = parcel.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.userId);
		dest.writeString(this.userName);
		dest.writeString(this.photo);
		dest.writeString(this.token);
		dest.writeLong(this.timestamp);
	}
}
