package com.ixrovik.presencepro.adddevice;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPTedDeviceSetupActivity;
import com.jupiter.myplace.R;

import org.junit.Test;

import java.util.ArrayList;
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
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView separator = (TextView) row.findViewById(R.id.tv_separator_title);
			rows.add(separator != null ? "[" + separator.getText() + "]" : ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
		}
		System.out.println(rows);
		assertEquals("[Gateways]", rows.get(0));
		assertEquals("Gateway", rows.get(1));
		assertTrue(rows.indexOf("[Energy]") < rows.indexOf("Energy Meter"));

		addRow(add, "Energy Meter").performClick();
		next(add, PPTedDeviceSetupActivity.class);
	}
}
