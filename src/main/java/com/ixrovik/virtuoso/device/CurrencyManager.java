/*
 * Sends the country, billing-rate and third-party-app requests through the inherited dispatcher
 * and passes every success and failure on through dispatchResult. The lists for 139 and 280 are
 * handed to the dispatcher as the objects their answers go into, and 255 goes into the billing
 * model owned by PPDeviceManager. On a 139 success, storeCountries copies the countries into
 * preferences before dispatchResult runs, so handlers reached from there can read them from either
 * place.
 */
package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel;
import com.ixrovik.virtuoso.util.PreferenceStore;

import java.util.ArrayList;

/**
 * Singleton for the countries and their currencies (139), the location's electricity billing rate
 * (255, into PPDeviceManager's billing model) and the third-party applications devices are
 * authorized with (280).
 */
public class CurrencyManager extends BaseRequestManager implements ResponseListener {

	private static CurrencyManager instance = null;

	/** The latest answer to 139. */
	private final ArrayList<PPCountryInfoModel> countries = new ArrayList<PPCountryInfoModel>();
	/** The latest answer to 280. */
	private final ArrayList<PPThirdpartyApplicationsModel> thirdPartyApps = new ArrayList<PPThirdpartyApplicationsModel>();

	private CurrencyManager() {
		// Hands itself, as the ResponseListener, to the base class for its own requests.
		initialize(this);
	}

	public static CurrencyManager getInstance() {
		synchronized (CurrencyManager.class) {
			if (instance == null) {
				instance = new CurrencyManager();
			}
		}
		return instance;
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// Only 139 gets extra work here; every other id passes straight through.
		if (reqid == 139) {
			storeCountries();
		}
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	public void requestCountries(String tag) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatcher.getRequest(139, jsonObj, countries);
	}

	public ArrayList<PPCountryInfoModel> getCountries() {
		// Returns the live list, so changes made by a caller show in later reads.
		return countries;
	}

	/** The same request as PPDeviceManager.requestBillingInfo; PPDeviceManager.getFormattedRate reads the answer. */
	public void requestBillingInfo(String tag) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("locationId", AppConfig.getInstance().getPrefs().getLocationId());
			jsonObj.put("filter", "4");
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The target is PPDeviceManager's billing model, so nothing in this class holds the
		// answer.
		dispatcher.getRequest(255, jsonObj, PPDeviceManager.getInstance().getBillingInfo());
	}

	public void requestThirdPartyApps(String tag) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatcher.getRequest(280, jsonObj, thirdPartyApps);
	}

	public ArrayList<PPThirdpartyApplicationsModel> getThirdPartyApps() {
		return thirdPartyApps;
	}

	/** Keeps each country's name, currency symbol and code under its list index ("3name", "3symbol", "3code"). */
	private void storeCountries() {
		PreferenceStore prefs = AppConfig.getInstance().getPrefs();
		// Keys come from the list index, so the third country (index 2) is stored as "2name",
		// "2symbol" and "2code".
		for (int i = 0; i < countries.size(); i++) {
			PPCountryInfoModel country = countries.get(i);
			prefs.setStoredCountryName(i + "name", country.getCountryName());
			prefs.setStoredCurrencySymbol(i + "symbol", country.getCurrencySymbol());
			prefs.setStoredCurrencyCode(i + "code", country.getCurrencyCode());
		}
	}
}
