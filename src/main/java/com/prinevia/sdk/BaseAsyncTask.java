/*
 * Runs a request off the UI thread and reports the outcome through onStart, onSuccess and onError.
 * doInBackground calls runTask, which stores doRequest's value in the result field and returns
 * only the caught Throwable as AsyncTask's result. onPostExecute then picks success or error from
 * that Throwable, so subclasses override doRequest and the callbacks, not the AsyncTask methods.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;

public abstract class BaseAsyncTask<P, G, R> extends AsyncTask<P, G, Throwable> {

	protected Context context;

	/**
	 * Written on the background thread and read in onPostExecute; holds the last successful value
	 * when no Throwable is returned.
	 */
	private R result;

	private int errorCount;

	public BaseAsyncTask(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	@Override
	protected final void onPreExecute() {
		onStart();
	}

	@Override
    protected Throwable doInBackground(P... params) {
        return runTask(params);
    }

	protected final Throwable runTask(P... params) {

		Throwable throwable = null;
		try {
			// Every Throwable, including runtime errors, is caught here, so a failure always
			// reaches onError instead of crashing the task.
			result = doRequest(params);
		} catch (Throwable e) {
			throwable = e;
			e.printStackTrace();
			errorCount++;
		}
		return throwable;
	}

	@Override
	protected void onPostExecute(Throwable throwable) {
		handleError(throwable);
	}

	protected final void handleError(Throwable throwable) {
		if (throwable != null) {
			if (throwable instanceof ApiException) {
				ApiException apiException = (ApiException)throwable;
				onError(new ApiException(throwable.getMessage(),apiException.errorType));
			} else {
				// Any non-ApiException failure, such as an IOException or a JSONException, is
				// reported as CONNECT_TIME_OUT with the original message.
				ApiException apiException = new ApiException(throwable.getMessage(),ApiException.ErrorType.CONNECT_TIME_OUT);
				onError(new ApiException(throwable.getMessage(),apiException.errorType));
			}
		} else {
			onSuccess(result);
		}
	}

	protected void onStart() {
	}

	protected void onSuccess(R result) {
	}

	protected void onError(ApiException apiException) {
	}

	protected abstract R doRequest(P... params) throws IOException, JSONException, ApiException;
}
