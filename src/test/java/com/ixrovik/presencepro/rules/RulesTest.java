/*
 * Drives the rule screens from sign-in against the server AppTestBase supplies. seedPlace() gives
 * Ann a place with a door sensor and a plug, and addRule() with rule(), phrase() and states()
 * stores rules in the shape the server keeps. Each test opens a rule list through a device's
 * options, the modes screen or the dashboard. The navigation helpers build whatever activity a
 * click started from its intent and hand finished screens' results back by hand, because
 * Robolectric does neither; rows() and find() read what the lists show. RuleManager's statics are
 * set before each test and polled so that rule loads finish before the checks.
 */
package com.ixrovik.presencepro.rules;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.aigestudio.wheelpicker.WheelPicker;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppTestBase;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.presencepro.views.rules.PPRuleListActivity;
import com.ixrovik.server.CloudServer;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.RuleEndpoints;
import com.ixrovik.virtuoso.device.RuleManager;
import com.jupiter.myplace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules, from the app's start: a device's and a mode group's rule lists, turning a rule on and off,
 * creating, editing and deleting a rule, and the sentence each rule row shows.
 */
public class RulesTest extends AppTestBase {
	private static final String EMAIL = "ann@example.com", PASSWORD = "secret";
	private static final String DOOR = "door-0001", PLUG = "plug-0002";

	private CloudServer.Account ann;
	private CloudServer.Location home;

	/** Ann's place with a door sensor and a plug; the app starts as a fresh process would. */
	@Before
	public void seedPlace() {
		// needsRefresh is static and would otherwise keep the previous test's value; setting it
		// makes the first rule list load its rules from the server.
		RuleManager.needsRefresh = true;
		ann = server.getAccount(server.createAccount(EMAIL, PASSWORD, "Ann", "Lee"));
		home = server.addLocation(ann, "Home");
		DeviceEndpoints.addDevice(ann, DOOR, 10014, "Front Door", true);
		DeviceEndpoints.addDevice(ann, PLUG, 9001, "Plug", true);
	}

	@Test
	public void deviceAndModeGroupListsShowTheirRules() throws Exception {
		// Names the door in its trigger and the plug in its action, so it belongs in the door's
		// list.
		addRule(rule(phrase(3, "deviceId", DOOR), phrase(23, "deviceId", PLUG, "state", "ON")));
		// Names no device; it is found only through the mode group.
		addRule(rule(phrase(2, "event", "AWAY"), phrase(20)));

		PPRuleListActivity doorRules = openDeviceRules("Front Door");
		assertEquals("Rules for Front Door", text(doorRules, R.id.tv_rule_title));
		// The door's list shows only the rule that names the door; rows join the text up to "then"
		// and the rest with "|".
		assertEquals(Arrays.asList("IF My 'Front Door' opens| then Make my 'Plug' turn on"), rows(doorRules));

		Activity groups = click(startModes(), R.id.btn_edit_rules);
		// The groups screen loads its rules asynchronously, so the test polls until the one group
		// row appears.
		waitFor(() -> rows(groups).size() == 1);
		// Group name, then the group's rule count.
		assertEquals(Arrays.asList("When you change modes|1 rule"), rows(groups));
		Activity modeRules = clickRow(groups, "When you change modes");
		waitFor(() -> rows(modeRules).size() == 1);
		assertEquals(Arrays.asList("IF I go into Away mode| then Send me a text"), rows(modeRules));
	}

	@Test
	public void turnedOffRuleStaysOffAfterRefresh() throws Exception {
		JSONObject stored = addRule(rule(phrase(3, "deviceId", DOOR), phrase(20)));
		PPRuleListActivity list = openDeviceRules("Front Door");

		// Turning the only rule off.
		toggle(list, 0).performClick();
		// stored is the server's live record, so polling it sees the status change to 2 as soon as
		// the server applies it.
		waitFor(() -> stored.getIntValue("status") == 2);
		pullToRefresh(list);
		// The switch is read again after a full reload from the server, so it reflects the saved
		// status, not the earlier tap.
		assertFalse(toggle(list, 0).isChecked());
	}

	@Test
	public void refusedStatusChangePutsTheToggleBack() throws Exception {
		JSONObject stored = addRule(rule(phrase(3, "deviceId", DOOR), phrase(20)));
		PPRuleListActivity list = openDeviceRules("Front Door");
		// With the rule gone from the server, the status change the tap sends is refused.
		ann.list("rules").remove(stored); // removed from another phone meanwhile

		toggle(list, 0).performClick();
		loaded(list); // the refusal is in (another answer may hide the shared progress dialog first)
		// The refused change leaves the switch as it was, on.
		assertTrue(toggle(list, 0).isChecked());
	}

	@Test
	public void userWhoIsNeitherOwnerNorAdminGetsPermissionDialog() throws Exception {
		JSONObject stored = addRule(rule(phrase(2, "event", "AWAY"), phrase(20)));
		CloudServer.Account bob = server.getAccount(server.createAccount("bob@example.com", "pw", "Bob", "Ray"));
		// Bob gets Ann's place shared, but as neither owner nor admin.
		server.sharePlace(home, bob, "HOME"); // Ann shares her place with Bob

		Activity groups = click(startSignedIn("bob@example.com", "pw"), R.id.rl_remote_rules); // the dashboard's rules row
		waitFor(() -> rows(groups).size() == 1);
		Activity list = clickRow(groups, "When you change modes");
		waitFor(() -> rows(list).size() == 1);

		// Each change Bob tries is answered with the permission dialog: the switch, opening a
		// rule, and adding one.
		toggle(list, 0).performClick();
		assertPermissionDialog();
		assertTrue(toggle(list, 0).isChecked());
		clickRow(list, "Away mode");
		assertPermissionDialog();
		list.findViewById(R.id.btn_add_rule).performClick();
		assertPermissionDialog();
		// None of those tries opened a screen.
		assertNull(shadowOf(list).getNextStartedActivity());
		pullToRefresh(list);
		assertTrue(toggle(list, 0).isChecked());
		// After reloading, the switch is still on and the server's status is unchanged at 1.
		assertEquals(1, stored.getIntValue("status"));
	}

	@Test
	public void createdRuleIsListedWithoutRefresh() throws Exception {
		PPRuleListActivity list = openDeviceRules("Front Door");
		Activity create = click(list, R.id.btn_add_rule);
		// A new rule starts with one empty condition row, shown once the screen has loaded.
		waitFor(() -> rows(create, R.id.lv_condition_list).size() == 1);

		// IF the door goes above a level picked on the wheel ...
		clickRow(create, R.id.lv_condition_list, "this");
		clickRow(create, R.id.lv_rule_devices, "Front Door");
		Activity wheel = clickRow(create, R.id.lv_phrase_list, "goes above ____");
		WheelPicker picker = wheel.findViewById(R.id.wp_values);
		// The wheel runs from 0 to 100 and starts at 50.
		assertEquals("0", picker.getData().get(0)); // the phrase's range, starting at its value
		assertEquals("100", picker.getData().get(picker.getData().size() - 1));
		assertEquals("50", picker.getData().get(picker.getCurrentItemPosition()));
		// Dragging 30 items moves the wheel from 50 to 80, the value the rule shows below.
		drag(picker, 30);
		// The wheel's OK finishes it; answer() passes its result back to the create screen.
		answer(click(wheel, R.id.btn_rule_right), create);

		// ... and the time is between 8:00 AM on weekdays and 5:00 PM ...
		plus(create, R.id.lv_condition_list);
		Activity start = clickRow(create, R.id.lv_rule_devices, "The time is between");
		// Day boxes 1 to 5 pick Mon to Fri.
		setTime(start, 8, 0, R.id.cb_rule_day_1, R.id.cb_rule_day_2, R.id.cb_rule_day_3, R.id.cb_rule_day_4, R.id.cb_rule_day_5);
		// After the start time's result, the create screen opens the end-time screen, which
		// answer() returns.
		Activity end = answer(click(start, R.id.btn_rule_right), create);
		setTime(end, 17, 0);
		answer(click(end, R.id.btn_rule_right), create);

		// THEN turn the plug on
		clickRow(create, R.id.lv_action_list, "that");
		clickRow(create, R.id.lv_rule_devices, "Plug");
		Activity choice = clickRow(create, R.id.lv_phrase_list, "turn ____");
		answer(clickRow(choice, R.id.lv_rule_values, "on"), create);
		assertEquals(Arrays.asList("My Front Door goes above 80",
				"The time is between 8:00 AM on Mon, Tue, Wed, Thu, Fri and 5:00 PM"), rows(create, R.id.lv_condition_list));

		// Save asks for a time zone first; the rule is stored only once one is picked.
		Activity zones = click(create, R.id.btnsave);
		answer(clickRow(zones, R.id.lv_rule_timezones, "Europe/London"), create);
		waitFor(create::isFinishing);
		// Passing the finished create screen's result back makes the list show the new rule
		// without a pull to refresh.
		answer(create, list);
		waitFor(() -> rows(list).size() == 1);
		assertEquals(Arrays.asList("IF My 'Front Door' goes above 80 and The time is between 8:00 AM on Mon, Tue, Wed, Thu, Fri and 5:00 PM"
				+ "| then Make my 'Plug' turn on"), rows(list));

		JSONObject stored = ann.<JSONObject>list("rules").get(0);
		assertEquals("Europe/London", stored.getString("timeZone"));
		// Index 1 of the trigger's parameters holds the picked level.
		assertEquals("80", stored.getJSONObject("trigger").getJSONArray("parameters").getJSONObject(1).getString("value"));
		assertEquals("ON", stored.getJSONArray("actions").getJSONObject(0).getJSONArray("parameters").getJSONObject(1).getString("value"));
		// Times are minutes of the day, 8×60 = 480 and 17×60 = 1020; the days Mon to Fri are saved
		// as 62 = 2+4+8+16+32.
		assertEquals(new JSONObject(true).fluentPut("startTime", 480).fluentPut("endTime", 1020).fluentPut("daysOfWeek", 62).fluentPut("include", true),
				stored.getJSONArray("calendars").getJSONObject(0));
	}

	@Test
	public void scheduleTriggerIsSavedAsTimeAndDays() throws Exception {
		Activity create = click(openDeviceRules("Front Door"), R.id.btn_add_rule);
		waitFor(() -> rows(create, R.id.lv_condition_list).size() == 1);
		clickRow(create, R.id.lv_condition_list, "this");
		Activity time = clickRow(create, R.id.lv_rule_devices, "The time is");
		// Day boxes 1 and 6 pick Mon and Sat.
		setTime(time, 7, 30, R.id.cb_rule_day_1, R.id.cb_rule_day_6);
		answer(click(time, R.id.btn_rule_right), create);
		clickRow(create, R.id.lv_action_list, "that");
		clickRow(create, R.id.lv_rule_devices, "Send me a text");
		assertEquals(Arrays.asList("The time is 7:30 AM on Mon, Sat"), rows(create, R.id.lv_condition_list));

		// Opens the time-zone picker from Save, picks one and hands the result back in one step.
		answer(clickRow(click(create, R.id.btnsave), R.id.lv_rule_timezones, "America/Chicago"), create);
		waitFor(create::isFinishing);
		JSONObject stored = ann.<JSONObject>list("rules").get(0);
		// The schedule is saved as a cron-like string whose first three fields are second, minute
		// and hour: 0 30 7 is 7:30:00, on Mon and Sat.
		assertEquals("0 30 7 * * MON,SAT", stored.getJSONObject("trigger").getJSONArray("parameters").getJSONObject(0).getString("value"));
		assertEquals("America/Chicago", stored.getString("timeZone"));
	}

	@Test
	public void editedRuleIsSavedAndDeletedRuleLeavesTheList() throws Exception {
		JSONObject stored = addRule(rule(phrase(3, "deviceId", DOOR), phrase(23, "deviceId", PLUG, "state", "ON")));
		PPRuleListActivity list = openDeviceRules("Front Door");

		// Clicking a row opens the editor for that rule.
		Activity edit = clickRow(list, "Front Door");
		waitFor(() -> rows(edit, R.id.lv_action_list).size() == 1);
		// The action row leads back to the device and service choices, where the email replaces
		// turning the plug on.
		clickRow(edit, R.id.lv_action_list, "Make my 'Plug' turn on");
		clickRow(edit, R.id.lv_rule_devices, "Send me an email");
		edit.findViewById(R.id.btnsave).performClick();
		waitFor(edit::isFinishing);
		answer(edit, list);
		// The list reloads asynchronously after the edit, so the test polls until the row reads
		// the new sentence.
		waitFor(() -> rows(list).equals(Arrays.asList("IF My 'Front Door' opens| then Send me an email")));
		// The saved action's phrase is now 21, the one shown as "Send me an email".
		assertEquals(21, stored.getJSONArray("actions").getJSONObject(0).getIntValue("id"));

		Activity delete = clickRow(list, "Front Door");
		waitFor(() -> rows(delete, R.id.lv_action_list).size() == 1);
		delete.findViewById(R.id.btndelete).performClick();
		waitFor(delete::isFinishing);
		answer(delete, list);
		// Waits until the rule load started by the delete has finished.
		waitFor(() -> !RuleManager.loadingInProgress);
		// a reload that the device list's answer (151) started before the delete may come back last: the user pulls again
		if (!rows(list).isEmpty()) pullToRefresh(list);
		assertTrue(rows(list).isEmpty());
		assertTrue(ann.list("rules").isEmpty());
	}

	@Test
	public void rowsShowEachRuleAsASentence() throws Exception {
		// The door appears only in the rule's states group, and that still counts for the door's
		// list.
		addRule(rule(phrase(1, "schedule", "0 30 8 * * MON,WED"), phrase(21))
				.fluentPut("states", states(phrase(11, "deviceId", DOOR))));
		addRule(rule(phrase(5, "deviceId", DOOR, "level", "75"), phrase(22, "event", "STAY"), phrase(20)));
		// The door appears only in this rule's action.
		addRule(rule(phrase(2, "event", "AWAY"), phrase(23, "deviceId", DOOR, "state", "OFF"))
				.fluentPut("calendar", new JSONArray().fluentAdd(new JSONObject(true).fluentPut("startTime", 480)
						.fluentPut("endTime", 1020).fluentPut("daysOfWeek", 62).fluentPut("include", true))));

		PPRuleListActivity list = openDeviceRules("Front Door");
		// Rules that name the door in a trigger or a state come under the condition header, and
		// the one that names it only in an action comes under the action header; rows() marks
		// headers with "-- ".
		assertEquals(Arrays.asList(
				"-- " + list.getString(R.string.rule_condition_header),
				"IF The time is 8:30 AM on Mon, Wed and My 'Front Door' is open| then Send me an email",
				"IF My 'Front Door' goes above 75| then Put my place into Stay mode and Send me a text",
				"-- " + list.getString(R.string.rule_action_header),
				"IF I go into Away mode and The time is between 8:00 AM on Mon, Tue, Wed, Thu, Fri and 5:00 PM| then Make my 'Front Door' turn off"),
				rows(list));
	}

	// the app's screens

	/** Devices tab, the sensor's row (its local view), its options, Rules: the device's rule list. */
	private PPRuleListActivity openDeviceRules(String deviceName) throws Exception {
		PresenceActivity main = startSignedIn(EMAIL, PASSWORD);
		main.findViewById(R.id.tab_devices).performClick();
		// The devices tab fills asynchronously, so the test waits until the device's name is on
		// screen.
		waitFor(() -> find(main.getWindow().getDecorView(), deviceName) != null);
		View row = find(main.getWindow().getDecorView(), deviceName);
		while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
		row.performClick();
		// Builds the device's own screen, then opens its options.
		Activity options = click(next(main), R.id.btn_option);
		options.findViewById(R.id.layout_rules_option).performClick();
		// The rules screen is started asynchronously after the tap, so the test waits until its
		// intent is queued.
		waitFor(() -> shadowOf(options).peekNextStartedActivity() != null);
		return (PPRuleListActivity) next(options);
	}

	/** The modes screen; nothing in the app starts it yet, so it is opened as its own intent would. */
	private Activity startModes() {
		return Robolectric.buildActivity(PPModesActivity.class, new Intent(context(), PPModesActivity.class)).setup().get();
	}

	/** Builds the activity the screen started last from its intent. */
	private static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// asSubclass makes a component that is not an Activity fail at once; each call consumes
		// the started intent.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks a view; returns the activity it started, or the screen itself when it started none. */
	private static Activity click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
		// peek leaves the intent for next() to consume; when nothing was started, the same screen
		// is returned so calls can chain.
		return shadowOf(activity).peekNextStartedActivity() == null ? activity : next(activity);
	}

	private static Activity clickRow(Activity activity, String text) throws Exception {
		return clickRow(activity, R.id.lv_rules_list, text);
	}

	/** Clicks the list's row that shows the text; returns the activity it started, or the screen itself. */
	private static Activity clickRow(Activity activity, int listId, String text) throws Exception {
		ListView list = activity.findViewById(listId);
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			boolean label = adapter instanceof ArrayAdapter; // a plain list of labels: no need to draw every row
			// ArrayAdapter items are labels whose toString holds the text, so rows that cannot
			// match are never drawn; other adapters' rows are drawn and searched.
			View row = label && !adapter.getItem(i).toString().contains(text) ? null : adapter.getView(i, null, list);
			// Matching is by substring, and the first matching row in adapter order wins, so a
			// short text such as "this" can match a longer label.
			if (row != null && find(row, text) != null) {
				list.performItemClick(row, i, adapter.getItemId(i));
				shadowOf(getMainLooper()).idle();
				return shadowOf(activity).peekNextStartedActivity() == null ? activity : next(activity);
			}
		}
		// The failure lists the rows the screen shows, read through whichever rows() fits the
		// list.
		throw new AssertionError("no row shows " + text + " in " + (listId == R.id.lv_rules_list ? rows(activity) : rows(activity, listId)));
	}

	/** The "+" of the list's last row. */
	private static void plus(Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		int last = list.getAdapter().getCount() - 1;
		// The "+" lives in the last row's view, which is drawn anew here.
		View plus = list.getAdapter().getView(last, null, list).findViewById(R.id.tv_rule_item_plus);
		assertEquals(View.VISIBLE, plus.getVisibility());
		plus.performClick();
	}

	/** Hands the finished screen's result to the one that started it; returns what that one started next, or itself. */
	private static Activity answer(Activity child, Activity parent) throws Exception {
		assertTrue(child.isFinishing());
		// Robolectric matches the child's starting intent against the parent's
		// startActivityForResult calls to find the request code, so the child must be a screen the
		// parent started.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(getMainLooper()).idle();
		return shadowOf(parent).peekNextStartedActivity() == null ? parent : next(parent);
	}

	private static void setTime(Activity schedule, int hour, int minute, int... days) {
		TimePicker time = schedule.findViewById(R.id.tp_rule_time);
		time.setHour(hour);
		time.setMinute(minute);
		// Each click toggles a day box, so passing a day twice would turn it off again.
		for (int day : days) schedule.findViewById(day).performClick();
	}

	/** Drags the wheel up by the given number of items. */
	private static void drag(WheelPicker picker, int items) {
		// The helper takes each wheel item to be this many pixels tall and starts the gesture in
		// the picker's vertical middle.
		float step = 2 * 18 * picker.getResources().getDisplayMetrics().scaledDensity, y = picker.getHeight() / 2f;
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		// The finger moves up by the given number of items plus one pixel; moving up advances to
		// later items, as the 50 to 80 drag shows.
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y - items * step - 1, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, y - items * step - 1, 0));
	}

	/** The rule list's own pull-to-refresh, until the rules are in again. */
	private static void pullToRefresh(Activity list) throws Exception {
		// SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
		// and called as a pull would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.sr_rulelist_layout))).onRefresh();
		// The load must have started here, so the wait below cannot be met by a load that had
		// already finished.
		assertTrue(RuleManager.loadingInProgress);
		waitFor(() -> !RuleManager.loadingInProgress);
	}

	/** The on/off switch of the rule row on screen (0 the first), after the list has drawn a frame. */
	private static ToggleButton toggle(Activity list, int rule) {
		ListView view = list.findViewById(R.id.lv_rules_list);
		// Lets the list lay out its children for 100 ms, since the switches are read from laid-out
		// rows.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		int seen = 0;
		for (int i = 0; i < view.getChildCount(); i++) {
			ToggleButton toggle = view.getChildAt(i).findViewById(R.id.tb_rule_on_off);
			// Children without a switch, such as headers, are skipped, so the index counts rule
			// rows among the views on screen, not adapter positions.
			if (toggle != null && seen++ == rule) return toggle;
		}
		throw new AssertionError("no rule row " + rule + " on screen");
	}

	private static void assertPermissionDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals("You do not have permission to change rules for this place.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Dismissing it means a later check passes only if a new dialog is shown, since the latest
		// dialog would otherwise be this one, no longer showing.
		dialog.dismiss();
	}

	// what the screens show

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The rule rows the list shows, "sentence up to then|from then on", and its section headers as "-- title". */
	private static List<String> rows(Activity activity) {
		List<String> rows = new ArrayList<String>();
		for (View row : rowViews(activity)) {
			TextView name = row.findViewById(R.id.tv_rule_name), rest = row.findViewById(R.id.tv_rule_count);
			TextView separator = row.findViewById(R.id.tv_separator_title);
			// A rule row gives its name and the rest joined by "|", and a header gives "-- " plus
			// its title; rows with neither are skipped.
			if (name != null) rows.add(name.getText() + "|" + rest.getText());
			else if (separator != null) rows.add("-- " + separator.getText());
		}
		return rows;
	}

	/** The rows of the rules list as its adapter draws them (the screen is too short to lay all out). */
	private static List<View> rowViews(Activity activity) {
		ListView list = activity.findViewById(R.id.lv_rules_list);
		List<View> rows = new ArrayList<View>();
		// A hidden list or one without an adapter gives no rows, which the delete test reads as an
		// empty list.
		for (int i = 0; list.getVisibility() == View.VISIBLE && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Every position is drawn through the adapter, because the list only lays out the rows
			// that fit on screen.
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** The texts of a picker or rule-part list's rows, as its adapter shows them. */
	private static List<String> rows(Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Plain label adapters draw the TextView itself; rule-part rows keep their text in
			// tv_rule_item_text, and rows with neither are skipped.
			TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.tv_rule_item_text);
			if (text != null) rows.add(text.getText().toString());
		}
		return rows;
	}

	private static View find(View view, String text) {
		// An invisible view and everything under it are skipped.
		if (view.getVisibility() != View.VISIBLE) return null;
		// A TextView matches when its text contains the given text; the search goes depth first
		// and returns the first match.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	// what the server holds

	private JSONObject addRule(JSONObject saved) {
		// Stores the rule on Ann's place and returns the server's record, which tests poll or
		// change directly.
		return RuleEndpoints.addRule(server, home, saved);
	}

	/** A rule as the app saves it: a trigger and actions. */
	private static JSONObject rule(JSONObject trigger, JSONObject... actions) {
		// The actions are wrapped as {"action": [...]}, and every rule is named "rule".
		return new JSONObject(true).fluentPut("name", "rule").fluentPut("trigger", trigger)
				.fluentPut("actions", new JSONObject(true).fluentPut("action", new JSONArray().fluentAddAll(Arrays.asList(actions))));
	}

	private static JSONObject states(JSONObject... states) {
		JSONObject group = new JSONObject(true).fluentPut("state", new JSONArray().fluentAddAll(Arrays.asList(states)));
		// Gives the shape {"and": [{"state": [...]}]}, one group holding every given state phrase.
		return new JSONObject(true).fluentPut("and", new JSONArray().fluentAdd(group));
	}

	/** A phrase of the place's phrases with its parameter values. */
	private static JSONObject phrase(int id, String... namesAndValues) {
		JSONArray parameters = new JSONArray();
		// Arguments are read as name, value pairs: phrase(23, "deviceId", PLUG, "state", "ON")
		// gives two parameters in that order, kept in that order by the ordered JSONObject; a
		// trailing name without a value is dropped.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			parameters.add(new JSONObject(true).fluentPut("name", namesAndValues[i]).fluentPut("value", namesAndValues[i + 1]));
		}
		return new JSONObject(true).fluentPut("id", id).fluentPut("parameter", parameters);
	}
}
