/*
 * Persists SDK settings and the current user's identity in one private SharedPreferences file,
 * through a singleton created on first use. Each setter opens an editor, writes one key and
 * commits synchronously. Each getter reads with a fixed default, so absent keys give an empty
 * string for text values and true for both flags.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SdkPreferences {
	
	private static final String TAG = SdkPreferences.class.getName();
	/**
	 * 偏好文件名称
	 */
	private static final String PREFERENCE_NAME = "com.mobogenie.paysdk.preference";


	private static final String PREF_KEY_LOG_LEVEL = "prinevia_log_level";
	private static final String PREF_KEY_USER_ID = "prinevia_user_id";
	private static final String PREF_KEY_USER_NAME = "prinevia_user_name";
	private static final String PREF_KEY_CHANNEL_TYPE = "prinevia_channel_type";
	private static final String PREF_KEY_CHANNEL_ID = "prinevia_channel_id";
	private static final String PREF_KEY_ISTEMP_USER = "prinevia_is_temp_user";
	private static final String PREF_KEY_LOGIN_ENABLED = "prinevia_login_enabled";
	private SharedPreferences preferences;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static SdkPreferences instance;

	public void setChannelType(String channelType) {
		// commit blocks until the write is stored; every setter below follows the same open, put
		// and commit pattern.
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString(PREF_KEY_CHANNEL_TYPE, channelType);
		editor.commit();
	}
	public void setChannelId(String channelId) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString(PREF_KEY_CHANNEL_ID, channelId);
		editor.commit();
	}
	public String getChannelId() {
		return this.preferences.getString(PREF_KEY_CHANNEL_ID, "");
	}
	public String getChannelType() {
		return this.preferences.getString(PREF_KEY_CHANNEL_TYPE, "");
	}
	public void setUserName(String userName) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString(PREF_KEY_USER_NAME, userName);
		editor.commit();
	}
	
	public String getUserName() {
		return this.preferences.getString(PREF_KEY_USER_NAME, "");
	}
	public void setUserId(String userId) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString(PREF_KEY_USER_ID, userId);
		editor.commit();
	}
	public void setTempUser(boolean isTemp) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putBoolean(PREF_KEY_ISTEMP_USER, isTemp);
		editor.commit();
	}
	public boolean isTempUser() {
		// A user with no stored flag counts as temporary until setTempUser(false) is called.
		return this.preferences.getBoolean(PREF_KEY_ISTEMP_USER, true);
	}
	/**
	 * Whether the card flow may offer the account login. On unless stored as false.
	 */
	public boolean isLoginEnabled() {
		return this.preferences.getBoolean(PREF_KEY_LOGIN_ENABLED, true);
	}
	public String getUserId() {
		// Returns an empty string when no id has been saved; BaseFragment.loadUserInfo treats that
		// as having no user.
		return this.preferences.getString(PREF_KEY_USER_ID, "");
	}
	public int getDefaultLogLevel() {
		return 2;
	}
	
	public void setLogLevel(int logLevel) {
		SharedPreferences.Editor editor = this.preferences.edit();
			editor.putInt(PREF_KEY_LOG_LEVEL, logLevel);
		editor.commit();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The context is used
	 * only to open the preferences file on the first call and is not kept, so later calls ignore
	 * their argument.
	 */
	public static synchronized SdkPreferences getInstance(Context context) {
		if (null == instance){
			LogUtils.d(context, "MoboPaySDKPreference getIns Context");
			instance = new SdkPreferences(context);
		}
		return instance;
	}

	private SdkPreferences(Context context) {
		this.preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	
}
