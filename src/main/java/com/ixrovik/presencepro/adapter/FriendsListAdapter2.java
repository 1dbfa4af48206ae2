/*
 * Shows the friends from FriendsManager behind a title row. A blank PPFriendsInfoModel is inserted
 * at index 0 on construction and on every reload, so position 0 inflates the title layout and
 * positions 1 to n inflate friend rows. Two view types keep the list from handing a title view,
 * whose holder has no invite or email views, to a friend row. A friend row shows the full name, or
 * the email when the name is empty, and an invite mark toggled by tapping the row and remembered
 * per position. Backgrounds are chosen by position so the friend rows form one rounded block.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.List;

/**
 * Friends list adapter with a title row followed by the friend rows.
 *
 */
public class FriendsListAdapter2 extends BaseAdapter
{
    private final static String logTag = FriendsListAdapter2.class.getSimpleName();

    private Context context;
    private List<PPFriendsInfoModel> friends;
    /**
     * The marks are keyed by list position, not by friend, and survive reloadFriends, so they stay
     * on the same positions even if the friends shift.
     */
    private final SparseBooleanArray invited = new SparseBooleanArray();

    public FriendsListAdapter2(Context context)
    {
        this.context = context;
        this.friends = FriendsManager.getInstance().getFriends();

        // The placeholder shifts every friend up by one position, and getCount includes it.
        this.friends.add(0, new PPFriendsInfoModel());
    }

    public void reloadFriends()
    {
        this.friends = FriendsManager.getInstance().getFriends();

        // The placeholder must be inserted again after every fetch, or friend rows would start at
        // position 0 and be drawn as the title.
        this.friends.add(0, new PPFriendsInfoModel());

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // A null list gives an empty view, but getFriend and getView would still fail on null.
        return friends == null ? 0 : friends.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getFriend(position);
    }

    public PPFriendsInfoModel getFriend(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
       return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type 0 is the title and type 1 a friend row; this must agree with the inflate branch in
        // getView so a recycled view always carries matching holder fields.
        if (position == 0)
        {
            return 0;
        }

        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        FriendRowHolder holder;

        if (convertView == null)
        {
            holder = new FriendRowHolder();

            if (position == 0)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.monitor_friends_title_row, parent, false);
                // Only the title view is kept; nothing in this adapter sets its text, so it shows
                // whatever the layout defines.
                holder.titleText =  convertView.findViewById(R.id.tv_friends_title);
            }
            else
            {
                //friend rows
                convertView =  LayoutInflater.from(context).inflate(R.layout.monitor_friends_row, parent, false);
                holder.inviteIcon =  convertView.findViewById(R.id.cb_invite);
                holder.emailText =  convertView.findViewById(R.id.tv_contact_email);
            }

            convertView.setTag(holder);
        }
        else
        {
            holder = (FriendRowHolder) convertView.getTag();
        }

        // Position 1 is the first friend because position 0 is the title.
        boolean isFirstItem = (1 == position) ? true : false;
        // With a single friend the count is 2, so position 1 is both first and last. The
        // only-item test runs first and the row gets the full rounded background.
        boolean isLastItem = (getCount() - 1 == position) ? true : false;

        // The title row needs no binding beyond inflation.
        if (position != 0)
        {
            final ImageView inviteIV = holder.inviteIcon;

            final View rowView = convertView;

            // The mark is restored on every bind because the view may be recycled from another
            // position; positions never tapped read as false.
            inviteIV.setSelected(invited.get(position));

            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The invite mark is kept by the adapter per position; nothing here
                    // stores it in the model.
                    boolean selected = !inviteIV.isSelected();
                    inviteIV.setSelected(selected);
                    invited.put(position, selected);
                }
            });

            //set the background for the rows..
            if (getCount() == 2) //only item
            {
                convertView.setBackgroundResource(R.drawable.bg_round_light_rect);
            }
            else if (isFirstItem)
            {
                convertView.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            }
            else if (isLastItem)
            {
                convertView.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
            }
            else
            {
                convertView.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
            }

            // Here position is at least 1, so the blank placeholder is never read.
            PPFriendsInfoModel model = friends.get(position);

            // The email is the fallback when the full name is null or empty.
            if (TextUtils.isEmpty(model.getFullName()))
            {
                holder.emailText.setText(model.getEmail());
            }
            else
            {
                holder.emailText.setText(model.getFullName());
            }
        }

        return convertView;
    }

    private class FriendRowHolder
    {
        TextView emailText;
        ImageView inviteIcon;
        TextView titleText;
    }

}
