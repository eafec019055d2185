package com.prinevia.sdk;

import android.content.Context;

import java.io.File;

/**
 * The SDK's file cache: the tracked events of finished payments wait here until CacheUploadTask
 * posts them.
 */
public class FileUtils {
	private static final String CACHE_DIR = "prinevia_cache";

	private static FileUtils instance;

	public static synchronized FileUtils getInstance() {
		if (instance == null) {
			instance = new FileUtils();
		}
		return instance;
	}

	/**
	 * Creates the cache folder; with upload set, posts the device info and the cached files.
	 */
	public void init(Context context, boolean upload) {
		getCacheDir(context).mkdirs();
		if (upload) {
			new DeviceInfoTask(context).execute();
			new CacheUploadTask(context).execute();
		}
	}

	/**
	 * Moves the tracked events into a new cache file; with upload set, posts the cached files now,
	 * else at the next init.
	 */
	public void clearCache(Context context, boolean upload) {
		File dir = getCacheDir(context);
		dir.mkdirs();
		NetworkUtils.writeFile(EventTracker.getInstance().takeEvents(),
				new File(dir, System.currentTimeMillis() + ".log").getAbsolutePath());
		if (upload) {
			new CacheUploadTask(context).execute();
		}
	}

	public static File[] getCacheFiles(Context context) {
		return getCacheDir(context).listFiles();
	}

	private static File getCacheDir(Context context) {
		return new File(context.getCacheDir(), CACHE_DIR);
	}
}
