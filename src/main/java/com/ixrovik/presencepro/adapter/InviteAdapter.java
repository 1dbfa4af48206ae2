package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jupiter.myplace.R;

/**
 * The email addresses waiting to be invited, one a row.
 */
public class InviteAdapter extends ArrayAdapter<String> {

	public InviteAdapter(Context context, int resource) {
		super(context, resource, R.id.tv_invite_email);
	}
}
