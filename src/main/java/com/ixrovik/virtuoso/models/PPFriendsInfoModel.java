package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * One friend: the friendship, the friend's name and email, and the devices shared each way.
 */
public class PPFriendsInfoModel {
	public int nFriendshipId;
	public int nUserId;
	public String sEmail;
	public String sFirstName;
	public String sLastName;
	public boolean bEmailVerified;
	/** True when this user blocked the friend: the friend's devices are no longer shared with this user. */
	public boolean bBlocked;
	public ArrayList<PPSharedDeviceModel> m_OwnDevices;
	public ArrayList<PPSharedDeviceModel> m_FriendDevices;

	public int getFriendshipID() {
		return nFriendshipId;
	}

	public int getUserID() {
		return nUserId;
	}

	public String getEmail() {
		return sEmail;
	}

	public String getFullName() {
		String first = sFirstName == null ? "" : sFirstName;
		String last = sLastName == null ? "" : sLastName;
		return (first + " " + last).trim();
	}

	public boolean isEmailVerified() {
		return bEmailVerified;
	}
}
