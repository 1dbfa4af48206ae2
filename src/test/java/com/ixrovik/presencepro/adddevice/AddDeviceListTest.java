/*
 * Checks the add-device list. Each row of the adapter is drawn and read either as a bracketed
 * separator title or as a type name, which tests the order of the sections. Typing in the search
 * field narrows the names shown, and deleting text widens them again. A search that matches
 * nothing hides the list and shows the cannot-find message.
 */
package com.ixrovik.presencepro.adddevice;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAddIPCamera;
import com.jupiter.myplace.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The add list shows the stand-in's addable types under their separators; a type opens its flow. */
public class AddDeviceListTest extends AddDeviceTestBase {

	@Test
	public void listsTypesUnderSeparatorsAndOpensTheirFlow() throws Exception {
		signInToDevices();
		PPAddDeviceActivity add = openAddList();

		ListView list = (ListView) add.findViewById(R.id.lv_add_device);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// Each row is drawn with no view to reuse. Only separator rows carry a separator title, so
		// they are the ones shown in brackets.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView separator = (TextView) row.findViewById(R.id.tv_separator_title);
			rows.add(separator != null ? "[" + separator.getText() + "]" : ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
		}
		assertEquals("[Gateways]", rows.get(0));
		assertEquals("Gateway", rows.get(1));
		// Only the order is checked: the Energy separator comes before the Energy Meter type.
		assertTrue(rows.indexOf("[Energy]") < rows.indexOf("Energy Meter"));

		addRow(add, "IP Camera").performClick();
		next(add, PPAddIPCamera.class);
	}

	@Test
	public void searchNarrowsAndWidensAgainWhenTextIsDeleted() throws Exception {
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		final ListView list = (ListView) add.findViewById(R.id.lv_add_device);
		EditText search = (EditText) add.findViewById(R.id.et_search);

		// Matching ignores case and keeps the list order. "mo" also matches "Movement Sensor" and
		// "Thermostat", whose "rmo" holds "mo".
		search.setText("motion");
		waitFor(() -> names(list).equals(Arrays.asList("Motion Sensor", "Motion Detector")));
		search.setText("mo");
		waitFor(() -> names(list).equals(Arrays.asList("Motion Sensor", "Movement Sensor", "Motion Detector", "Thermostat")));
		search.setText("mox");
		// "mox" matches no type, so the list goes and the cannot-find message shows.
		waitFor(() -> add.findViewById(R.id.tv_cannot_find_devices).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
	}

	/** The type names the list shows. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_device_name);
			// Separator rows have no name view and are skipped.
			if (name != null) names.add(name.getText().toString());
		}
		return names;
	}
}
