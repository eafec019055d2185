package com.prinevia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.paysdk.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Logos by URL: in memory, bounded by bitmap bytes, and as files named by the URL's MD5 in a
 * folder of the app's cache directory. The disk calls belong on a background thread. After close
 * the memory is emptied and the disk is no longer read or written.
 */
public class ImageCache {
	private final LruCache<String, Bitmap> memCache;
	private final File diskDir;
	private final Bitmap.CompressFormat compressFormat;
	private volatile boolean closed;

	ImageCache(ImageCacheParams params) {
		memCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String url, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		diskDir = params.diskDir;
		compressFormat = params.compressFormat;
	}

	Bitmap getBitmapFromMemCache(String url) {
		return memCache.get(url);
	}

	Bitmap getBitmapFromDiskCache(String url) {
		if (closed) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(fileFor(url).getPath());
		if (bitmap != null) {
			memCache.put(url, bitmap);
		}
		return bitmap;
	}

	void addBitmapToCache(String url, Bitmap bitmap) {
		memCache.put(url, bitmap);
		if (closed || !(diskDir.isDirectory() || diskDir.mkdirs())) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(fileFor(url));
			try {
				bitmap.compress(compressFormat, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			DebugUtils.v("ImageCache", "disk write failed: " + e);
		}
	}

	void close() {
		closed = true;
		memCache.evictAll();
	}

	private File fileFor(String url) {
		return new File(diskDir, Utils.md5(url));
	}

	public static class ImageCacheParams {
		public Bitmap.CompressFormat compressFormat;
		private final File diskDir;
		private int memCacheSize;

		public ImageCacheParams(Context context, String dir) {
			diskDir = new File(context.getCacheDir(), dir);
		}

		/**
		 * The memory cache may hold this share of the VM's maximum heap.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
		}
	}
}
