package com.ixrovik.presencepro.friends;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsAddContactsActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsAddSearchActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorFriendsActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.jupiter.myplace.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friends tests' common steps: the user (Ann) and the friend's account (Bob) on the stand-in,
 * the phone's contacts, and the way from the main screen through the friends screens.
 */
public abstract class FriendsTestBase extends AppTestBase {
	protected static final String ANN = "ann@example.com";
	protected static final String BOB = "bob@example.com";
	protected static final String PASSWORD = "secret";

	protected Account ann;
	protected Account bob;

	@Before
	public void accountsAndContacts() {
		bob = server.getAccount(server.createAccount(BOB, PASSWORD, "Bob", "Ray"));
		AddContactsState.getInstance().reset();
		PhoneContacts.rows.clear();
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/** Ann's account with her place and the devices given as id, name pairs. */
	protected Account createAnn(String firstName, String lastName, String... devices) {
		ann = server.getAccount(server.createAccount(ANN, PASSWORD, firstName, lastName));
		server.addLocation(ann, "Home");
		ann.services.put("MyPlace", 1); // the monitoring settings, where the friends row is, need a monitoring service
		for (int i = 0; i + 1 < devices.length; i += 2) DeviceEndpoints.addDevice(ann, devices[i], 10014, devices[i + 1], true);
		return ann;
	}

	/**
	 * The add-friends screen, reached from the main screen: Settings, monitoring, the hub's friends
	 * row, and the friends screen's add button once its list (291) has come.
	 */
	protected ActivityController<PPFriendsAddContactsActivity> openAddFriends(PresenceActivity main) throws Exception {
		main.findViewById(R.id.tab_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.layout_setting_monitor).performClick();
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause"); // the dashboard stops its polls behind the hub
		ActivityController<PPMonitorSettingActivity> hub = Robolectric.buildActivity(PPMonitorSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		hub.get().findViewById(R.id.rv_friends).performClick();
		ActivityController<PPMonitorFriendsActivity> friends = follow(hub, PPMonitorFriendsActivity.class);
		final ListView list = (ListView) friends.get().findViewById(R.id.lv_friends);
		waitFor(() -> list.getAdapter() != null);
		row(list, 0).findViewById(R.id.btn_friends_add).performClick();
		return follow(friends, PPFriendsAddContactsActivity.class);
	}

	/** The activity the screen started, which comes to the front while the screen stops. */
	protected static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> next) {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(next.getName(), intent.getComponent().getClassName());
		from.pause().stop();
		return Robolectric.buildActivity(next, intent).setup();
	}

	/** Waits with the clock running, for what a screen does after a delay (the sharing screen closes 1.5 s after its answer). */
	protected static void waitPolling(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			return condition.call();
		});
	}

	/** Back to a stopped screen. */
	protected static void back(ActivityController<? extends Activity> to) {
		to.restart().resume();
	}

	/** The header or row view at the list position (the header views count). */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The list's row whose text view shows the text. */
	protected static View rowWithText(ListView list, int textId, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			TextView label = (TextView) row.findViewById(textId);
			if (label != null && text.equals(label.getText().toString())) return row;
		}
		throw new AssertionError("no row " + text);
	}

	/** The view in the screen whose text is the one given (buttons bound by android:onClick). */
	protected static View viewWithText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The add screen's header button (search, blocked, manual add). */
	protected static void clickHeader(ActivityController<PPFriendsAddContactsActivity> add, int buttonId) {
		row((ListView) add.get().findViewById(R.id.lv_contacts), 0).findViewById(buttonId).performClick();
	}

	/**
	 * From the add screen: search the address, check it into the invitations and press Done; the
	 * invitation (290) and the friends list (291) lead to the friend's page.
	 */
	protected ActivityController<PPFriendInfoActivity> inviteBySearch(ActivityController<PPFriendsAddContactsActivity> add, String email) throws Exception {
		clickHeader(add, R.id.btn_search_add);
		ActivityController<PPFriendsAddSearchActivity> search = follow(add, PPFriendsAddSearchActivity.class);
		final Activity screen = search.get();
		((EditText) screen.findViewById(R.id.et_search)).setText(email);
		waitFor(() -> FriendsManager.getInstance().getSearchResult() != null);
		screen.findViewById(R.id.cb_prospect).performClick();
		screen.findViewById(R.id.btn_done).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return follow(search, PPFriendInfoActivity.class);
	}

	/** The user's devices listed on the friend's page once the device list (151) came with these names. */
	protected static ListView friendPageDevices(PPFriendInfoActivity page, String... names) throws Exception {
		final ListView list = (ListView) page.findViewById(R.id.lv_share_devices_info);
		waitFor(() -> {
			if (list.getAdapter() == null) return false;
			for (String name : names) {
				try {
					rowWithText(list, R.id.tv_device_name, name);
				} catch (AssertionError notYet) {
					return false;
				}
			}
			return true;
		});
		return list;
	}

	/** The phone's contacts, served under the contacts authority as Android's provider does. */
	public static class PhoneContacts extends ContentProvider {
		/** {contact id, given name, family name, phone, email or null} */
		static final List<String[]> rows = new ArrayList<String[]>();

		static void add(String id, String given, String family, String phone, String email) {
			rows.add(new String[] { id, given, family, phone, email });
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			String path = uri.getPath();
			for (String[] c : rows) {
				if (path.endsWith("/data/emails") && c[4] != null) cursor.addRow(new Object[] { c[0], c[4] });
				else if (path.endsWith("/data/phones")) cursor.addRow(new Object[] { c[0], c[1] + " " + c[2], c[3] });
				else if (path.equals("/data") && args != null && ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(args[0]))
					cursor.addRow(new Object[] { c[0], c[1], c[2] });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
