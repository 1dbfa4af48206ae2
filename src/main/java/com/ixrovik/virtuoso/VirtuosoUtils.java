package com.ixrovik.virtuoso;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Facts about this phone and app that requests carry.
 */
public class VirtuosoUtils {

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** A random id made on first use and kept for the life of the installation. */
	public static synchronized String getDeviceUuid(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("device", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", uuid).apply();
		}
		return uuid;
	}

	public static String getAppVersion() {
		Context context = AppConfig.getInstance().getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getUserAgent(Context context) {
		return AppConfig.getInstance().getBundleName() + "/" + getAppVersion() + " (Android " + Build.VERSION.RELEASE + "; " + getDeviceModel() + ")";
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) AppConfig.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Adds the phone's language to a web page URL that already has a query. */
	public static void appendUrlParameters(StringBuilder url) {
		url.append("&lang=").append(java.util.Locale.getDefault().getLanguage());
	}

	private static com.ixrovik.presencepro.helpers.LocalDatabase localDatabase = null;

	/** The notification history database of the running app, made on first use. */
	public static synchronized com.ixrovik.presencepro.helpers.LocalDatabase getLocalDatabase(Context context) {
		if (localDatabase == null || localDatabase.getContext() != context.getApplicationContext()) {
			localDatabase = new com.ixrovik.presencepro.helpers.LocalDatabase(context.getApplicationContext());
		}
		return localDatabase;
	}

	/** Density-independent pixels to whole screen pixels. */
	public static int dpToPx(Context context, double dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
	}

	/** True on a screen of the large size class or bigger. */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
				>= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** How long ago the date was, in words ("5 minutes ago"); empty for no date. */
	public static String getTimeAgo(java.util.Date date, Context context) {
		if (date == null) {
			return "";
		}
		return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/** This phone's Wi-Fi MAC address as Android reports it. */
	public static String getMacAddress(Context context) {
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	/** The symbol of the stored currency, or of this phone's locale when none is stored. */
	public static String getCurrencySymbol() {
		String code = AppConfig.getInstance().getPrefs().getCurrencyCode();
		try {
			return code == null ? java.util.Currency.getInstance(java.util.Locale.getDefault()).getSymbol() : java.util.Currency.getInstance(code).getSymbol();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE, ...) of the active network, or -1 when there is none. */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	public static boolean isWifiConnected(Context context) {
		return getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
	}

	/** The digits of the text in order, e.g. "v6.01b" gives "601". */
	public static String extractDigits(String text) {
		StringBuilder digits = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (Character.isDigit(c)) digits.append(c);
		}
		return digits.toString();
	}

	/** The text shown for a server result code: 2 means the user's key is no longer good and a new sign-in is needed. */
	public static String getErrorMessage(int resultCode) {
		Context context = AppConfig.getInstance().getContext();
		return resultCode == 2 ? context.getString(com.jupiter.myplace.R.string.error_session_expired)
				: context.getString(com.jupiter.myplace.R.string.error_server_result, resultCode);
	}

	/** The operating system name web pages are told, with the release after it when one is given. */
	public static String getDeviceOs(String release) {
		return release == null ? "Android" : "Android " + release;
	}

	/** Forgets the signed-in session the store keeps: the user key, the temp key and the session flag. */
	public static void clearSession() {
		com.ixrovik.virtuoso.util.PreferenceStore prefs = AppConfig.getInstance().getPrefs();
		prefs.setApiKey(null);
		prefs.setTempKey(null);
		prefs.setSessionActive(false);
	}

	/** True unless a foreground process of the app holds the package. */
	public static boolean isAppInBackground(Context context, String packageName) {
		android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.pkgList != null
						&& java.util.Arrays.asList(process.pkgList).contains(packageName)) {
					return false;
				}
			}
		}
		return true;
	}

	/** The date and time as the phone shows them, e.g. "3/14/24 2:05 PM". */
	public static String formatDate(java.util.Date date, Context context) {
		return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
				+ android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	/** True when the GPS or the network location provider is on. */
	public static boolean isLocationEnabled(Context context) {
		android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
	}

	/** After a failed page load: tells the user when the phone has no connection. */
	public static void handleNetworkError(android.app.Activity activity) {
		if (!isNetworkAvailable()) {
			com.ixrovik.presencepro.CommonDialogs.showErrorDialog(activity, 4);
		}
	}
}
