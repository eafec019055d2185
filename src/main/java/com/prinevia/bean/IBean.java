package com.prinevia.bean;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A request that can be sent: its URL, its params and the URL with the params appended.
 */
public interface IBean {
	String toUrl();

	List<NameValuePair> getHttpParams();

	String getBaseUrl();
}
