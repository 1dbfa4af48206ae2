/*
 * Lists firmware update jobs, one recycled row each, showing the device description, the current
 * and target firmware, and a status word. Status codes map to text, and only an available job
 * shows the arrow; a binding error falls back to a blank row.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.models.devices.PPFirmwareJobModel;

import java.util.List;

public class FirmwareJobsAdapter extends ArrayAdapter {
	public static final String TAG = FirmwareJobsAdapter.class.getSimpleName();

	private Context context;

	public FirmwareJobsAdapter(Context context, int resource, List<PPFirmwareJobModel> objects) {
		super(context, resource, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vwView = convertView;
		ViewHolder vhHolder;

		// A recycled row carries its ViewHolder as its tag, so the four views are looked up only
		// when a row is first inflated.
		if(vwView != null){
			vhHolder = (ViewHolder)vwView.getTag();
		}else{
			vhHolder = new ViewHolder();
	
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vwView = vi.inflate(R.layout.settings_firmware_jobs_row, null);
			vhHolder.nameText = (TextView)vwView.findViewById(R.id.tv_device);
			vhHolder.versionsText = (TextView)vwView.findViewById(R.id.tv_versions);
			vhHolder.statusText = (TextView)vwView.findViewById(R.id.tv_status);
			vhHolder.arrowImage = (ImageView)vwView.findViewById(R.id.img_arrow);
			vwView.setTag(vhHolder);
		}

		// Any exception during binding, such as a job without a device, is printed. The row is
		// still returned, with its fields cleared.
		try{
			// getItem is cast because the adapter is declared with a raw type; any other item type
			// ends up in the catch below.
			PPFirmwareJobModel job = (PPFirmwareJobModel)getItem(position);

			vhHolder.nameText.setText(job.getDevice().getDesc());
			// Shown as current, then " >> ", then target, for example 1.0 >> 1.1.
			vhHolder.versionsText.setText(job.getCurrentFirmware() + " >> " + job.getFirmware());

			String sStatus;
			// Each case sets the arrow's visibility as well as the text, because a recycled row
			// keeps whatever the previous job set. Code 1, available, is the only one with a
			// visible arrow, and an unknown code gives empty status text.
			switch(job.getStatus()){
				case 1:
					sStatus = context.getString(R.string.firmware_status_available);
					vhHolder.arrowImage.setVisibility(View.VISIBLE);
					break;

				case 2:
					sStatus = context.getString(R.string.firmware_status_approved);
					vhHolder.arrowImage.setVisibility(View.GONE);
					break;

				case 4:
					sStatus = context.getString(R.string.firmware_status_started);
					vhHolder.arrowImage.setVisibility(View.GONE);
					break;

				case 0:
					sStatus = context.getString(R.string.firmware_status_finished);
					vhHolder.arrowImage.setVisibility(View.GONE);
					break;

				case 3:
					sStatus = context.getString(R.string.firmware_status_declined);
					vhHolder.arrowImage.setVisibility(View.GONE);
					break;

				default:
					sStatus = "";
					vhHolder.arrowImage.setVisibility(View.GONE);
					break;
			}

			vhHolder.statusText.setText(sStatus);

		}catch(Exception e){
			e.printStackTrace();
			vhHolder.nameText.setText("");
			vhHolder.versionsText.setText("");
			vhHolder.statusText.setText("");
			vhHolder.arrowImage.setVisibility(View.GONE);
		}

		return vwView;
	}

	/***********************************************************************************************
	 * ViewHolder
	 ***********************************************************************************************/
	public class ViewHolder {
		TextView nameText;
		TextView versionsText;
		TextView statusText;
		ImageView arrowImage;
	}
}
