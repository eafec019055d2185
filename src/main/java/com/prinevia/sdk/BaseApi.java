/*
 * Shared base for API requests: it keeps the service hosts in static mutable fields and builds a
 * request URL from a subclass's base URL and its parameter list.
 */
package com.prinevia.sdk;

import android.net.Uri;

import com.prinevia.bean.IBean;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.Environment;

import java.util.List;

import org.apache.http.NameValuePair;

public abstract class BaseApi implements IBean {
	public static String apiHost = "https://open.paysdk.example";
	public static String coreHost = "https://core.paysdk.example";
	public static String consoleHost = "https://console.paysdk.example";
	public static String monitorUrl = "https://monitor.paysdk.example/monitor/error";

	/**
	 * Switches only the api, core and console hosts, and only when the environment is SANDBOX;
	 * monitorUrl is left as is, and nothing here switches the hosts back.
	 */
	public static void applySandboxHosts() {
		if (PrineVia.getInstance().getEnvironment() == Environment.SANDBOX) {
			apiHost = "https://api-staging.paysdk.example";
			coreHost = "https://order-staging.paysdk.example";
			consoleHost = "https://api-staging.paysdk.example";
		}
	}

	@Override
	public String toUrl() {
		Uri.Builder b = new Uri.Builder();
		b = b.encodedPath(getBaseUrl());
		// Each pair is appended in list order with its name and value encoded, so a value "a b" is
		// sent as "a%20b".
		for (NameValuePair nvp : getHttpParams()) {
			b = b.appendQueryParameter(nvp.getName(), nvp.getValue());
		}
		return b.toString();
	}

	@Override
	public abstract List<NameValuePair> getHttpParams();

	@Override
	public abstract String getBaseUrl();
}
