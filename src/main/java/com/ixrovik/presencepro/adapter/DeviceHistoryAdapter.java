/*
 * Shows a device's measurement history as rows of time, sensor status and an optional note. Time
 * follows the user's stored 12- or 24-hour choice. The note marks a record whose day matches the
 * selected start day, or else the oldest record, found by comparing the first two times to learn
 * the list's order. Status comes from the named parameter's value, worded by device type.
 * firstShown carries state from one getView call to the next, so the note handling depends on the
 * order in which rows are drawn.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.models.devices.PPDeviceMeasurmentHistoryModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceParameterModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DeviceHistoryAdapter extends BaseAdapter
{
    private LayoutInflater inflater = null;
    private Context context = null;
    
    private List<PPDeviceMeasurmentHistoryModel> historyList = null;
    
    private ViewHolder holder;
    private String dateText;

    /**
     * Set when the oldest row is drawn at position 0, and cleared when the last position is drawn.
     */
    private boolean firstShown = false;
    /**
     * Compared with each record's reformatted timestamp, so it must be written in the same
     * pattern, with the device's default-zone offset, to match.
     */
    private String selectedDate;

	private String parameterName;
	private String deviceType;

    public DeviceHistoryAdapter(Context context, List<PPDeviceMeasurmentHistoryModel> historyList, String starteDate, String param , String deviceType)

    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        
        this.historyList = historyList;
        
    	this.parameterName = param;
    	
    	this.deviceType = deviceType;
    	
    	this.selectedDate = starteDate;
    }

    @Override
    public int getCount()
    {
        return this.historyList.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return this.historyList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    class ViewHolder
    {
        public RelativeLayout layout = null;
        public TextView timeText = null;
        public TextView statusText = null;
        public TextView infoText = null;
        public Drawable defaultBackground = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        // A recycled row brings its holder in the tag; a new row is inflated and its views are
        // looked up once.
        if (view == null)
        {
            holder = new ViewHolder();
            
            view = inflater.inflate(R.layout.layout_device_history_row, null);
            holder.timeText = (TextView) view.findViewById(R.id.tv_time_info);
            holder.statusText = (TextView) view.findViewById(R.id.tv_sensor_status);
            holder.infoText = (TextView) view.findViewById(R.id.tv_info_detail);
            
            holder.layout = (RelativeLayout)view.findViewById(R.id.rl_device_history_row);
            // The inflated background is kept so that a recycled row which used to be last can get
            // it back below.
            holder.defaultBackground = holder.layout.getBackground();
            
            view.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)view.getTag();
        }
        
        long lms = historyList.get(position).getlTimeMs();
        String sTimeStamp = historyList.get(position).getsTimeStamp();
        Date date = new Date(lms);
        
        // A stored format of "12" gives a 12-hour clock with AM/PM; "24", null or any other value
        // gives a 24-hour clock.
        if(PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId()) != null && PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId()).equals("12"))
        {
            dateText = new SimpleDateFormat("hh:mm:ss a").format(date);
            holder.timeText.setText(dateText);
        } 
        else if(PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId()) != null && PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId()).equals("24"))
        {
            dateText = new SimpleDateFormat("HH:mm:ss").format(date);
            holder.timeText.setText(dateText);
        }
        else
        {
            dateText = new SimpleDateFormat("HH:mm:ss").format(date);
            holder.timeText.setText(dateText);
        }
        
    	// With two or more records, the first two times tell the order. Example: times 300 then
    	// 200 mean newest first, so the oldest is at the last position; otherwise it is at
    	// position 0.
    	if(historyList.size() > 1)
    	{
    		long lHistoryCompareMs = historyList.get(0).getlTimeMs();
    		long lHistoryCompareMsNext = historyList.get(1).getlTimeMs();
    		
    		String formattedDate = null;
			// Parsing succeeds only when the timestamp holds the literal T00:00:00. A failure
			// prints the trace and leaves formattedDate null, so no date note is shown. Parsing
			// and then formatting rewrites the offset in the device's default zone.
			String pattern = "yyyy-MM-dd'T00:00:00'ZZZZZ";

			SimpleDateFormat DateFormat = new SimpleDateFormat(pattern);
            SimpleDateFormat DateOutputFormat = new SimpleDateFormat(pattern);
			try {
				Date date12 = DateFormat.parse(sTimeStamp);
				formattedDate = DateOutputFormat.format(date12);
			} catch (ParseException e) {
				e.printStackTrace();
			} 
    		
    		// Infotext 표시
    		holder.infoText.setVisibility(View.GONE);

    		// The note is hidden first, because a recycled row may still show one; the date note
    		// takes priority over the first-measurement note.
    		if(formattedDate != null && formattedDate.equals(selectedDate))
    		{
        		holder.infoText.setVisibility(View.VISIBLE);
        		holder.infoText.setText(context.getString(R.string.measurement_sent_before_selected));
    		}
    		else if(lHistoryCompareMs > lHistoryCompareMsNext)
    		{
    			if(position == (historyList.size()-1))
    			{
	    			holder.infoText.setVisibility(View.VISIBLE);
	    			holder.infoText.setText(context.getString(R.string.first_measurement));
    			}
    		}
    		else
    		{
    			if(position == 0)  
    			{   
	    			holder.infoText.setVisibility(View.VISIBLE);
	    			holder.infoText.setText(context.getString(R.string.first_measurement));
	    			firstShown = true;
    			}
    		}

    		// Reaching the last position resets the flag, and that row's note is hidden unless it
    		// matches the selected day.
    		if(firstShown)
    		{
    			if(position == (historyList.size()-1))
    			{
    				if(formattedDate == null || !formattedDate.equals(selectedDate))
    					holder.infoText.setVisibility(View.GONE);
    				firstShown = false;
    			}
    		}
    	}
    	else
    	{
    		// With one record the row is at position 0, so it always shows one of the two notes.
    		String formattedDate = null;
			String pattern = "yyyy-MM-dd'T00:00:00'ZZZZZ";

			SimpleDateFormat DateFormat = new SimpleDateFormat(pattern);
            SimpleDateFormat DateOutputFormat = new SimpleDateFormat(pattern);
			try {
				Date date12 = DateFormat.parse(sTimeStamp);
				formattedDate = DateOutputFormat.format(date12);
			} catch (ParseException e) {
				e.printStackTrace();
			} 

    		if(formattedDate != null && formattedDate.equals(selectedDate))
    		{
        		holder.infoText.setVisibility(View.VISIBLE);
        		holder.infoText.setText(context.getString(R.string.measurement_sent_before_selected));
    		}
    		else if(position == 0)
    		{
    			holder.infoText.setVisibility(View.VISIBLE);
    			holder.infoText.setText(context.getString(R.string.first_measurement));
    		}
    	}

    	String sDeviceStatus = null;
		// deviceType must be a decimal integer, or Integer.parseInt throws.
		int iDeviceType = Integer.parseInt(deviceType);

		// Finds the parameter named parameterName. A value of "true" or "1" picks the active
		// wording for the four listed type codes, and any other value picks the idle one. An
		// unknown type sets "N/A" and keeps scanning later parameters with the same name; a known
		// type stops at the first match.
		for(PPDeviceParameterModel model : historyList.get(position).getDeviceParameterModelList())
		{
			if(parameterName.equals(model.getName()))
			{
				if(model.getValue().equals("true") || model.getValue().equals("1"))
				{
					if(iDeviceType == 10014) // Door&Window Sensor
						sDeviceStatus = context.getString(R.string.door_window_sensor_open);
					else if(iDeviceType == 10019) // Movement Sensor
						sDeviceStatus = context.getString(R.string.movement_sensor_moved);
					else if(iDeviceType == 10038) // Motion Detector
						sDeviceStatus = context.getString(R.string.motion_detector_motion);
					else if(iDeviceType == 10017) // Leak Detector
						sDeviceStatus = context.getString(R.string.leak_detector_wet);
					else
					{
						sDeviceStatus = "N/A";
						continue;
					}
				}
				else
				{
					if(iDeviceType == 10014) // Door&Window Sensor
						sDeviceStatus = context.getString(R.string.door_window_sensor_close);
					else if(iDeviceType == 10019) // Movement Sensor
						sDeviceStatus = context.getString(R.string.movement_sensor_still);
					else if(iDeviceType == 10038) // Motion Detector
						sDeviceStatus = context.getString(R.string.motion_detector_no_motion);
					else if(iDeviceType == 10017) // Leak Detector
						sDeviceStatus = context.getString(R.string.leak_detector_dry);
					else
					{
						sDeviceStatus = "N/A";
						continue;
					}
				}

				break;
			}
		}

		// Stays null when no parameter matches, which TextView shows as empty text.
		holder.statusText.setText(sDeviceStatus);
    	
        // The last row gets the rounded bottom; other rows get the saved default back, since a
        // recycled view may have been last before.
        if((historyList.size()-1) == position)
        	holder.layout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
        else
        	holder.layout.setBackgroundDrawable(holder.defaultBackground);
        
        return view;
    }

}
