/*
 * Lists recovered video presets. Each row shows the first device description as its title, the
 * creation date reformatted for the user's 12 or 24 hour setting, and the file size in readable
 * units. Tapping a row clears its selected flag, reports it with its id through onItemChanged,
 * removes it from the list and passes the shortened list to onItemsLoaded. The list is the same
 * object the caller passed in, so the removal changes it for the caller too. Rows reuse a holder
 * kept in the view tag.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.interfaces.SelectionListener;
import com.ixrovik.presencepro.helpers.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 *
 * Adapter displays a list of recovered videos.
 */
public class RecoverVideoListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<PresetList.Preset> recoverList = new ArrayList<>();
    private Context context;
    private SelectionListener callback;

    public RecoverVideoListAdapter(Context m_Context, ArrayList<PresetList.Preset> recoverData, SelectionListener ippRecoverVideoListCallback) {
        this.context = m_Context;
        recoverList = recoverData;
        inflater = LayoutInflater.from(m_Context);
        this.callback = ippRecoverVideoListCallback;
    }

    @Override
    public int getCount() {
        return recoverList.size();
    }

    @Override
    public Object getItem(int position) {
        return recoverList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item gets the same id, so ids cannot tell rows apart.
        return 0L;
    }

    @Override
    public View getView(final int position, View v, ViewGroup viewGroup) {

        View vw = v;
        RecoverRowHolder viewHolder;

        if(vw == null) {
            viewHolder = new RecoverRowHolder();
            vw = inflater.inflate(R.layout.recover_file_info_row, null);
            viewHolder.titleText = vw.findViewById(R.id.tv_file_title);
            viewHolder.dateText = vw.findViewById(R.id.tv_file_date);
            viewHolder.sizeText = vw.findViewById(R.id.tv_file_size);
            viewHolder.rowLayout = vw.findViewById(R.id.rl_row_layout);

            vw.setTag(viewHolder);
        }else {
            viewHolder = (RecoverRowHolder) vw.getTag();
        }

        String sFormattedDate = null;

        String sInputFormat;

        //input format depends on the time zone suffix of the date..
        if (recoverList.get(position).info.sCreationDate.contains("Z"))
        {
            sInputFormat =  "yyyy-MM-dd'T'HH:mm:ss'Z'";
        }
        else
        {
            sInputFormat =  "yyyy-MM-dd'T'HH:mm:ssz";
        }

        try {
            // Only a stored value of exactly "12", or no stored value at all, gives the 12 hour
            // format; any other non-null value gives the 24 hour format.
            if(PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId()) != null && !PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId()).equals("12")){//24 hrs
                SimpleDateFormat DateFormat = new SimpleDateFormat(sInputFormat);
                // Input is read as UTC, while the output formatter keeps the device's default
                // zone, so the shown time is local and z prints that zone's name.
                DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat DateOutputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

                Date dt = DateFormat.parse(recoverList.get(position).info.sCreationDate);
                sFormattedDate = DateOutputFormat.format(dt);
            }
            else {//12 hrs
                SimpleDateFormat DateFormat = new SimpleDateFormat(sInputFormat);
                DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // h gives the hour as 1 to 12, and the AM/PM marker comes after the zone name.
                SimpleDateFormat DateOutputFormat = new SimpleDateFormat("yyyy-MM-dd h:mm:ss z a");

                Date dt = DateFormat.parse(recoverList.get(position).info.sCreationDate);
                sFormattedDate = DateOutputFormat.format(dt);
            }

        } catch (ParseException e) {
            // When parsing fails, sFormattedDate stays null and the date view is set with null.
            e.printStackTrace();
        }

        // Each preset must have at least one entry in deviceInfoList, or get(0) throws.
        viewHolder.titleText.setText(recoverList.get(position).info.deviceInfoList.get(0).sDescription);
        viewHolder.dateText.setText(sFormattedDate);

        // formatFileSize picks the unit from the byte count, such as kB or MB.
        final String kilobyte= Formatter.formatFileSize(context, recoverList.get(position).info.size);
        viewHolder.sizeText.setText(kilobyte);

        // Only the last row gets the bottom background, which closes the rounded block.
        if(position == getCount()-1) {
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_bg_bottom);
        }
        else {
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_bg);
        }

        vw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logDebug("PPRecoverVideoListAdapter", "Click = " + position);
                PresetList.Preset recoverData = recoverList.get(position);
                // The selected flag is cleared before the preset is reported, so the listener
                // receives it already unselected.
                recoverData.info.isSelected = false;
                callback.onItemChanged(recoverList.get(position).id, recoverData);
                // This removes by index. The adapter does not call notifyDataSetChanged itself,
                // and the shortened list is handed on through onItemsLoaded.
                recoverList.remove(position);
                callback.onItemsLoaded(recoverList);
            }
        });

        return vw;
    }

    class RecoverRowHolder{
        public TextView titleText = null;
        public TextView dateText = null;
        public TextView sizeText = null;
        public RelativeLayout rowLayout = null;

        public RecoverRowHolder() {
        }
    }
}
