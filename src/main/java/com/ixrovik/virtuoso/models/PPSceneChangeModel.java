package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One device whose sharing a mode change touched, with the friends concerned.
 */
public class PPSceneChangeModel {
	public ArrayList<PPFriendsInfoModel> friends = new ArrayList<PPFriendsInfoModel>();

	public List<PPFriendsInfoModel> getFriends() {
		return friends;
	}
}
