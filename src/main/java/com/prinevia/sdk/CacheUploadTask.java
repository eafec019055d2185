/*
 * Uploads every request file cached on disk and removes each one after its upload returns. For
 * each file from FileUtils.getCacheFiles, the content is parsed into a CacheEntry, posted to that
 * entry's own base URL with the entry's string form as the body, then deleted.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * 上传本地缓存的请求文件，上传后删除文件
 */
public class CacheUploadTask extends BaseAsyncTask<Object, Void, Void> {
	private static final String TAG = CacheUploadTask.class.getName();

	public CacheUploadTask(Context context) {
		super(context);
	}

	@Override
	protected Void doRequest(Object... params) throws IOException, JSONException, ApiException {
		return uploadPendingFiles(params);
	}

	protected Void uploadPendingFiles(Object... params) throws IOException, JSONException, ApiException {
		File[] files = FileUtils.getCacheFiles(context);
		// A null or empty file list means nothing is sent and the task returns null.
		if (files != null && files.length > 0) {
			for (File file : files) {
				String content = NetworkUtils.readFile(file.getAbsolutePath());
				CacheEntry entry = new CacheEntry(content);
				HttpClient.getInstance().post(context, entry.getBaseUrl(), entry.toString());
				// Deleting only after post returns means a throwing upload stops the loop and
				// keeps this file and all later files for another run.
				boolean isDeleted = file.delete();
				DebugUtils.log(TAG, "delete file:" + file.getAbsolutePath() + " " + isDeleted);
			}
		}
		return null;
	}
}
