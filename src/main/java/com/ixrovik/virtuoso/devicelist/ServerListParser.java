/*
 * Turns the cloud's connection-settings answer into PPConnectionSettingsModel entries, one per
 * named setting, with each server copied field by field by JsonModelParser. parse takes raw text
 * and passes the parsed object to handleResponse, which clears and refills the caller's list held
 * in obj[0].
 */
package com.ixrovik.virtuoso.devicelist;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.network.JsonModelParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cloud's connection settings, {"settings":[{"name":..., "servers":[{"type", "host",
 * "port", "ssl"}]}]}, into a list of PPConnectionSettingsModel.
 */
public class ServerListParser implements ResponseHandler {

	/** Parses answer text; obj[0] is the list to fill. */
	public boolean parse(String text, Object[] obj) {
		try {
			return handleResponse(JSON.parseObject(text), obj);
		} catch (Exception e) {
			// Text that fails to parse returns false and leaves the list as it was.
			return false;
		}
	}

	@Override
	public boolean handleResponse(JSONObject jso, Object[] obj) {
		List<PPConnectionSettingsModel> settings = (List<PPConnectionSettingsModel>) obj[0];
		JSONArray array = jso == null ? null : jso.getJSONArray("settings");
		// A missing list or a missing "settings" array returns false before clearing, so the
		// caller's earlier entries stay.
		if (settings == null || array == null) return false;
		// The list is cleared before any item is read, so an error partway leaves only the
		// settings read up to that point.
		settings.clear();
		try {
			for (int i = 0; i < array.size(); i++) {
				JSONObject item = array.getJSONObject(i);
				PPConnectionSettingsModel setting = new PPConnectionSettingsModel();
				setting.setName(item.getString("name"));
				List<PPServerInformationModel> servers = new ArrayList<PPServerInformationModel>();
				JSONArray list = item.getJSONArray("servers");
				// A setting without "servers" is still added, with an empty server list.
				for (int j = 0; list != null && j < list.size(); j++) {
					PPServerInformationModel server = new PPServerInformationModel();
					JsonModelParser.fill(server, list.getJSONObject(j));
					servers.add(server);
				}
				setting.setServerInformation(servers);
				settings.add(setting);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
