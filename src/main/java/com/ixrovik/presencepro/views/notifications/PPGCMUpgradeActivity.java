/*
 * Handles a firmware-upgrade push for one device in one of three ways: it reports an immediate
 * upgrade at once, asks the user through a dialog, or lets the user pick a date and time before
 * reporting. The device id from the intent must be known to PPDeviceManager before the dialog is
 * shown. If it is not, the device list is requested, and the reply, routed to the handler
 * registered in onResume under this class's tag, either shows the dialog or finishes. Cancel and
 * finish clicks open a progress dialog and send a device status request, and a successful status
 * reply opens the firmware jobs screen. Picker callbacks keep the chosen year, month, day, hour
 * and minute in fields that getScheduledTime turns into epoch milliseconds.
 */
package com.ixrovik.presencepro.views.notifications;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.views.settings.PPSettingFirmwareJobsActivity;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * GCM Push message to upgrade the firmware 
 */
public class PPGCMUpgradeActivity extends AppCompatActivity implements ResponseListener {

	private View usageLayout;
	private TextView dateView;
	private TextView timeView;

	private String deviceId;
	private String message;
	
	private boolean isPush;
	
	/**
	 * Month is Calendar's zero-based value, so the labels add 1, and hour runs from 0 to 23. All
	 * of them stay 0 until a picker or setNowAndFinish fills them.
	 */
	private int year, month, day, hour, minute;
	
	/**
	 * True when the chosen date equals the current date, which is the only case where onTimeSet
	 * rejects times that have already passed.
	 */
	private boolean isToday = false;
	/**
	 * Set once a date is picked or defaulted to today, so the time picker does not overwrite a
	 * chosen date.
	 */
	private boolean dateSet = false;

	private final ResponseHandler responseCallback = new ResponseHandler(this);
	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_ppgcm_fmupgrade);
		usageLayout = findViewById(R.id.layout_fm_upgrade_usage);
		
		dateView = (TextView) findViewById(R.id.fmupgradeDateTV);
		timeView = (TextView) findViewById(R.id.fmupgradeTimeTV);
		
		deviceId = getIntent().getStringExtra("deviceId");
		message = getIntent().getStringExtra("Message");
		isPush = getIntent().getBooleanExtra("isPush", false);
		
		PPDeviceInfoModel device = deviceManager.getDeviceById(deviceId);
		
		// A push launch skips both the dialog and the device lookup, and immediately reports an
		// upgrade for the current time.
		if(isPush) {
			setNowAndFinish();
		} else if(device != null) {
			showUpgradeDialog(message);
		} else {
			PPDeviceManager dm = PPDeviceManager.getInstance();
			// Which list is refreshed depends on PresenceActivity's static list type. Both
			// requests use this class's tag, so the reply reaches onRequestSuccess as request 151
			// or 165.
			if(PresenceActivity.deviceListType == 1){
				dm.requestPendingDevices("PPGCMUpgradeActivity");
			}
			else{
				dm.requestDevices("PPGCMUpgradeActivity");
			}
		}
	}
	
	/**
	 * Runs after the list refresh; if the device is still unknown, the activity closes without
	 * prompting.
	 */
	private void checkDeviceAndPrompt() {
		PPDeviceInfoModel device = deviceManager.getDeviceById(deviceId);
		
		if(device != null) {
			showUpgradeDialog(message);
			return;
		} else{
			finish();
		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Registered here and removed in onPause under the same tag that every request from this
		// activity uses.
		deviceManager.registerHandler(responseCallback, "PPGCMUpgradeActivity");
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();

		deviceManager.unregisterHandler("PPGCMUpgradeActivity");
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result,
			String tag) {

		// Each reply first closes the progress dialog that the click handlers opened, when one is
		// showing.
		if (CommonDialogs.isProgressShowing()) {
	        CommonDialogs.hideProgressDialog();
		}
		
		switch(reqid) {
		// device list refreshed
		case 151:
		case 165:
			checkDeviceAndPrompt();
			break;
		
		// firmware update status sent
		case 168:
			AppLogger.logDebug("PPGCMUpgradeActivity", "REQ_PUT_FIRMWARE_UPDATE_STATUS SUCCESS");

            Intent i = new Intent(this, PPSettingFirmwareJobsActivity.class);
            startActivity(i);
            finish();
			break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result,
			String tag) {

		if (CommonDialogs.isProgressShowing()) {
	        CommonDialogs.hideProgressDialog();
		}
		
		switch(reqid) {
		case 151:
		case 165:
			AppLogger.logDebug("PPGCMUpgradeActivity", "FAILED TO REFRESH THE DEVICE LIST", result);
			break;
		case 168:
			AppLogger.logDebug("PPGCMUpgradeActivity", "REQ_PUT_FIRMWARE_UPDATE_STATUS FAILED", result);
			break;
		}
		
		// Any failure closes the activity, including one for a request id not listed above.
		finish();
	}

	public void onFmUpgradeCancelClicked(View v) {
		
		CommonDialogs.showProgressDialog(this, false);
		// Sends status code 3 with a time of 0 for this device; on success the reply arrives as
		// request 168.
		deviceManager.requestDeviceStatus("PPGCMUpgradeActivity", deviceId, 3, 0);
	}

	public void onFmUpgradeFinishClicked(View v) {
		
		long time = 0; 

		// The date label still holds the not-set text when no date was chosen, and then time 0 is
		// sent. Any other text means the fields are filled, and they are converted to
		// milliseconds.
		if(!dateView.getText().toString().equalsIgnoreCase(getString(R.string.start_date_not_set))) {
			time = getScheduledTime();
		}
	
		CommonDialogs.showProgressDialog(this, false);
		// Sends status code 2 with either the scheduled time or 0.
		deviceManager.requestDeviceStatus("PPGCMUpgradeActivity", deviceId, 2, time);
	}

	public void onFmUpgradeDateClicked(View v) {
		showDatePicker();
	}

	public void onFmUpgradeTimeClicked(View v) {
		showTimePicker();
	}


	private void showUpgradeDialog(String message) {

		AlertDialog.Builder builder =  new AlertDialog.Builder(this,R.style.AlertDialogTheme);

		builder.setIcon(R.drawable.ic_rules_big);
		builder.setTitle(getString(R.string.title_firmware_update));
		builder.setMessage(message);

		builder.setCancelable(false).setPositiveButton(R.string.firmware_button_update_now,
				  new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int id) {
						  setNowAndFinish();
					  }
				  }).setNegativeButton(R.string.firmware_button_later,
				  new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int id) {
						  finish();
					  }
				  });
		AlertDialog m_Dialog = builder.create();
		m_Dialog.show();
	}
	
	/**
	 * Fills the fields and both labels with the current moment. Because the date label no longer
	 * holds the not-set text, the finish handler sends the current time in milliseconds.
	 */
	private void setNowAndFinish() {
		
		Calendar calendar = Calendar.getInstance();
		this.year = calendar.get(Calendar.YEAR);
		this.month = calendar.get(Calendar.MONTH);
		this.day = calendar.get(Calendar.DATE);

		this.hour = calendar.get(Calendar.HOUR_OF_DAY);
		this.minute = calendar.get(Calendar.MINUTE);
		
		// Month is shown one-based: a Calendar.MONTH of 0 appears as 1.
		dateView.setText(String.format("%d/%d/%d", year, month + 1, day));
		timeView.setText((String.format("%d:%d", hour, minute)));
		
		onFmUpgradeFinishClicked(null);
	}

	private void showDatePicker() {

		// The picker opens on the stored year, month and day. isDateNotPast reads the picker
		// itself and, as a side effect, updates isToday.
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

				if (isDateNotPast(view)) {
					PPGCMUpgradeActivity.this.year = year;
					PPGCMUpgradeActivity.this.month = month;
					PPGCMUpgradeActivity.this.day = dayOfMonth;
					
					dateSet = true;
					
					dateView.setText(String.format("%d/%d/%d", PPGCMUpgradeActivity.this.year, PPGCMUpgradeActivity.this.month + 1, PPGCMUpgradeActivity.this.day));

				} else {
					Toast.makeText(PPGCMUpgradeActivity.this, "Please do not choose the past date.", Toast.LENGTH_SHORT).show();
				}
			}
		}, this.year, this.month, this.day);

		dialog.show();
	}

	private void showTimePicker() {

		// Choosing a time before any date defaults the date to today and sets isToday, so the
		// past-time check applies.
		if (!this.dateSet) {
			Calendar today = Calendar.getInstance();
			this.year = today.get(Calendar.YEAR);
			this.month = today.get(Calendar.MONTH);
			this.day = today.get(Calendar.DATE);
			this.dateSet = true;
			this.isToday = true;
			dateView.setText(String.format("%d/%d/%d", PPGCMUpgradeActivity.this.year, PPGCMUpgradeActivity.this.month + 1, PPGCMUpgradeActivity.this.day));
		}

		TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {

				// On a later date any time is accepted; on today only a time strictly after the
				// current minute passes.
				if (!isToday || isTimeNotPast(hourOfDay, minute)) {
					PPGCMUpgradeActivity.this.hour = hourOfDay;
					PPGCMUpgradeActivity.this.minute = minute;

					timeView.setText(String.format("%d:%d", PPGCMUpgradeActivity.this.hour, PPGCMUpgradeActivity.this.minute));

				} else {
					Toast.makeText(PPGCMUpgradeActivity.this, "Please do not choose the past time.", Toast.LENGTH_SHORT).show();
				}
			}
		}, this.hour, this.minute, true);

		dialog.show();
	}
	
	@SuppressWarnings("deprecation")
	private long getScheduledTime() {
		
		// The deprecated Date constructor takes years since 1900 and a zero-based month, which
		// matches the stored Calendar values once 1900 is subtracted. The result is interpreted in
		// the device's local time zone.
		int dateYear = year - 1900;
		
		Date date = new Date(dateYear, month, day , hour, minute);
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		
		long millis = date.getTime();
		
		// The formatted value is only printed to standard output; the method returns the same
		// milliseconds.
		Date dt = new Date (millis);
		String sDateTime = sdf.format(dt);
		System.out.println(sDateTime);
		
		return date.getTime();
	}
	
	@SuppressWarnings("deprecation")
	private boolean isDateNotPast(DatePicker tempView) {
		
		Calendar calendar = Calendar.getInstance();
		Calendar tempCalendar = Calendar.getInstance();
		
		// Sets the picked day at midnight. A future day's midnight is after now and passes;
		// today's midnight has already passed, so isToday is what lets it through.
		tempCalendar.set(tempView.getYear(), tempView.getMonth(), tempView.getDayOfMonth(), 0, 0, 0);
		
		isToday = (calendar.get(Calendar.YEAR) == tempCalendar.get(Calendar.YEAR)) 
				&& (calendar.get(Calendar.MONTH) == tempCalendar.get(Calendar.MONTH))
				&& (calendar.get(Calendar.DATE) == tempCalendar.get(Calendar.DATE));
		
		
		if (tempCalendar.after(calendar) || isToday) {
			return true;
		} else {
			return false;
		}
		
	}
	
	private boolean isTimeNotPast(int hour, int min) {
		
		Calendar calendar = Calendar.getInstance();
		
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMin = calendar.get(Calendar.MINUTE);
		
		// Only hour and minute are compared, never the date. With the clock at 14:30, the times
		// 15:00 and 14:31 pass, while 14:30 and 13:59 fail.
		if (hour > currentHour) {
			return true;
		} else if (hour == currentHour) {
			if (min > currentMin) {
				return true;
			} else {
				return false;
			}
			
		} else {
			return false;
		}		
	}
}
