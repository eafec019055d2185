/*
 * The caller fills the public fields. getBaseUrl gives the device-info endpoint under
 * BaseApi.apiHost, and toString writes all thirteen fields into one JSON object.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's details, posted as JSON by DeviceInfoTask.
 */
public class DeviceInfo {
	public String appId;
	public String deviceId;
	public String macAddress;
	public String imei;
	public String osVersion;
	public String countryIso;
	public String networkType;
	public String resolution;
	public String density;
	public String deviceModel;
	public String timeZone;
	public String mccMnc;
	public long timestamp;

	public String getBaseUrl() {
		return BaseApi.apiHost + "/api/device/info.htm";
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			// put with a null value removes the key, so unset string fields are left out of the
			// JSON instead of being written as null.
			json.put("appId", appId);
			json.put("deviceId", deviceId);
			json.put("macAddress", macAddress);
			json.put("imei", imei);
			json.put("osVersion", osVersion);
			json.put("countryIso", countryIso);
			json.put("networkType", networkType);
			json.put("resolution", resolution);
			json.put("density", density);
			json.put("deviceModel", deviceModel);
			json.put("timeZone", timeZone);
			json.put("mccMnc", mccMnc);
			json.put("timestamp", timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
