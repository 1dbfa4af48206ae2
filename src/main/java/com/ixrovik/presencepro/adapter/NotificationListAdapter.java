/*
 * Binds a caller-supplied list of notification messages to rows of a caller-chosen layout, which
 * must contain tv_message and tv_time views. Each row shows the message text and its time passed
 * through StringUtils.formatTime. The adapter keeps the caller's list reference, so changes to
 * that list appear after notifyDataSetChanged.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.virtuoso.models.PPNotificationMessage;

import java.util.ArrayList;

/**
 * Notification adapter displays notification messages with their times.
 *
 */
public class NotificationListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    ArrayList<PPNotificationMessage> messages;
    int layoutResId;

    public NotificationListAdapter(Context context, int layoutResourceId, ArrayList<PPNotificationMessage> arraySrc){
        this.context = context;
        // The inflater is fetched once and reused for every new row.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messages = arraySrc;
        layoutResId = layoutResourceId;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflating against the parent without attaching lets the layout's root layout
            // parameters apply.
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        // No holder is kept, so both views are looked up again on every bind, recycled or not.
        TextView tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
        tvMessage.setText(messages.get(position).getMessage());
        String sDate = messages.get(position).getTime();

        TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
        tvTime.setText(StringUtils.formatTime(sDate));

        return convertView;
    }

}
