/*
 * Exercises the security app's questions screen and its device-access screen, both opened from the
 * monitoring hub, against a security app instance added to the server. Tests seed answers in the
 * app's questions array and read rows through row, which scrolls and lays out the RecyclerView so
 * the wanted row exists. They change answers by clicking, by checking a radio button or by
 * simulated wheel taps, then save and look each question up again by id to check the stored
 * answer. Device access is read from the app's models entries, one per device id.
 */
package com.ixrovik.presencepro.monitor;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.aigestudio.wheelpicker.WheelPicker;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.views.monitor.PPMonitorPermissionActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorQuestionsActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.ixrovik.server.DeviceEndpoints;
import com.ixrovik.server.MonitorEndpoints;
import com.jupiter.myplace.R;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The security app's questions and the devices it may use. */
public class MonitorQuestionsTest extends MonitorTestBase {

	@Test
	public void eachAnswerKindShownAndChangedAnswersSaved() throws Exception {
		account("MyPlace");
		JSONObject app = MonitorEndpoints.addAppInstance(server, account, MonitorEndpoints.SECURITY_BUNDLE);
		JSONArray questions = app.getJSONArray("questions");
		// Question 1 is seeded as answered true and question 2 as no, both with answerStatus 4.
		question(questions, 1).fluentPut("answer", "true").fluentPut("answerStatus", 4);
		question(questions, 2).fluentPut("answer", "no").fluentPut("answerStatus", 4);
		PPMonitorQuestionsActivity screen = questionsScreen();
		RecyclerView list = screen.findViewById(R.id.questionsRV);
		assertEquals(questions.size() + 2, list.getAdapter().getItemCount()); // a heading before each section

		// Each row must show either a section heading or one of the app's question texts.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			String shown = String.join(" ", texts(row(list, i)));
			assertTrue(shown, shown.contains("Household") || shown.contains("Schedule") || shownQuestion(questions, shown));
		}
		// Row 1 is question 1, and its stored true shows as a checked toggle.
		assertTrue(((ToggleButton) row(list, 1).findViewById(R.id.btn_toggle)).isChecked());
		row(list, 2).findViewById(R.id.btn_yes).performClick();
		((RadioGroup) row(list, 3).findViewById(R.id.group_rb)).check(2);
		// The radio group of question 3 was set with check(2), which takes a view id, so the saved
		// answer "2" shows that the row's button ids match answer values.
		click(screen, screen.getString(R.string.button_save));
		waitFor(() -> screen.isFinishing());

		assertEquals("true", question(questions, 1).getString("answer"));
		assertEquals("yes", question(questions, 2).getString("answer"));
		assertEquals("2", question(questions, 3).getString("answer"));
		// The newly answered question 3 gets the same answerStatus as the seeded ones.
		assertEquals(4, question(questions, 3).getIntValue("answerStatus"));
	}

	@Test
	public void dayOfWeekAnsweredByTappingTheDays() throws Exception {
		account("MyPlace");
		JSONArray questions = MonitorEndpoints.addAppInstance(server, account, MonitorEndpoints.SECURITY_BUNDLE).getJSONArray("questions");
		PPMonitorQuestionsActivity screen = questionsScreen();
		// Questions 1 to 3 sit at rows 1 to 3, while question 6 is at row 7, one further on
		// because the second heading comes before it.
		View days = row((RecyclerView) screen.findViewById(R.id.questionsRV), 7);
		assertTrue(texts(days).contains(question(questions, 6).getString("question")));
		for (String day : new String[] { "Mon", "Wed" }) {
			View cell = withText(days, day);
			// Each day cell must be shown with a nonzero width before it is clicked, so the tap
			// lands on a laid-out view.
			assertTrue(day, cell.isShown() && cell.getWidth() > 0);
			cell.performClick();
		}
		assertTrue(withText(days, "Mon").isSelected() && withText(days, "Wed").isSelected());
		assertFalse(withText(days, "Sun").isSelected());
		click(screen, screen.getString(R.string.button_save));
		waitFor(() -> screen.isFinishing());
		// The answer holds seven characters, one per day, with 1s at indexes 1 and 3. In a
		// Sunday-first order these are Monday and Wednesday, and Sunday at index 0 stays 0.
		assertEquals("0101000", question(questions, 6).getString("answer"));
	}

	@Test
	public void storedDateShowsItsYearAndKeepsItWhenTheMonthChanges() throws Exception {
		account("MyPlace");
		JSONArray questions = MonitorEndpoints.addAppInstance(server, account, MonitorEndpoints.SECURITY_BUNDLE).getJSONArray("questions");
		// Uses a year three ahead of the current one, so the year wheel must show and keep a
		// stored year other than this year.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 3);
		question(questions, 10).fluentPut("answer", year + "-03-14").fluentPut("answerStatus", 4);
		PPMonitorQuestionsActivity screen = questionsScreen();
		View date = row((RecyclerView) screen.findViewById(R.id.questionsRV), 11);
		WheelPicker years = date.findViewById(R.id.wp_year);
		assertEquals(year, years.getData().get(years.getCurrentItemPosition()));
		// a tap below the month wheel's middle moves it on to April
		tapBelowMiddle(date.findViewById(R.id.wp_month));
		click(screen, screen.getString(R.string.button_save));
		waitFor(() -> screen.isFinishing());
		// The month is saved as April without zero padding, "4" where the seed had "03", while the
		// year and the day are kept.
		assertEquals(year + "-4-14", question(questions, 10).getString("answer"));
	}

	@Test
	public void storedMidnightShowsAsTwelveAmAndKeepsItsHour() throws Exception {
		account("MyPlace");
		JSONArray questions = MonitorEndpoints.addAppInstance(server, account, MonitorEndpoints.SECURITY_BUNDLE).getJSONArray("questions");
		// Seeds midnight as "0". The saved 60 for 12:01 am shows that the answer counts seconds
		// from midnight.
		question(questions, 9).fluentPut("answer", "0").fluentPut("answerStatus", 4);
		PPMonitorQuestionsActivity screen = questionsScreen();
		View time = row((RecyclerView) screen.findViewById(R.id.questionsRV), 10);
		WheelPicker hours = time.findViewById(R.id.wp_hour);
		WheelPicker halves = time.findViewById(R.id.wp_am);
		// Midnight shows as hour 12, with the am/pm wheel on its first item.
		assertEquals("12", hours.getData().get(hours.getCurrentItemPosition()));
		assertEquals(0, halves.getCurrentItemPosition());
		// a tap below the minute wheel's middle moves it on to 12:01 am
		tapBelowMiddle(time.findViewById(R.id.wp_min));
		click(screen, screen.getString(R.string.button_save));
		waitFor(() -> screen.isFinishing());
		// One minute past midnight is saved as 60 seconds.
		assertEquals("60", question(questions, 9).getString("answer"));
	}

	@Test
	public void deviceAccessToggleSaved() throws Exception {
		account("MyPlace");
		JSONObject app = MonitorEndpoints.addAppInstance(server, account, MonitorEndpoints.SECURITY_BUNDLE);
		// The hub row lists both device names joined by " & ", and the test accepts either order.
		DeviceEndpoints.addDevice(account, "door-1", 10014, "Front door", true);
		DeviceEndpoints.addDevice(account, "leak-1", 10017, "Basement leak", true);
		PPMonitorSettingActivity hub = monitorSettings();
		assertTrue(row(hub, R.id.rv_config_permission).contains("Basement leak & Front door")
				|| row(hub, R.id.rv_config_permission).contains("Front door & Basement leak"));
		hub.findViewById(R.id.rv_config_permission).performClick();
		PPMonitorPermissionActivity screen = loaded(next(hub, PPMonitorPermissionActivity.class));
		ListView list = screen.findViewById(R.id.lv_devices);
		shadowOf(list).populateItems();
		View door = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains("Front door")) door = list.getChildAt(i);
		}
		assertNotNull(door);
		assertTrue(texts(door).contains("Alerts when a door or window opens"));
		ToggleButton toggle = door.findViewById(R.id.tb_device_on_off);
		assertTrue(toggle.isChecked());
		// Clicking the row, not the toggle itself, turns the toggle off, and the test then polls
		// until the server marks the door excluded.
		door.performClick();
		assertFalse(toggle.isChecked());
		waitFor(() -> access(app, "door-1").getBooleanValue("excluded"));
		// The leak sensor keeps its access.
		assertFalse(access(app, "leak-1").getBooleanValue("excluded"));
	}

	/** Signs in and opens the questions from the monitoring settings, once they are loaded. */
	private PPMonitorQuestionsActivity questionsScreen() throws Exception {
		PPMonitorSettingActivity hub = monitorSettings();
		hub.findViewById(R.id.rv_questions).performClick();
		return loaded(next(hub, PPMonitorQuestionsActivity.class));
	}

	/** The row the list shows for a position, scrolled into view. */
	/** A tap at a wheel's bottom edge moves it on by one item. */
	private static void tapBelowMiddle(WheelPicker wheel) {
		// Down and up share the same point, x 10 and one pixel above the bottom edge, so the wheel
		// sees no movement between them.
		long now = SystemClock.uptimeMillis();
		wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, wheel.getHeight() - 1, 0));
		wheel.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, wheel.getHeight() - 1, 0));
	}

	/**
	 * Scrolls to the position and lets queued main-thread work run, then measures and lays out the
	 * list at a fixed 480 by 800 so the holder for that position is bound.
	 * findViewHolderForAdapterPosition only returns holders of laid-out rows, hence the assertion
	 * that names the row.
	 */
	private static View row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		assertNotNull("row " + position, holder);
		return holder.itemView;
	}

	/**
	 * Returns true when the shown text contains any of the app's question texts.
	 */
	private static boolean shownQuestion(JSONArray questions, String shown) {
		for (Object each : questions) {
			if (shown.contains(((JSONObject) each).getString("question"))) return true;
		}
		return false;
	}

	/**
	 * Looks a question up by its id under the server's lock and fails the test when no question
	 * has that id.
	 */
	private JSONObject question(JSONArray questions, int id) {
		synchronized (server) {
			for (Object each : questions) {
				if (((JSONObject) each).getIntValue("id") == id) return (JSONObject) each;
			}
		}
		throw new AssertionError("no question " + id);
	}

	/**
	 * Finds the app's models entry for a device id, which is the record whose excluded flag the
	 * access screen sets.
	 */
	private JSONObject access(JSONObject app, String deviceId) {
		synchronized (server) {
			for (Object each : app.getJSONArray("models")) {
				if (deviceId.equals(((JSONObject) each).getString("deviceId"))) return (JSONObject) each;
			}
		}
		throw new AssertionError("no access for " + deviceId);
	}
}
