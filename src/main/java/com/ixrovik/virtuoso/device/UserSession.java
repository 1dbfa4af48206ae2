package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.request.ResponseHandler;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.models.PPNotificationsModel;
import com.ixrovik.virtuoso.models.PPOperationTokenModel;
import com.ixrovik.virtuoso.models.PPSceneChangeResultModel;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;
import com.ixrovik.virtuoso.models.PPUIScreenModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.PPUserInfoServiceModel;
import com.ixrovik.virtuoso.models.PPUserModel;
import com.ixrovik.virtuoso.models.PPUserTotalsModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationBadgeModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationOrganizationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationServiceModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationUserModel;
import com.ixrovik.virtuoso.network.RequestSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserSession extends BaseRequestManager implements ResponseListener {
	/** Constants */
	private static final String logTag = UserSession.class.getSimpleName();
	private static UserSession instance = null;

	/**
	 * Readable mode labels.
	 */
	public static final String homeModeLabel = AppConfig.getInstance().getContext().getString(R.string.mode_home_readable);
	/**
	 * Like homeModeLabel above, these labels are read once when the class loads, so AppConfig must
	 * already hold a context and they keep that moment's language.
	 */
	public static final String awayModeLabel = AppConfig.getInstance().getContext().getString(R.string.mode_away_readable);
	public static final String vacationModeLabel = AppConfig.getInstance().getContext().getString(R.string.mode_vacation_readabale);
	public static final String stayModeLabel = AppConfig.getInstance().getContext().getString(R.string.mode_stay_readable);
	public static final String sleepModeLabel = AppConfig.getInstance().getContext().getString(R.string.mode_sleep_readable);
	public static final String testModeLabel = AppConfig.getInstance().getContext().getString(R.string.mode_test_readable);

	public static final String unknownModeLabel = AppConfig.getInstance().getContext().getString(R.string.rules_mode_unknown);

	/** Fetched user information */
	public PPSceneChangeResultModel sceneChangeResult;
	private PPUserModel user;
	private PPUserInfoModel userInfo = null;
	private PPOperationTokenModel operationToken = null;
	private PPUserInformationUserModel userInformationUser = null;
	private List<PPUserInformationLocationModel> userLocations = null;
	private List<PPUserInformationServiceModel> userServices = null;
	private List<PPUserInformationBadgeModel> userBadges = null;
	private List<PPUserInformationOrganizationModel> userOrganizations = null;
	private List<PPCountryInfoModel> countries = null;
	private List<PPTermsOfServiceModel> termsOfService = null;
	private PPUserTotalsModel userTotals = null;
	private PPLoginByKeyModel loginByKey = null;
	private List<PPUIScreenModel> uiScreens = null;
	private List<PPNotificationsModel> notifications = null;

	/** Check if user info is received */
	private boolean userInfoReceived = false;

	/** Check if hub data is loaded */
	private boolean hubDataLoaded = false;

	/**
	 * Currently selected mode.
	 */
	private String currentMode = "UNKNOWN";

	/**
	 * Temporary variable to temporarily hold mode requested to help apply change when confirmation message is received
	 */
	private String requestedMode = "UNKNOWN";

	/**
	 * Get class instance
	 */
	public static UserSession getInstance() {
		// Creation is locked on the class so two threads cannot build two instances; the return is
		// outside the lock and may see an instance that reset() is tearing down.
		synchronized (UserSession.class) {
			if (instance == null) {
				instance = new UserSession();
			}
		}

		return instance;
	}

	/** Private constructor */
	private UserSession() {
		super();

		initModels();
	}

	private void initModels() {
		// Every request method hands these same objects to the dispatcher, so they must exist
		// before any request is sent.
		dispatcher = new RequestSender(new ResponseHandler(this));
		handlers = new HashMap<>(2);

		user = new PPUserModel();
		loginByKey = new PPLoginByKeyModel();
		userTotals = new PPUserTotalsModel();
		userInfo = new PPUserInfoModel();
		sceneChangeResult = new PPSceneChangeResultModel();

		userInformationUser = new PPUserInformationUserModel();
		operationToken = new PPOperationTokenModel();
		userLocations = new ArrayList<PPUserInformationLocationModel>();
		userServices = new ArrayList<PPUserInformationServiceModel>();
		userBadges = new ArrayList<PPUserInformationBadgeModel>();
		userOrganizations = new ArrayList<PPUserInformationOrganizationModel>();
		countries = new ArrayList<PPCountryInfoModel>();
		termsOfService = new ArrayList<PPTermsOfServiceModel>();
		uiScreens = new ArrayList<PPUIScreenModel>();
		notifications = new ArrayList<PPNotificationsModel>();
	}

	/**
	 * Releases the instance together with its fetched data.
	 */
	public static void reset() {
		// After this runs, a UserSession reference kept elsewhere has null dispatcher, handlers
		// and models, and calls through it throw NullPointerException; callers must call
		// getInstance() again for a fresh instance.
		if (instance != null) {
			// Remove all items
			instance.dispatcher.cancelRequests();
			instance.handlers.clear();

			instance.userInfoReceived = false;
			instance.hubDataLoaded = false;
			instance.sceneChangeResult = null;

			instance.user = null;
			instance.loginByKey = null;
			instance.userInfo = null;
			instance.userTotals = null;
			instance.userInformationUser = null;

			// Each list is emptied before its field is dropped, so a caller still holding one from
			// a getter sees it empty rather than stale.
			instance.userLocations.clear();
			instance.userLocations = null;
			instance.userServices.clear();
			instance.userServices = null;
			instance.userBadges.clear();
			instance.userBadges = null;
			instance.userOrganizations.clear();
			instance.userOrganizations = null;
			instance.countries.clear();
			instance.countries = null;
			instance.termsOfService.clear();
			instance.termsOfService = null;
			instance.notifications.clear();
			instance.notifications = null;

			instance.dispatcher.shutdown();
			instance.dispatcher = null;
			instance.handlers = null;

			instance = null;
		}
	}

	/**
	 * Restore user location.
	 */
	private void restoreLocation() {
		// Both coordinates must be non-zero, so a user at latitude 0 or longitude 0 is never
		// written to the data store.
		if ((userInfo != null) && ((userInfo.dLatitude != 0) && (userInfo.dLongitude != 0))) {
			PPApp.dataStore.setLongitude(PPApp.dataStore.getUserId(), userInfo.dLongitude);
			PPApp.dataStore.setLatitude(PPApp.dataStore.getUserId(), userInfo.dLatitude);
		}
	}

	/**
	 * Clears the user's service and auth lists.
	 */
	public void clearUserServices() {
		// Nulling the lists makes the has...Service checks return false until user info is fetched
		// again; userInfo itself must be non-null here.
		if (userInfo.userInfoServiceList != null) {
			userInfo.userInfoServiceList.clear();
			userInfo.userInfoServiceList = null;
		}

		if (userInfo.userAuthModelList != null) {
			userInfo.userAuthModelList.clear();
			userInfo.userAuthModelList = null;
		}
	}

	/**
	 * Custom implementation for intercepting UserInfo response
	 */
	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// Local state is updated before dispatchResult, so registered handlers already see the new
		// flags or mode when they receive the response.
		switch (reqid) {
			// Hub data received
			case 246:
				hubDataLoaded = true;

				break;

			// User information received
			case 121:
				// userInfoReceived is set at most once per instance, and only after a user-info
				// response whose sUserInfoLoEvent is non-empty; only reset() clears it.
				if ((userInfoReceived == false) && (userInfo.sUserInfoLoEvent != null && userInfo.sUserInfoLoEvent.isEmpty() == false)) {
					// Set user info received
					userInfoReceived = true;
				}

				// Restore last known location
				restoreLocation();
				setMode(userInfo.sUserInfoLoEvent);

				break;

			// Mode change confirmed
			case 127:
				// Applies whatever requestModeChange stored last, for any 127 response and
				// whatever arg1, arg2 or result hold, so with two changes in flight both
				// confirmations apply the later mode.
				setMode(requestedMode);

				break;

			default:
				break;
		}

		// Send response to all registered handlers
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	/**
	 * Passes the response on unchanged.
	 */
	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		// Send response to all registered handlers
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	/**
	 * Getters
	 */
	public List<PPCountryInfoModel> getCountries() {
		return this.countries;
	}

	public PPUserInformationUserModel getUserInformation() {
		return this.userInformationUser;
	}

	public PPUserInfoModel getUserInfo() {
		return this.userInfo;
	}

	public PPOperationTokenModel getOperationToken() {
		return this.operationToken;
	}

	public PPUserTotalsModel getUserTotals() {
		return userTotals;
	}

	/**
	 * @return all available UIScreen objects.
	 */
	public List<PPUIScreenModel> getUIScreens() {
		return uiScreens;
	}

	/**
	 * @return all available PPTermsOfServiceModel objects.
	 */
	public List<PPTermsOfServiceModel> getTermsOfService() {
		return termsOfService;
	}

	/**
	 * @return all available PPUserInformationLocationModel objects.
	 */
	public List<PPUserInformationLocationModel> getUserLocations() {
		return userLocations;
	}

	public boolean hasProVideoService() {
		// Returns true at the first ProVideo entry with a positive amount; a null or empty service
		// list gives false.
		if (userInfo.userInfoServiceList != null && userInfo.userInfoServiceList.size() > 0) {
			for (PPUserInfoServiceModel m_PPUserInfoServiceModel : userInfo.userInfoServiceList) {
				if (m_PPUserInfoServiceModel.sUserServiceName != null && m_PPUserInfoServiceModel.sUserServiceName.equals("ProVideo")
						&& m_PPUserInfoServiceModel.sUserServiceAmount != null) {
					try {
						// Values like "1.5" or "3000000000" throw NumberFormatException; the entry
						// is skipped and the loop goes on, and "0" or negative amounts never
						// count.
						int amount = Integer.parseInt(m_PPUserInfoServiceModel.sUserServiceAmount);

						if (amount > 0) {
							return true;
						}
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return false;
	}

	/**
	 * Same rule as hasProVideoService for the "Avantguard.FPL" service.
	 */
	public boolean hasFplService() {
		if (userInfo.userInfoServiceList != null && userInfo.userInfoServiceList.size() > 0) {
			for (PPUserInfoServiceModel m_PPUserInfoServiceModel : userInfo.userInfoServiceList) {
				if (m_PPUserInfoServiceModel.sUserServiceName != null && m_PPUserInfoServiceModel.sUserServiceName.equals("Avantguard.FPL")
						&& m_PPUserInfoServiceModel.sUserServiceAmount != null) {
					try {
						int amount = Integer.parseInt(m_PPUserInfoServiceModel.sUserServiceAmount);

						if (amount > 0) {
							return true;
						}
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return false;
	}

	/**
	 * Same rule as hasProVideoService for the "MyPlace" service.
	 */
	public boolean hasMyPlaceService() {
		if (userInfo.userInfoServiceList != null && userInfo.userInfoServiceList.size() > 0) {
			for (PPUserInfoServiceModel m_PPUserInfoServiceModel : userInfo.userInfoServiceList) {
				if (m_PPUserInfoServiceModel.sUserServiceName != null && m_PPUserInfoServiceModel.sUserServiceName.equals("MyPlace")
						&& m_PPUserInfoServiceModel.sUserServiceAmount != null) {
					try {
						int amount = Integer.parseInt(m_PPUserInfoServiceModel.sUserServiceAmount);

						if (amount > 0) {
							return true;
						}
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return false;
	}

	/**
	 * @return true if the user owns the location, as the user info gives it.
	 */
	public boolean isOwner() {
		return org.apache.commons.lang3.StringUtils.equals(userInfo.sLocationAccess, "OWNER");
	}

	/**
	 * @return true if the user administers the location, as the user info gives it.
	 */
	public boolean isAdmin() {
		return org.apache.commons.lang3.StringUtils.equals(userInfo.sLocationAccess, "ADMIN");
	}

	public boolean isUserInfoReceived() {
		return userInfoReceived;
	}

	public boolean isHubDataLoaded() {
		return hubDataLoaded;
	}

	public String getModeLabel() {
		String sMode;

		if (org.apache.commons.lang3.StringUtils.equals(currentMode, "TEST")) {
			sMode = testModeLabel;
		}
		else if (org.apache.commons.lang3.StringUtils.equals(currentMode, "AWAY") || org.apache.commons.lang3.StringUtils.equals(currentMode, "VACATION")) {
			sMode = awayModeLabel;
		}
		else if (org.apache.commons.lang3.StringUtils.equals(currentMode, "STAY") || org.apache.commons.lang3.StringUtils.equals(currentMode, "SLEEP")) {
			sMode = stayModeLabel;
		}
		else {
			// vacationModeLabel, sleepModeLabel and unknownModeLabel are never returned here;
			// every case the branches above leave out gets homeModeLabel.
			sMode = homeModeLabel;
		}

		return sMode;
	}

	/**
	 * @return true if Stay mode is active; false otherwise.
	 * */
	public boolean isStayMode() {
		return org.apache.commons.lang3.StringUtils.equals(currentMode, "STAY");
	}

	public String getCurrentMode() {
		return currentMode;
	}

	public int getModeCode() {
		// The result is only 0, 1, 4 or 5, with 0 when no branch is taken.
		int index = 0;

		if (org.apache.commons.lang3.StringUtils.equals(currentMode, "TEST")) {
			index = 5;
		}
		else if (org.apache.commons.lang3.StringUtils.equals(currentMode, "AWAY") || org.apache.commons.lang3.StringUtils.equals(currentMode, "VACATION")) {
			index = 1;
		}
		else if (org.apache.commons.lang3.StringUtils.equals(currentMode, "STAY") || org.apache.commons.lang3.StringUtils.equals(currentMode, "SLEEP")) {
			index = 4;
		}

		return index;
	}

	public void setMode(String mode) {
		mode = org.apache.commons.lang3.StringUtils.substringBefore(mode, ".");
		if (org.apache.commons.lang3.StringUtils.equals(mode, "TEST")) {
			currentMode = "TEST";
		}
		else if (org.apache.commons.lang3.StringUtils.equals(mode, "AWAY") || org.apache.commons.lang3.StringUtils.equals(mode, "VACATION")) {
			currentMode = "AWAY";
		}
		else if (org.apache.commons.lang3.StringUtils.equals(mode, "STAY") || org.apache.commons.lang3.StringUtils.equals(mode, "SLEEP")) {
			// The final else stores HOME, so currentMode only ever holds TEST, AWAY, STAY, HOME or
			// its initial UNKNOWN.
			this.currentMode = "STAY";
		}
		else {
			this.currentMode = "HOME";
		}
	}

	public String getModeLabelFor(String eventName) {
		String sMode;

		if (org.apache.commons.lang3.StringUtils.equals(eventName, "TEST")) {
			sMode = testModeLabel;
		}
		else if (org.apache.commons.lang3.StringUtils.equals(eventName, "AWAY") || org.apache.commons.lang3.StringUtils.equals(eventName, "VACATION")) {
			sMode = awayModeLabel;
		}
		else if (org.apache.commons.lang3.StringUtils.equals(eventName, "STAY") || org.apache.commons.lang3.StringUtils.equals(eventName, "SLEEP")) {
			sMode = stayModeLabel;
		}
		else {
			sMode = homeModeLabel;
		}

		return sMode;
	}

	public PPSceneChangeResultModel getSceneChangeResult() {
		return sceneChangeResult;
	}

	public void setSceneChangeResult(PPSceneChangeResultModel sceneChangeResult) {
		this.sceneChangeResult = sceneChangeResult;
	}

	/**
	 * Fetches user totals from server: devices, files, rules and friends.
	 *
	 * @param tag
	 *            Request tag
	 */
	public void requestHubData(String tag) {

		JSONObject jsonObj = new JSONObject();

		try {
			// The flags go out as the string "true", not a boolean; the response arrives under
			// 246, which onResponse uses to set hubDataLoaded.
			jsonObj.put("devices", "true");
			jsonObj.put("files", "true");
			jsonObj.put("rules", "true");
			jsonObj.put("friends", "true");
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.getRequest(246, jsonObj, userTotals);
	}

	/**
	 * Requests a mode change for the current location.
	 *
	 * @param tag The request tag.
	 * @param mode The mode to apply.
	 * */
	public void requestModeChange(String tag, String mode) {
		// requestedMode holds the mode upper-cased, as the request sends it; a null
		// mode throws at toUpperCase after requestedMode is already replaced.
		requestedMode = org.apache.commons.lang3.StringUtils.upperCase(mode);

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("locationId", PPApp.dataStore.getLocationId());
			jsonObj.put("eventName", mode.toUpperCase());
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.postRequest(127, jsonObj, sceneChangeResult);
	}

	/**
	 * Validate user login with user name and password
	 *
	 * @param tag
	 *            Request tag
	 * @param username
	 *            User name
	 * @param pwd
	 *            User password
	 * @param expiry
	 *            Expires date
	 */
	public void login(String tag, String username, String pwd, String expiry) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("username", username);
			jsonObj.put("password", pwd);
			jsonObj.put("expiry", expiry);
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.getRequest(110, jsonObj, user);
	}

	/**
	 * LoginByKey
	 *
	 * @param tag
	 *            Request tag
	 * @param keytype
	 *            Key type
	 * @param clientid
	 *            Client ID
	 * @param expiry
	 *            Expires date
	 */
	public void loginByKey(String tag, String keytype, String clientid, String expiry) {

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("clientId", clientid);
			jsonObj.put("keyType", keytype);
			jsonObj.put("expiry", expiry);
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.getRequest(111, jsonObj, loginByKey);
	}

	/**
	 * Performs user logout
	 *
	 * @param tag
	 *            Request tag
	 *
	 */
	public void requestLogout(String tag) {

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// Only the tag is sent; local session data stays until reset() is called.
		dispatcher.getRequest(112, jsonObj);
	}

	/**
	 * Sends user credentials or details together with a token
	 *
	 * @param tag
	 *            Request tag
	 * @param email
	 *            User email
	 * @param password
	 *            User password
	 * @param token
	 *            Token
	 * @param userinfo
	 *            JSON with user details, used instead of email and password when given
	 */
	public void loginWithToken(String tag, String email, String password, String token, JSONObject userinfo) {
		if (userinfo == null) {
			JSONObject jsonObj = new JSONObject();

			try {
				// The email is sent as both username and email.
				jsonObj.put("username", email);
				jsonObj.put("password", password);
				jsonObj.put("email", email);
				jsonObj.put("TAG", tag);
				// appName comes from the bundle id, while requestPasswordReset sends the bundle
				// name as brand.
				jsonObj.put("appName", AppConfig.getInstance().getBundleId());
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			dispatcher.postRequest(120, jsonObj.fluentPut("operationToken", token), user);
		}
		else {
			// The tag is written into the caller's own JSONObject, which is sent as is instead of
			// a copy.
			userinfo.put("TAG", tag);

			dispatcher.postRequest(120, userinfo.fluentPut("operationToken", token), user);
		}
	}

	/**
	 * Fetches an operation token.
	 *
	 * @param tag
	 *            Request tag
	 * @param tokenType
	 *            Token type
	 * */
	public void requestOperationToken(String tag, String tokenType) {

		JSONObject jsonObj = new JSONObject();

		if (operationToken != null) {
			// A fresh model on every request means an earlier getOperationToken() result keeps the
			// old token; if the field is null it stays null.
			operationToken = null;
			operationToken = new PPOperationTokenModel();
		}

		try {
			jsonObj.put("tokenType", tokenType);
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.getRequest(297, jsonObj, operationToken);
	}

	/**
	 * Fetches user extended info from server with user ID and organization ID
	 *
	 * @param tag
	 *            Request tag
	 * @param userid
	 *            User ID
	 * @param organizationid
	 *            Organization ID
	 */
	public void requestUserInfo(String tag, String userid, String organizationid) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("userId", userid);
			jsonObj.put("organizationId", organizationid);
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// Id 121 is the one onResponse watches to set userInfoReceived and restore the location.
		dispatcher.getRequest(121, jsonObj, userInfo);
	}

	/**
	 * Fetches user information associated with account
	 *
	 * @param tag
	 *            Request tag
	 *
	 */
	public void requestAccountDetails(String tag) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// Fills the same userInfo as requestUserInfo, but under id 141, so onResponse neither sets
		// userInfoReceived nor restores the location for it.
		dispatcher.getRequest(141, jsonObj, userInfo);
	}

	/**
	 * Fetches user information associated with account
	 *
	 * @param tag
	 *            Request tag
	 * @param userId
	 *            User Id
	 * @param organizationId
	 *            Organization Id
	 */
	public void requestUserProfile(String tag, String userId, String organizationId) {

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("userId", userId);
			jsonObj.put("organizationId", organizationId);
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// One request fills five containers: the user model and the location, service, badge and
		// organization lists.
		dispatcher.getRequest(140, jsonObj, userInformationUser, userLocations, userServices, userBadges, userOrganizations);
	}

	/**
	 * Updates user related information.
	 *
	 * @param tag
	 *            Request tag
	 * @param userId
	 *            User ID, sent only when not empty
	 * @param password
	 *            User password, sent as empty string when missing
	 * @param userinfoJson
	 *            JSONObject containing all the updated information
	 */
	public void updateUser(String tag, String userId, String password, JSONObject userinfoJson) {

		JSONObject jsonObj = new JSONObject();

		try {
			if (userId != null && !userId.isEmpty()) {
				jsonObj.put("userId", userId);
			}

			if (password != null && !password.isEmpty()) {
				jsonObj.put("password", password);
			}
			else {
				jsonObj.put("password", "");
			}

			jsonObj.put("data", userinfoJson);
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.putRequest(122, jsonObj);
	}

	/**
	 * Add to user server list of location
	 *
	 * @param jsonObject
	 *            Data for new location.
	 */
	public void requestLocationAdd(JSONObject jsonObject) {
		dispatcher.postRequest(125, jsonObject);
	}

	/**
	 * Edit location on server
	 *
	 * @param jsonObject
	 *            The Data for edit.
	 */
	public void requestLocationUpdate(JSONObject jsonObject) {
		dispatcher.putRequest(126, jsonObject);
	}

	/**
	 * Accept terms of service on server
	 *
	 * @param tag
	 *            Request tag
	 */
	public void acceptTermsOfService(String tag) {

		JSONObject jsonObj = new JSONObject();

		try {
			// The signature id is read from preferences under the key "myplace-tos".
			jsonObj.put("signatureId", AppConfig.getInstance().getPrefs().getSystemPropertyValue("myplace-tos"));
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.putRequest(134, jsonObj);
	}

	/**
	 * Fetch Terms of Service on server
	 *
	 * @param tag
	 *            Request tag
	 *
	 */
	public void requestTermsOfService(String tag) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.getRequest(135, jsonObj, termsOfService);
	}

	/**
	 * Fetch all available countries on server
	 *
	 * @param tag
	 *            Request tag
	 *
	 */
	public void requestCountries(String tag) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.getRequest(139, jsonObj, countries);
	}

	/**
	 * Fetch UI screen details on server
	 */
	public void requestUIScreens(String tag, String appName, String version) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("appName", appName);
			jsonObj.put("version", version);
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.getRequest(245, jsonObj, uiScreens);
	}

	/**
	 * This function is used to reset user password
	 *
	 * @param sEmail
	 *            user's email for reset password
	 */
	public void requestPasswordReset(String tag, String sEmail) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("username", sEmail);
			jsonObj.put("forward", "p");
			jsonObj.put("brand", AppConfig.getInstance().getBundleName());
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.getRequest(131, jsonObj);
	}

	/**
	 * Sends a notifications request of the given type
	 *
	 * @param sType
	 *            type of notification
	 */
	public void requestNotifications(String tag, String sType) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("type", sType);
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		dispatcher.putRequest(133, jsonObj);
	}
}
