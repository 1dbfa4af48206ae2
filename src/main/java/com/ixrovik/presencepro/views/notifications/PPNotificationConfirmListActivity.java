/*
 * Lists the messages stored in the local database's notification table, greatest first by the
 * messages' own ordering, and lets the user acknowledge them one at a time or clear them all.
 * Acknowledging deletes the row matching the message's time, removes the entry from the in-memory
 * list shared with the adapter, and shows the empty view once nothing is left. Clearing does this
 * for every row and also cancels all shown notifications. The activity finishes itself whenever it
 * is paused, so each launch rebuilds the list from the database.
 */
package com.ixrovik.presencepro.views.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.adapter.NotificationListAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.LocalDatabase;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.models.PPNotificationMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PPNotificationConfirmListActivity extends Activity implements Comparator {

	// UI Object Variable
	private ArrayList<PPNotificationMessage> messages = null;
	private ListView listView = null;
	private Button clearButton = null;
	private Button finishButton = null;
    private Button backButton = null;
	private View header = null;
	private Context context = null;
	private TextView emptyView = null;
	private NotificationListAdapter adapter = null;

	/**
	 * Static, so the click listeners use the database helper of the latest instance.
	 */
	private static LocalDatabase database = null;
	private SQLiteDatabase db = null;

	NotificationManager notificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_list);
		context = this;
		String sPrev = getIntent().getStringExtra("previous");

		header = findViewById(R.id.notificationHeader);
		finishButton = (Button) header.findViewById(R.id.btn_finish);
		clearButton = (Button) header.findViewById(R.id.btn_clear);
        backButton = (Button) header.findViewById(R.id.btn_back);
		emptyView = (TextView) findViewById(R.id.tv_no_notifications);

		clearButton.setOnClickListener(buttonClickListener);
		finishButton.setOnClickListener(buttonClickListener);
        backButton.setOnClickListener(buttonClickListener);

        // Coming from settings swaps the finish button, which opens the intro screen, for a back
        // button that only closes this screen.
        if (sPrev != null && sPrev.equals("settings")) {
            finishButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		messages = new ArrayList<PPNotificationMessage>();
		database = VirtuosoUtils.getLocalDatabase(context);
		db = database.getDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM notification", null);
		// Column 1 holds the message, 2 the date and 3 the time; rows whose message is null or
		// empty are skipped.
		while (cursor.moveToNext()) {
			PPNotificationMessage notificationMessage = new PPNotificationMessage();
			notificationMessage.setMessage(cursor.getString(1));
			notificationMessage.setDate(cursor.getString(2));
			notificationMessage.setTime(cursor.getString(3));
			AppLogger.logDebug("NotificationDB", "Message = " + cursor.getString(1));
			AppLogger.logDebug("NotificationDB", "Date = " + cursor.getString(2));
			AppLogger.logDebug("NotificationDB", "Time = " + cursor.getString(3));
			if (notificationMessage.getMessage() != null && !notificationMessage.getMessage().isEmpty()) {
				messages.add(notificationMessage);
			}

		}
		cursor.close();
		// Sorts by the messages' natural order, then reverses the list so the greatest element is
		// shown first.
		Collections.sort(messages);
		Collections.reverse(messages);

		adapter = new NotificationListAdapter(this, R.layout.notification_list_row, messages);
		listView = (ListView) findViewById(R.id.list_notification);
		listView.setOnItemClickListener(itemClickListener);

		listView.setAdapter(adapter);
		// With no stored messages, any notifications still shown are cancelled and the empty label
		// replaces the list.
		if (messages.size() == 0) {
			notificationManager.cancelAll();
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
			String m_sGcmMessage = messages.get(position).getMessage();

			AlertDialog.Builder builder =  new AlertDialog.Builder(PPNotificationConfirmListActivity.this,R.style.AlertDialogTheme);

			LayoutInflater inflater = getLayoutInflater();

			final View m_DialogView = inflater.inflate(R.layout.gcm_dialog, null);

			TextView tvMsgInContentView = ( TextView ) m_DialogView.findViewById( R.id.tv_message );
			tvMsgInContentView.setText(m_sGcmMessage);

			builder.setView(m_DialogView);

			builder.setIcon(R.drawable.ic_rules_big);

			builder.setTitle("Notification Alert");
			builder.setCancelable(false).setPositiveButton(getString(R.string.alert_common_okay),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Finds the row by the message's time string, then removes the same
							// index from the list the adapter displays.
							database.deleteNotification(messages.get(position).getTime());
							messages.remove(position);
							if (messages.size() == 0) {
								notificationManager.cancelAll();
								listView.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen for any reason ends it, so a return always goes through onCreate and
		// reloads from the database.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also runs right after onCreate, replacing the adapter built there with a new one over
		// the same list; later clicks notify this new adapter.
		adapter = new NotificationListAdapter(this, R.layout.notification_list_row, messages);
		listView.setAdapter(adapter);
	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		@SuppressLint("NewApi")
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.btn_finish:
				finish();
				Intent intent = new Intent(PPNotificationConfirmListActivity.this, PPIntroActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_clear:
				database.deleteAllNotifications();
				// After this call and clear() the list is empty, so the size check below always
				// takes the empty branch.
				messages.removeAll(messages);
				messages.clear();
				adapter.notifyDataSetChanged();
				notificationManager.cancelAll();
				if (messages.size() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				break;
            case R.id.btn_back:
                finish();
                break;
			}
		}
	};

// To List data in descending order
@Override
public int compare(Object o1, Object o2) {
	// Casts both arguments to String, so other types throw ClassCastException. For example,
	// compare("a", "b") returns "b".compareTo("a"), which is 1, so "b" is placed first.
	return compareReverse((String) o1, (String) o2);
}

public int compareReverse(String lhs, String rhs) {
	return rhs.compareTo(lhs);
}
}
