package com.prinevia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads channel logos from their URLs into ImageViews. The memory cache is asked on the calling
 * thread; the disk cache and the download run in the background. A finished load is shown only if
 * the view still waits for that URL, so the newest request for a view wins. Logos wider than the
 * image size are scaled down to it.
 */
public class ImageLoader {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
	private final int imageSize;
	private ImageCache imageCache;
	private boolean fadeIn = true;
	private volatile boolean exitTasksEarly;

	public ImageLoader(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	public void setImageFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		imageCache = new ImageCache(params);
	}

	/**
	 * While set, queued loads end without touching the cache or the views.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	public void closeCache() {
		exitTasksEarly = true;
		imageCache.close();
	}

	public void loadImage(final String url, final ImageView view) {
		Bitmap cached = imageCache.getBitmapFromMemCache(url);
		if (cached != null) {
			pending.remove(view);
			view.setImageBitmap(cached);
			return;
		}
		pending.put(view, url);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = exitTasksEarly ? null : fetch(url);
				if (bitmap == null) {
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!exitTasksEarly && url.equals(pending.get(view))) {
							pending.remove(view);
							view.setImageBitmap(bitmap);
							if (fadeIn) {
								view.setAlpha(0f);
								view.animate().alpha(1f);
							}
						}
					}
				});
			}
		});
	}

	private Bitmap fetch(String url) {
		Bitmap bitmap = imageCache.getBitmapFromDiskCache(url);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				bitmap = BitmapFactory.decodeStream(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			DebugUtils.v("ImageLoader", "download failed: " + url + " " + e);
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		if (bitmap.getWidth() > imageSize) {
			bitmap = Bitmap.createScaledBitmap(bitmap, imageSize, bitmap.getHeight() * imageSize / bitmap.getWidth(), true);
		}
		imageCache.addBitmapToCache(url, bitmap);
		return bitmap;
	}
}
