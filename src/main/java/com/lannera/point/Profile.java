package com.lannera.point;

/**
 * The profile row of the More tab opens the user's social screen: friends, trainers and customers.
 */
public class Profile extends Friends {

	// Friends' menu (edit mode) under the tag MoreFragment pushes this screen with.
	@Override
	public int getOptionsMenuRes() {
		return R.menu.menu_friends;
	}
}
