/*
 * Keeps the app's settings, session, device, camera and screen flags in one SharedPreferences
 * file, each behind a typed getter and setter. Every setter goes through one of the private put
 * overloads or an inline editor for ints, so each write opens its own editor and is applied on its
 * own: several setter calls are never grouped into one atomic change. Getters supply a default
 * when a key is absent, mostly null, false or 0, but true for the help overlays and a few other
 * shown-until-cleared flags. Values tied to a user, device, name or type add that id to a fixed
 * prefix after a dot, and doubles are stored as their long bit patterns because SharedPreferences
 * has no double type.
 */
package com.ixrovik.virtuoso.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values, kept in SharedPreferences under the name AppConfig gives. Values that
 * belong to one user take that user's id into their key.
 */
public class PreferenceStore {
	/**
	 * The single preferences object every getter and setter reads and writes.
	 */
	private final SharedPreferences prefs;

	public PreferenceStore(Context context, String name) {
		// MODE_PRIVATE keeps the file to this app; the platform hands back the same
		// SharedPreferences object for the same name, so two stores made with one name see each
		// other's writes.
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		// apply updates the in-memory values at once and writes the file in the background, so a
		// getter called right after sees the new value; putting a null string removes the key, and
		// its getter then returns its default.
		prefs.edit().putString(key, value).apply();
	}

	private void put(String key, boolean value) {
		// Same single-write pattern as the string overload, for flags.
		prefs.edit().putBoolean(key, value).apply();
	}

	private void put(String key, long value) {
		// Used for times and for the raw bit patterns of the home coordinates.
		prefs.edit().putLong(key, value).apply();
	}

	// server
	public String getServerUrl() { return prefs.getString("serverUrl", null); }
	/**
	 * The request sender reads this at the moment each request is made, so a change affects only
	 * requests sent afterwards.
	 */
	public void setServerUrl(String url) { put("serverUrl", url); }

	public String getSavedServerUrl() { return prefs.getString("savedServerUrl", null); }
	/**
	 * A separate key from serverUrl: saving a URL here does not change where requests go.
	 */
	public void saveServerUrl(String url) { put("savedServerUrl", url); }

	public boolean isCustomUrlEnabled() { return prefs.getBoolean("customUrlEnabled", false); }
	public void setCustomUrlEnabled(boolean enabled) { put("customUrlEnabled", enabled); }

	public boolean isDeveloperMode() { return prefs.getBoolean("developerMode", false); }
	public void setDeveloperMode(boolean on) { put("developerMode", on); }

	public boolean isDeveloperModeNoticeShown() { return prefs.getBoolean("developerModeNoticeShown", false); }
	public void setDeveloperModeNoticeShown(boolean shown) { put("developerModeNoticeShown", shown); }

	/** A stored text under any key, with the caller's default. */
	public String getString(String key, String defaultValue) { return prefs.getString(key, defaultValue); }

	// session
	public boolean isLoggedIn() { return prefs.getBoolean("loggedIn", false); }
	public void setLoggedIn(boolean loggedIn) { put("loggedIn", loggedIn); }

	public String getApiKey() { return prefs.getString("apiKey", null); }
	/**
	 * The request sender writes this from the "key" field of answers 110 and 120 and sends it as
	 * the API_KEY header; setting null removes the key, and requests then go without the header.
	 */
	public void setApiKey(String key) { put("apiKey", key); }

	public String getTempKey() { return prefs.getString("tempKey", null); }
	/**
	 * Written from the "tempKey" field of answer 111.
	 */
	public void setTempKey(String key) { put("tempKey", key); }

	public boolean isAutoLogin() { return prefs.getBoolean("autoLogin", false); }
	public void setAutoLogin(boolean autoLogin) { put("autoLogin", autoLogin); }

	public boolean isSessionActive() { return prefs.getBoolean("sessionActive", false); }
	public void setSessionActive(boolean active) { put("sessionActive", active); }

	public void setAppStarted(boolean started) { put("appStarted", started); }

	public void setTimestamp(long timestamp) { put("timestamp", timestamp); }

	// user
	public String getUserId() { return prefs.getString("userId", null); }
	/**
	 * Written from answers 110, 120 and 121, but only when the answer contains "userId", so an
	 * answer without it leaves the old id in place.
	 */
	public void setUserId(String userId) { put("userId", userId); }

	public String getUserName() { return prefs.getString("userName", null); }
	public void setUserName(String userName) { put("userName", userName); }

	public String getPassword() { return prefs.getString("password", null); }
	public void setPassword(String password) { put("password", password); }

	public String getLocationId() { return prefs.getString("locationId", null); }
	/**
	 * Written from answer 121 only when it contains "locationId".
	 */
	public void setLocationId(String locationId) { put("locationId", locationId); }

	public String getSignatureId(String terms) { return prefs.getString("signatureId." + terms, null); }
	/**
	 * One key per terms name, for example terms "privacy" is kept under "signatureId.privacy";
	 * answer 135 writes one such key per item of its "terms" array.
	 */
	public void setSignatureId(String terms, String signatureId) { put("signatureId." + terms, signatureId); }

	/**
	 * doubleToLongBits keeps the exact value, so 51.5 stored here comes back as exactly 51.5
	 * through getLatitude; the key carries the user id, so each user has a separate home point.
	 */
	public void setLatitude(String userId, double latitude) { put("latitude." + userId, Double.doubleToLongBits(latitude)); }
	public void setLongitude(String userId, double longitude) { put("longitude." + userId, Double.doubleToLongBits(longitude)); }

	// this phone as a device
	public String getDeviceId(String userId) { return prefs.getString("deviceId." + userId, null); }
	/**
	 * The user id is part of the key, so after a change of user this reads null until that user's
	 * own id is set.
	 */
	public void setDeviceId(String userId, String deviceId) { put("deviceId." + userId, deviceId); }

	public String getEspToken() { return prefs.getString("espToken", null); }
	public void setEspToken(String token) { put("espToken", token); }

	public boolean isDeviceRegistered() { return prefs.getBoolean("deviceRegistered", false); }
	public void setDeviceRegistered(boolean registered) { put("deviceRegistered", registered); }

	public String getPushToken() { return prefs.getString("pushToken", null); }
	public void setPushToken(String token) { put("pushToken", token); }

	/**
	 * Returns "GCM" when nothing is stored under pushPlatform.
	 */
	public String getPushPlatform() { return prefs.getString("pushPlatform", "GCM"); }

	public boolean isCameraMode() { return prefs.getBoolean("cameraMode", false); }
	public boolean isCameraRunning() { return prefs.getBoolean("cameraRunning", false); }

	public boolean isLintAlertSetupPending() { return prefs.getBoolean("lintAlertSetupPending", false); }
	public void setLintAlertSetupPending(boolean pending) { put("lintAlertSetupPending", pending); }

	// devices
	public long getDefaultDateTime() { return prefs.getLong("defaultDateTime", 0L); }
	/**
	 * 0 is returned until a time has been set.
	 */
	public void setDefaultDateTime(long time) { put("defaultDateTime", time); }

	public String getCameraDeviceId(String userId) { return prefs.getString("cameraDeviceId." + userId, null); }

	public void setLocalCameraName(String name) { put("localCameraName", name); }

	public void setHiddenDeviceId(String deviceId) { put("hiddenDeviceId", deviceId); }

	public boolean isLoggedOut() { return prefs.getBoolean("loggedOut", false); }
	public void setLoggedOut(boolean loggedOut) { put("loggedOut", loggedOut); }

	public boolean isUserChanged() { return prefs.getBoolean("userChanged", false); }
	public void setUserChanged(boolean changed) { put("userChanged", changed); }

	public boolean isNewUser() { return prefs.getBoolean("newUser", false); }
	public void setNewUser(boolean newUser) { put("newUser", newUser); }

	public boolean isLoginRequired() { return prefs.getBoolean("loginRequired", false); }
	public void setLoginRequired(boolean required) { put("loginRequired", required); }

	public String getDeviceIoHost() { return prefs.getString("deviceIoHost", null); }
	public void setDeviceIoHost(String host) { put("deviceIoHost", host); }

	public String getDeviceIoPort() { return prefs.getString("deviceIoPort", null); }
	public void setDeviceIoPort(String port) { put("deviceIoPort", port); }

	public String getDeviceIoSsl() { return prefs.getString("deviceIoSsl", null); }
	public void setDeviceIoSsl(String ssl) { put("deviceIoSsl", ssl); }

	// push messages and notification history
	public java.util.Set<String> getAllKeys() { return prefs.getAll().keySet(); }

	public boolean isPushRegistered() { return prefs.getBoolean("pushRegistered", false); }
	public void setPushRegistered(boolean registered) { put("pushRegistered", registered); }

	public boolean isAlertPending() { return prefs.getBoolean("alertPending", false); }
	public void setAlertPending(boolean pending) { put("alertPending", pending); }

	public int getBadgeTotal(String userId) { return prefs.getInt("badgeTotal." + userId, 0); }
	/**
	 * Ints are written with an inline editor because the put overloads take only strings, booleans
	 * and longs.
	 */
	public void setBadgeTotal(int total, String userId) { prefs.edit().putInt("badgeTotal." + userId, total).apply(); }

	public int getBadgeCount(String type, String userId) { return prefs.getInt("badgeCount." + type + "." + userId, 0); }
	/**
	 * The key joins type then user, so type "alerts" for user "7" lives under
	 * "badgeCount.alerts.7"; counts of different types and users never overwrite each other.
	 */
	public void setBadgeCount(String type, int count, String userId) { prefs.edit().putInt("badgeCount." + type + "." + userId, count).apply(); }

	public boolean isAutoReplayDisabled() { return prefs.getBoolean("autoReplayDisabled", false); }
	public void setAutoReplayDisabled(boolean disabled) { put("autoReplayDisabled", disabled); }

	// geofencing (the home point is the one setLatitude/setLongitude keep)
	public double getLatitude(String userId) { return Double.longBitsToDouble(prefs.getLong("latitude." + userId, Double.doubleToLongBits(0.0))); }
	/**
	 * An unset coordinate falls back to the bits of 0.0, which decode to 0.0, so an unknown home
	 * point and one at 0.0 read the same.
	 */
	public double getLongitude(String userId) { return Double.longBitsToDouble(prefs.getLong("longitude." + userId, Double.doubleToLongBits(0.0))); }

	public boolean isGeofencingEnabled(String userId) { return prefs.getBoolean("geofencingEnabled." + userId, false); }
	/**
	 * Per user; false until turned on for that user.
	 */
	public void setGeofencingEnabled(String userId, boolean enabled) { put("geofencingEnabled." + userId, enabled); }

	public boolean isDefaultLocation(String userId) { return prefs.getBoolean("defaultLocation." + userId, false); }
	/**
	 * Per user, under "defaultLocation." plus the id.
	 */
	public void setDefaultLocation(String userId, boolean isDefault) { put("defaultLocation." + userId, isDefault); }

	public String getSystemPropertyValue(String name) { return prefs.getString("systemProperty." + name, null); }
	/**
	 * Answer 200 writes its "name" and "value" fields here, so the property name forms the key
	 * after "systemProperty.".
	 */
	public void setSystemPropertyValue(String name, String value) { put("systemProperty." + name, value); }

	public String getTimeFormat(String userId) { return prefs.getString("timeFormat." + userId, null); }
	/**
	 * Per user; null until a format is chosen.
	 */
	public void setTimeFormat(String userId, String format) { put("timeFormat." + userId, format); }

	public String getCurrencyCode() { return prefs.getString("currencyCode", null); }
	public void setCurrencyCode(String code) { put("currencyCode", code); }

	// monitoring setup (the step mirrors the user-proSecurity.OOBEMarker property)
	public int getSetupStep() { return prefs.getInt("setupStep", 0); }
	/**
	 * 0 until a step is stored.
	 */
	public void setSetupStep(int step) { prefs.edit().putInt("setupStep", step).apply(); }

	/**
	 * Defaults to true, so a contact is asked for until this is set to false.
	 */
	public boolean isAddContactNeeded() { return prefs.getBoolean("addContactNeeded", true); }
	public void setAddContactNeeded(boolean needed) { put("addContactNeeded", needed); }

	public long getLastUnlockTime() { return prefs.getLong("lastUnlockTime", 0L); }
	/**
	 * 0 until the first stored unlock.
	 */
	public void setLastUnlockTime(long time) { put("lastUnlockTime", time); }

	public String getNumericCode() { return prefs.getString("numericCode", null); }
	public void setNumericCode(String code) { put("numericCode", code); }

	public String getDuressCode() { return prefs.getString("duressCode", null); }
	public void setDuressCode(String code) { put("duressCode", code); }

	// this phone as a camera
	public void setCameraRunning(boolean running) { put("cameraRunning", running); }

	public int getVideoCount() { return prefs.getInt("videoCount", 0); }
	/**
	 * Reads the current count and writes it plus one, so a count of 4 becomes 5; the first upload
	 * takes the default 0 to 1.
	 */
	public void onVideoUploaded() { prefs.edit().putInt("videoCount", getVideoCount() + 1).apply(); }

	public int getRecordCheckInterval() { return prefs.getInt("recordCheckInterval", 5); }
	/**
	 * Defaults to 5 until a value is stored.
	 */
	public void setRecordCheckInterval(int seconds) { prefs.edit().putInt("recordCheckInterval", seconds).apply(); }

	// adding devices
	public boolean isExitRequested() { return prefs.getBoolean("exitRequested", false); }
	/**
	 * False until a screen sets it.
	 */
	public void setExitRequested(boolean requested) { put("exitRequested", requested); }

	public boolean isDeviceRegistrationFailed() { return prefs.getBoolean("deviceRegistrationFailed", false); }
	public void setDeviceRegistrationFailed(boolean failed) { put("deviceRegistrationFailed", failed); }

	public String getElectricRate() { return prefs.getString("electricRate", null); }
	public void setElectricRate(String rate) { put("electricRate", rate); }

	/** The row of the device's goal list the user chose last (0 until one is chosen). */
	public int getSelectedGoalIndex(String deviceId) { return prefs.getInt("selectedGoalIndex." + deviceId, 0); }
	/**
	 * Kept per device, so each device remembers its own chosen row.
	 */
	public void setSelectedGoalIndex(String deviceId, int index) { prefs.edit().putInt("selectedGoalIndex." + deviceId, index).apply(); }

	/** The port of the server URL: the one it names, else 443 for https and 80 for http. */
	public String getServerPort() {
		// No URL stored means no port to report.
		String url = getServerUrl();
		if (url == null) return null;
		// URI.create throws IllegalArgumentException for text it cannot parse, so a malformed
		// stored URL fails here rather than returning a port.
		java.net.URI uri = java.net.URI.create(url);
		return String.valueOf(uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80);
	}

	/** Where the IP camera search looks for a camera on the LAN (its public address); unset, the search fails. */
	public String getLanCameraHost() { return prefs.getString("lanCameraHost", null); }
	/**
	 * Setting null removes the key and the getter returns null.
	 */
	public void setLanCameraHost(String host) { put("lanCameraHost", host); }
	/** An address on the energy meter's network, whose subnet its search scans; unset, the phone's own address. */
	public String getEnergyMeterScanAddress() { return prefs.getString("energyMeterScanAddress", null); }
	/**
	 * Setting null removes the key and the getter returns null.
	 */
	public void setEnergyMeterScanAddress(String address) { put("energyMeterScanAddress", address); }

	// settings, modes and the keypad
	public boolean isIdentityLockEnabled() { return prefs.getBoolean("identityLockEnabled", false); }
	/**
	 * False until the user turns the lock on.
	 */
	public void setIdentityLockEnabled(boolean enabled) { put("identityLockEnabled", enabled); }

	public boolean isPermissionAccepted(String userId, String permission) { return prefs.getBoolean("permissionAccepted." + permission + "." + userId, false); }
	/**
	 * The key joins permission then user, so a permission accepted by one user stays unaccepted
	 * for another.
	 */
	public void setPermissionAccepted(String userId, String permission, boolean accepted) { put("permissionAccepted." + permission + "." + userId, accepted); }

	/** True while the user's home coordinates are both 0, as a reset of the help overlays leaves them. */
	public boolean isHomeLocationUnset(String userId) { return getLatitude(userId) == 0.0 && getLongitude(userId) == 0.0; }

	public String getFirstName() { return prefs.getString("firstName", null); }
	/**
	 * Plain text under one key shared by every user.
	 */
	public void setFirstName(String firstName) { put("firstName", firstName); }

	public String getLastName() { return prefs.getString("lastName", null); }
	/**
	 * Plain text under one key shared by every user.
	 */
	public void setLastName(String lastName) { put("lastName", lastName); }

	public boolean isPasswordChanged() { return prefs.getBoolean("passwordChanged", false); }
	public void setPasswordChanged(boolean changed) { put("passwordChanged", changed); }

	public boolean isAccountUpdated() { return prefs.getBoolean("accountUpdated", false); }
	public void setAccountUpdated(boolean updated) { put("accountUpdated", updated); }

	public boolean isUserDataLoaded() { return prefs.getBoolean("userDataLoaded", false); }
	/**
	 * False until data has been marked loaded.
	 */
	public void setUserDataLoaded(boolean loaded) { put("userDataLoaded", loaded); }

	// help overlays: each shows until dismissed; resetting them in the settings shows them again
	public boolean shouldShowModesHelpOverlay() { return prefs.getBoolean("showModesHelpOverlay", true); }
	/**
	 * Stored as showModesHelpOverlay; absent means true, so the overlay shows until this is set to
	 * false.
	 */
	public void setShowModesHelpOverlay(boolean show) { put("showModesHelpOverlay", show); }

	public boolean shouldShowDashboardOverlay() { return prefs.getBoolean("showDashboardOverlay", true); }
	/**
	 * Absent means true, so the overlay shows until set to false.
	 */
	public void setShowDashboardOverlay(boolean show) { put("showDashboardOverlay", show); }

	public boolean shouldShowDeviceOverlay() { return prefs.getBoolean("showDeviceOverlay", true); }
	/**
	 * Absent means true.
	 */
	public void setShowDeviceOverlay(boolean show) { put("showDeviceOverlay", show); }

	public boolean shouldShowCameraOverlay() { return prefs.getBoolean("showCameraOverlay", true); }
	/**
	 * Absent means true.
	 */
	public void setShowCameraOverlay(boolean show) { put("showCameraOverlay", show); }

	public boolean shouldShowTimelineOverlay() { return prefs.getBoolean("showTimelineOverlay", true); }
	/**
	 * Absent means true.
	 */
	public void setShowTimelineOverlay(boolean show) { put("showTimelineOverlay", show); }

	public boolean shouldShowRulesOverlay() { return prefs.getBoolean("showRulesOverlay", true); }
	/**
	 * Absent means true.
	 */
	public void setShowRulesOverlay(boolean show) { put("showRulesOverlay", show); }

	public boolean shouldShowWelcome() { return prefs.getBoolean("showWelcome", true); }
	/**
	 * Absent means true, so the welcome shows until set to false.
	 */
	public void setShowWelcome(boolean show) { put("showWelcome", show); }

	public boolean isOverlaysDismissed() { return prefs.getBoolean("overlaysDismissed", false); }
	/**
	 * False until set.
	 */
	public void setOverlaysDismissed(boolean dismissed) { put("overlaysDismissed", dismissed); }

	// devices tab (helper-A)
	public void setCameraDeviceId(String userId, String deviceId) { put("cameraDeviceId." + userId, deviceId); }

	public String getCameraDescription() { return prefs.getString("cameraDescription", null); }
	/**
	 * One description under a single key shared by every user.
	 */
	public void setCameraDescription(String description) { put("cameraDescription", description); }

	public int getCameraDeviceType() { return prefs.getInt("cameraDeviceType", 0); }
	/**
	 * Ints go through an inline editor; 0 until a type is stored.
	 */
	public void setCameraDeviceType(int type) { prefs.edit().putInt("cameraDeviceType", type).apply(); }

	/**
	 * Unlike most text getters here, the default is an empty string rather than null.
	 */
	public String getLocalCameraName() { return prefs.getString("localCameraName", ""); }

	public boolean isRefreshRequired() { return prefs.getBoolean("refreshRequired", false); }
	/**
	 * False until set.
	 */
	public void setRefreshRequired(boolean required) { put("refreshRequired", required); }

	/** True while a viewer of a camera is open, so the devices tab reopens it. */
	public boolean isViewerRunning() { return prefs.getBoolean("viewerRunning", false); }
	/**
	 * False until set.
	 */
	public void setViewerRunning(boolean running) { put("viewerRunning", running); }

	public boolean isSilentUpdate() { return prefs.getBoolean("silentUpdate", false); }
	public void setSilentUpdate(boolean silent) { put("silentUpdate", silent); }

	/** The camera a viewer showed last. */
	public String getLastDeviceId() { return prefs.getString("lastDeviceId", null); }
	/**
	 * A single key, so each call replaces the previous camera.
	 */
	public void setLastDeviceId(String deviceId) { put("lastDeviceId", deviceId); }

	public String getLastDeviceDescription() { return prefs.getString("lastDeviceDescription", null); }
	/**
	 * Paired with the last device id but stored separately, so the two can be set apart.
	 */
	public void setLastDeviceDescription(String description) { put("lastDeviceDescription", description); }

	public int getLastDeviceType() { return prefs.getInt("lastDeviceType", 0); }
	/**
	 * 0 until a type is stored.
	 */
	public void setLastDeviceType(int type) { prefs.edit().putInt("lastDeviceType", type).apply(); }

	public boolean isDeviceAdded() { return prefs.getBoolean("deviceAdded", false); }
	public void setDeviceAdded(boolean added) { put("deviceAdded", added); }

	public boolean isCommandPending() { return prefs.getBoolean("commandPending", false); }
	public void setCommandPending(boolean pending) { put("commandPending", pending); }

	/** When a device last reported the named parameter. */
	public String getParameterTimestamp(String name) { return prefs.getString("parameterTimestamp." + name, null); }
	/**
	 * One key per parameter name, after "parameterTimestamp.".
	 */
	public void setParameterTimestamp(String name, String timestamp) { put("parameterTimestamp." + name, timestamp); }

	public String getDeviceFirmware(String deviceId) { return prefs.getString("deviceFirmware." + deviceId, null); }
	/**
	 * One key per device id, after "deviceFirmware.".
	 */
	public void setDeviceFirmware(String deviceId, String firmware) { put("deviceFirmware." + deviceId, firmware); }

	/** The camera opened last from the device list. */
	public String getCurrentDeviceId() { return prefs.getString("currentDeviceId", null); }
	public void setCurrentDeviceId(String deviceId) { put("currentDeviceId", deviceId); }

	public int getCurrentDeviceType() { return prefs.getInt("currentDeviceType", 0); }
	/**
	 * 0 until a type is stored.
	 */
	public void setCurrentDeviceType(int type) { prefs.edit().putInt("currentDeviceType", type).apply(); }

	public String getRemoteCameraName() { return prefs.getString("remoteCameraName", null); }
	public void setRemoteCameraName(String name) { put("remoteCameraName", name); }

	/** Device pages come from the server's product UI instead of the app's bundled pages. */
	public boolean isProductUiEnabled() { return prefs.getBoolean("productUiEnabled", false); }
	/**
	 * False until turned on.
	 */
	public void setProductUiEnabled(boolean enabled) { put("productUiEnabled", enabled); }

	public String getCurrencyCountry() { return prefs.getString("currencyCountry", null); }
	public void setCurrencyCountry(String country) { put("currencyCountry", country); }

	/** One country of the country list by its index: key "3name", "3symbol", "3code". */
	public String getStoredCountryName(String key) { return prefs.getString("country." + key, null); }
	/**
	 * The three country setters share the "country." prefix and differ only through the caller's
	 * key, for example index 3's name under "country.3name"; whichever getter is called, it reads
	 * whatever was stored under that key.
	 */
	public void setStoredCountryName(String key, String name) { put("country." + key, name); }

	public String getStoredCurrencySymbol(String key) { return prefs.getString("country." + key, null); }
	/**
	 * Same prefix as the name setter; the caller's key decides which field is meant.
	 */
	public void setStoredCurrencySymbol(String key, String symbol) { put("country." + key, symbol); }

	public String getStoredCurrencyCode(String key) { return prefs.getString("country." + key, null); }
	/**
	 * Same prefix as the name setter; the caller's key decides which field is meant.
	 */
	public void setStoredCurrencyCode(String key, String code) { put("country." + key, code); }

	/** The robot found last, by its Bluetooth address. */
	public android.bluetooth.BluetoothDevice getRobotDevice() {
		// Only the Bluetooth address is stored, not the device object.
		String address = prefs.getString("robotDevice", null);
		// getDefaultAdapter returns null on hardware without Bluetooth.
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		// Null when no address is stored or there is no adapter; otherwise a device object for the
		// stored address.
		return address == null || adapter == null ? null : adapter.getRemoteDevice(address);
	}
	/**
	 * Stores the address only; a null device stores null, which removes the key so getRobotDevice
	 * then returns null.
	 */
	public void setRobotDevice(android.bluetooth.BluetoothDevice device) { put("robotDevice", device == null ? null : device.getAddress()); }

	public boolean isRobotPaired() { return prefs.getBoolean("robotPaired", false); }
	/**
	 * False until pairing is recorded.
	 */
	public void setRobotPaired(boolean paired) { put("robotPaired", paired); }

	/** Whether the user still has to give a first and last name (friends screens). */
	public boolean isNameChangeRequired() { return prefs.getBoolean("nameChangeRequired", false); }
	/**
	 * False until set.
	 */
	public void setNameChangeRequired(boolean required) { put("nameChangeRequired", required); }

	public boolean shouldShowGeofencingHelp() { return prefs.getBoolean("showGeofencingHelp", true); }
	/**
	 * Absent means true, so the help shows until set to false.
	 */
	public void setShowGeofencingHelp(boolean show) { put("showGeofencingHelp", show); }

	/** A flag under a caller's key (the viewers set "<deviceId>setCameraParam" once a camera's settings arrived). */
	public boolean getFlag(String key) { return prefs.getBoolean(key, false); }
	/**
	 * The value comes before the key here, and the caller's key is used as is with no prefix.
	 */
	public void setFlag(boolean value, String key) { put(key, value); }

	/** Whether a viewer is showing a camera's stream. */
	public boolean isStreamingActive() { return prefs.getBoolean("streamingActive", false); }
	/**
	 * False until a viewer sets it.
	 */
	public void setStreamingActive(boolean active) { put("streamingActive", active); }
}
