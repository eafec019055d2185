/*
 * Gathers device, network and display details into a DeviceInfo and posts its string form to the
 * URL that the DeviceInfo supplies, as a background task. doRequest delegates to uploadDeviceInfo,
 * which builds a fresh snapshot on every call and keeps it in the deviceInfo field for subclasses.
 * An empty server reply becomes a server-error ApiException; otherwise the task yields null.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.prinevia.paysdk.utils.Utils;

import java.io.IOException;

import org.json.JSONException;

public class DeviceInfoTask extends BaseAsyncTask<Object, Void, Void> {
	protected DeviceInfo deviceInfo;

	public DeviceInfoTask(Context c) {
		super(c);
	}

	@Override
	protected Void doRequest(Object... params) throws IOException, JSONException, ApiException {
		return uploadDeviceInfo(params);
	}

	protected Void uploadDeviceInfo(Object... params) throws IOException, JSONException, ApiException {
		deviceInfo = buildDeviceInfo();
		HttpClient client = HttpClient.getInstance();
		String json = client.post(context, deviceInfo.getBaseUrl(), deviceInfo.toString());
		if (TextUtils.isEmpty(json)) {
			throw new ApiException(ApiException.ErrorType.SERVER_ERROR);
		}
		return null;
	}

	private DeviceInfo buildDeviceInfo() {
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.appId = Utils.getAppId(context);
		deviceInfo.deviceId = Utils.getDeviceId(context);
		deviceInfo.macAddress = Utils.getMacAddress(context);
		deviceInfo.imei = Utils.getIMEI(context);
		deviceInfo.osVersion = Build.VERSION.RELEASE;
		deviceInfo.countryIso = Utils.getCountryIso(context, "");
		// "0" = offline, "1" = mobile, "2" = wifi
		if (NetworkUtils.isNetworkAvailable(context)) {
			// Wifi is only checked once some network is up, so a device with no network always
			// reports "0".
			if (NetworkUtils.isWifiConnected(context)) {
				deviceInfo.networkType = "2";
			} else {
				deviceInfo.networkType = "1";
			}
		} else {
			deviceInfo.networkType = "0";
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Height comes first, so a screen 1920 pixels tall and 1080 wide gives "1920*1080".
		deviceInfo.resolution = dm.heightPixels + "*" + dm.widthPixels;
		deviceInfo.density = String.valueOf(dm.density);
		deviceInfo.deviceModel = Build.BRAND + " " + Build.MODEL;
		deviceInfo.timeZone = Utils.getTimeZone();
		deviceInfo.timestamp = System.currentTimeMillis();
		deviceInfo.mccMnc = Utils.getMCCMNC(context);
		return deviceInfo;
	}
}
