/*
 * Binds each friend's name and email into a row of the given layout. A tap does something only
 * when the list sits in the blocked friends screen, which then asks about unblocking that
 * friendship.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.views.friends.PPFriendsBlockedActivity;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.List;

/**
 * Rows of friends, name and email; in the blocked friends screen a tap asks whether to unblock.
 */
public class FriendsListAdapter extends ArrayAdapter<PPFriendsInfoModel> {
	private final Context context;
	private final int resource;

	public FriendsListAdapter(Context context, int resource, List<PPFriendsInfoModel> friends) {
		super(context, resource, friends);
		this.context = context;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(resource, parent, false);
		}

		final PPFriendsInfoModel friend = getItem(position);
		TextView nameText = (TextView) row.findViewById(R.id.tv_friend_name);
		TextView emailText = (TextView) row.findViewById(R.id.tv_friend_email);
		// Without a name the email stands alone.
		nameText.setText(friend.getFullName());
		// Set visible again for a friend with a name, because a recycled row may have been hidden
		// for a friend without one.
		nameText.setVisibility(TextUtils.isEmpty(friend.getFullName()) ? View.GONE : View.VISIBLE);
		emailText.setText(friend.getEmail());

		// The listener is replaced on every bind, so a recycled row acts on the friend it shows
		// now. In any other screen the tap does nothing.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof PPFriendsBlockedActivity) {
					((PPFriendsBlockedActivity) context).showUnblockConfirmation(friend.getFriendshipID());
				}
			}
		});
		return row;
	}
}
