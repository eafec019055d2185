/*
 * Static helpers for connectivity checks and simple file I/O. Both network checks read the
 * ConnectivityManager's active network, and isWifiConnected asks isNetworkAvailable first so it
 * reads the type only of a non-null NetworkInfo. writeFile appends on a new background thread and
 * returns at once, while readFile runs synchronously on the caller's thread.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public final class NetworkUtils {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isWifiConnected(Context c) {

		NetworkInfo info = NetworkUtils.getActiveNetworkInfo(c);
		boolean result = false;

		if (NetworkUtils.isNetworkAvailable(c)) {

			result = info.getType() == ConnectivityManager.TYPE_WIFI;
		}

		return result;
	}

	public static void writeFile(final String content, final String path) {
		// Empty content or an empty path is a silent no-op.
		if (TextUtils.isEmpty(content) || TextUtils.isEmpty(path))
			return;
		new Thread() {
			@Override
			public void run() {
				File f = new File(path);
				FileOutputStream out = null;
				try {
					f.createNewFile();
					// Append mode adds to the end of the file on each call; I/O failures are only
					// printed and never reach the caller.
					out = new FileOutputStream(f, true);
					out.write(content.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	public static String readFile(String filePath) throws IOException {
		String resultContent = null;
		File f = new File(filePath);
		if (f.exists() && !f.isDirectory()) {
			StringBuffer sb = new StringBuffer();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(f));
				String text = reader.readLine();
				while (text != null) {
					// Line breaks are dropped, so lines "a" and "b" come back as "ab".
					sb.append(text);
					text = reader.readLine();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			resultContent = sb.toString();
		}
		// Null when the path does not exist or names a directory.
		return resultContent;
	}
}
