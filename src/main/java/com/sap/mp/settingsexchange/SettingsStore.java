/*
 * Keeps one process-wide set of device, push, credential, connection and logging settings that the
 * settings exchange code reads and updates. getInstance creates the single instance lazily.
 * readSettingsFromString fills it from a JSON string and marks it initialized only when every key
 * parsed. getJSonFormattedSettings writes the same seventeen keys back out, so its output can be
 * read in again. updateSettingsJson stores such a snapshot in settingsJSonString, and later setter
 * calls do not refresh it.
 */
package com.sap.mp.settingsexchange;

import android.content.Context;
import android.util.Log;

import com.sap.mp.cordova.plugins.core.LoggerSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {

	private String deviceType;
	private String deviceModel;
	private String deviceToken;
	private String gcmSenderId;
	private boolean pushEnabled;
	private boolean badgeEnabled;
	private boolean soundEnabled;
	private boolean alertEnabled;
	private String applicationId;
	private String userName;
	private String password;
	private String baseUrl;
	private String applicationConnectionId;
	private String secConfig;
	/**
	 * False from creation in getInstance and after a failed parse; true only after
	 * readSettingsFromString reads every key.
	 */
	private boolean isInitialized;
	/**
	 * Besides readSettingsFromString, ListenerHelper overwrites uploadLog and loglevel from server
	 * responses.
	 */
	private boolean uploadLog;
	private String loglevel;
	private boolean sslEnabled;
	private static String LOGGERTAG = "SMP_SETTINGS_STORE";

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public boolean isBadgeEnabled() {
		return badgeEnabled;
	}

	public void setBadgeEnabled(boolean badgeEnabled) {
		this.badgeEnabled = badgeEnabled;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public boolean isAlertEnabled() {
		return alertEnabled;
	}

	public void setAlertEnabled(boolean alertEnabled) {
		this.alertEnabled = alertEnabled;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getApplicationConnectionId() {
		return applicationConnectionId;
	}

	public void setApplicationConnectionId(String applicationConnectionId) {
		this.applicationConnectionId = applicationConnectionId;
	}

	public String getSecConfig() {
		return secConfig;
	}

	public void setSecConfig(String secConfig) {
		this.secConfig = secConfig;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

	public void setUploadLog(boolean enabled) {

		this.uploadLog = enabled;
	}

	public boolean getUploadLog() {
		return this.uploadLog;
	}

	public void setLogLevel(String level) {
		this.loglevel = level;
	}

	public String getLogLevel() {
		return this.loglevel;

	}

	public void setSslEnabled(boolean val) {
		this.sslEnabled = val;
	}

	public boolean getSslEnabled() {
		return this.sslEnabled;

	}

	public void setSettingsJSonString(String jsonString) {
		this.settingsJSonString = jsonString;
	}

	public String getSettingsJSonString() {
		return this.settingsJSonString;
	}

	private static SettingsStore theSettingInstance = null;
	private Context context;
	/**
	 * Cached JSON text, filled by updateSettingsJson or setSettingsJSonString and never rebuilt
	 * automatically when a field changes.
	 */
	private String settingsJSonString;

	/**
	 * The constructor is public, so an instance built here is separate from the one getInstance
	 * shares.
	 */
	public SettingsStore(Context ctx) {
		context = ctx;
	}

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards; ctx
	 * is used only on that first call, so later calls with a different context still get the
	 * original one.
	 */
	public static SettingsStore getInstance(Context ctx) {
		if (theSettingInstance == null) {
			theSettingInstance = new SettingsStore(ctx);
			theSettingInstance.isInitialized = false;
		}

		return theSettingInstance;
	}
	
	/**
	 * Package-private; rebuilds the JSON from the current fields and caches it, so
	 * settingsJSonString matches the fields only as of this call.
	 */
	void updateSettingsJson() {
		String content  = getJSonFormattedSettings();
		setSettingsJSonString(content);
	}

	/**
	 * Reads the seventeen keys in a fixed order. getString throws JSONException for a missing key
	 * or unparsable text, which ends the method with isInitialized false. Fields assigned before
	 * the failing key keep their new values, so a partial read leaves a mix of old and new
	 * settings.
	 */
	public void readSettingsFromString(String jsonString) {

		try {
			JSONObject jsonobject = new JSONObject(jsonString);
			// Keys must match exactly in case, e.g. "AndroidGcmSenderId", "baseURL", "uploadlog"
			// and "keySSLEnabled", the same spellings getJSonFormattedSettings writes.
			String deviceType = jsonobject.getString("deviceType");
			setDeviceType(deviceType);
			String deviceModel = jsonobject.getString("deviceModel");
			setDeviceModel(deviceModel);
			String deviceToken = jsonobject.getString("deviceToken");
			setDeviceToken(deviceToken);
			String gcmSenderId = jsonobject.getString("AndroidGcmSenderId");
			setGcmSenderId(gcmSenderId);
			// Each flag, here and for uploadlog and keySSLEnabled, is true only for a
			// case-insensitive "true": "TRUE" gives true, while "yes" or "1" gives false.
			String pushEnabled = jsonobject.getString("pushEnabled");
			if (pushEnabled.equalsIgnoreCase("true")) {
				setPushEnabled(true);
			} else {
				setPushEnabled(false);
			}

			String badgeEnabled = jsonobject.getString("badgeEnabled");
			if (badgeEnabled.equalsIgnoreCase("true")) {
				setBadgeEnabled(true);
			} else {
				setBadgeEnabled(false);
			}
			String soundEnabled = jsonobject.getString("soundEnabled");

			if (soundEnabled.equalsIgnoreCase("true")) {
				setSoundEnabled(true);
			} else {
				setSoundEnabled(false);
			}

			String alertEnabled = jsonobject.getString("alertEnabled");
			if (alertEnabled.equalsIgnoreCase("true")) {
				setAlertEnabled(true);
			} else {
				setAlertEnabled(false);
			}

			String applicationId = jsonobject.getString("applicationId");
			setApplicationId(applicationId);

			String userName = jsonobject.getString("userName");
			setUserName(userName);
			String password = jsonobject.getString("password");
			setPassword(password);
			String baseURL = jsonobject.getString("baseURL");
			setBaseUrl(baseURL);
			String applicationConnectionId = jsonobject
					.getString("applicationConnectionId");
			setApplicationConnectionId(applicationConnectionId);
			String secConfig = jsonobject.getString("secConfig");
			setSecConfig(secConfig);

			String uploadLog = jsonobject.getString("uploadlog");
			if (uploadLog.equalsIgnoreCase("true")) {
				setUploadLog(true);
			} else {
				setUploadLog(false);
			}

			String sslEnabled = jsonobject.getString("keySSLEnabled");
			if (sslEnabled.equalsIgnoreCase("true")) {
				setSslEnabled(true);
			} else {
				setSslEnabled(false);
			}

			String logLevel = jsonobject.getString("loglevel");
			setLogLevel(logLevel);
			jsonString = jsonString.concat(",\"loglevel\":\""
					+ getLogLevel() + "\"");

		} catch (JSONException e) {

			// Only a fixed text goes to logcat and the shared logger; the exception message is not
			// logged.
			Log.v("INFO: ", "The setting Exchange contains invalid information");
			LoggerSingleton.getInstance().d(LOGGERTAG,
					"The setting Exchange contains invalid information");
			setInitialized(false);
			return;

		}

		// Reached only when every getString call succeeded.
		setInitialized(true);

	}

	/**
	 * Builds the JSON by string concatenation. Values are quoted as JSON strings, and a null field
	 * appears as the quoted text "null". For example, deviceType "android" yields
	 * {"deviceType":"android",...}.
	 */
	public String getJSonFormattedSettings() {

		String jsonString = "{";
		jsonString = jsonString.concat("\"deviceType\":"
				+ JSONObject.quote(String.valueOf(getDeviceType())));
		jsonString = jsonString.concat(",\"deviceModel\":"
				+ JSONObject.quote(String.valueOf(getDeviceModel())));
		jsonString = jsonString.concat(",\"deviceToken\":"
				+ JSONObject.quote(String.valueOf(getDeviceToken())));
		jsonString = jsonString.concat(",\"AndroidGcmSenderId\":"
				+ JSONObject.quote(String.valueOf(getGcmSenderId())));
		// Flags are written as the quoted strings "true" or "false" rather than JSON booleans,
		// which is the form readSettingsFromString compares against.
		if (isPushEnabled()) {
			jsonString = jsonString.concat(",\"pushEnabled\":\"true\"");
		} else
			jsonString = jsonString.concat(",\"pushEnabled\":\"false\"");
		if (isBadgeEnabled()) {
			jsonString = jsonString.concat(",\"badgeEnabled\":\"true\"");
		} else
			jsonString = jsonString.concat(",\"badgeEnabled\":\"false\"");

		if (isSoundEnabled()) {
			jsonString = jsonString.concat(",\"soundEnabled\":\"true\"");
		} else
			jsonString = jsonString.concat(",\"soundEnabled\":\"false\"");

		if (isAlertEnabled()) {
			jsonString = jsonString.concat(",\"alertEnabled\":\"true\"");
		} else
			jsonString = jsonString.concat(",\"alertEnabled\":\"false\"");

		if (getUploadLog()) {
			jsonString = jsonString.concat(",\"uploadlog\":\"true\"");
		} else
			jsonString = jsonString.concat(",\"uploadlog\":\"false\"");

		if (sslEnabled) {
			jsonString = jsonString.concat(",\"keySSLEnabled\":\"true\"");
		} else
			jsonString = jsonString.concat(",\"keySSLEnabled\":\"false\"");

		// A null log level becomes the string "null" here, and reading this output back would
		// store that four-letter string rather than null.
		jsonString = jsonString.concat(",\"loglevel\":"
				+ JSONObject.quote(String.valueOf(getLogLevel())));

		jsonString = jsonString.concat(",\"applicationId\":"
				+ JSONObject.quote(String.valueOf(getApplicationId())));
		jsonString = jsonString.concat(",\"userName\":"
				+ JSONObject.quote(String.valueOf(getUserName())));
		jsonString = jsonString.concat(",\"password\":"
				+ JSONObject.quote(String.valueOf(getPassword())));
		jsonString = jsonString
				.concat(",\"applicationConnectionId\":"
						+ JSONObject.quote(String.valueOf(getApplicationConnectionId())));
		jsonString = jsonString.concat(",\"secConfig\":"
				+ JSONObject.quote(String.valueOf(getSecConfig())));
		jsonString = jsonString.concat(",\"baseURL\":"
				+ JSONObject.quote(String.valueOf(getBaseUrl())));
		// The result has no whitespace, e.g. {"deviceType":"android",...,"baseURL":"null"} when
		// the base URL is unset.
		jsonString = jsonString.concat("}");

		return jsonString;
	}

	/**
	 * Stored under the JSON key "AndroidGcmSenderId" in both reading and writing.
	 */
	public String getGcmSenderId() {
		return gcmSenderId;
	}

	public void setGcmSenderId(String gcmSenderId) {
		this.gcmSenderId = gcmSenderId;
	}

}
