package com.prinevia.sdk;

/**
 * The content of one cache file, posted as it is.
 */
public class CacheEntry {
	private final String content;

	public CacheEntry(String content) {
		this.content = content;
	}

	public String getBaseUrl() {
		return BaseApi.apiHost + "/api/log/upload.htm";
	}

	@Override
	public String toString() {
		return content;
	}
}
