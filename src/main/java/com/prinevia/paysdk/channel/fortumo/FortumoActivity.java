/*
 * Runs a Fortumo in-app payment through the library's PaymentActivity, then polls the server for
 * the order's final state. onCreate restores the order data, reads poll settings from the payment
 * config and the channel's JSON detail, and splits the channel remark into a service id and a
 * secret. It starts the payment on first start only. The library's success and pending callbacks
 * choose a poll budget and start polling through the static PollHandler, queryOrder and
 * retryOrFinish; cancel and failure callbacks end the activity at once. Each finish method closes
 * the loading dialog and returns code 200 with a PaymentResult or 201 with a PaymentErrorCode.
 */
package com.prinevia.paysdk.channel.fortumo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.ApiException;
import com.prinevia.sdk.EventKey;
import com.prinevia.sdk.EventLog;
import com.prinevia.sdk.EventTracker;
import com.prinevia.sdk.LoadingDialog;
import com.prinevia.sdk.OrderInfo;
import com.prinevia.sdk.OrderQueryRequest;
import com.prinevia.sdk.OrderResponse;
import com.prinevia.sdk.PaymentOrderRequest;
import com.prinevia.sdk.QueryOrderTask;
import com.prinevia.sdk.ResourceIds;
import com.prinevia.sdk.ToastUtil;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.PaymentConfig;

import java.lang.ref.WeakReference;

import mp.MpUtils;
import mp.PaymentActivity;
import mp.PaymentRequest;
import mp.PaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FortumoActivity extends PaymentActivity {

	private static final String TAG = FortumoActivity.class.getName();
	protected Order order;
	protected Price price;
	protected PaymentConfig preOrder;
	protected ChannelInfo channel;
	protected PaymentOrderRequest traceBean;
	protected OrderResponse trace;
	private LoadingDialog loadingDialog;

	/**
	 * Poll budget for the current round, set by scheduleQuery from one of the two wait counts
	 * below.
	 */
	private int maxPollCount;
	/**
	 * Used by scheduleQuery(true), that is after onPaymentPending; read from detail key S.
	 */
	private int successWaitCount;
	/**
	 * Used by scheduleQuery(false), that is after onPaymentSuccess; read from detail key P.
	 */
	private int failWaitCount;
	/**
	 * Milliseconds between polls, read from detail key D.
	 */
	private long pollDelay;
	private boolean hasStartedPayment = false;
	/**
	 * Holds the activity only through a weak reference, so queued poll messages do not keep a
	 * finished activity reachable.
	 */
	private PollHandler pollHandler = new PollHandler(this);
	private int pollCount = 0;

	/**
	 * Only a billing status extra whose text equals "0" is treated as a failure here; other
	 * statuses, and results without that extra, are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				if (extras.containsKey("com.fortumo.android.result.BILLINGSTATUS")) {
					String str = extras.get("com.fortumo.android.result.BILLINGSTATUS").toString();
					if (String.valueOf(0).equals(str)) {
						finishWithError(PaymentErrorCode.PAYMENT_FAILED);
					}
				}	
			}
		}	
	}
	
	/**
	 * Used when polling runs out without a final state. It reports STATUS_PROCESSING with result
	 * code 200 instead of an error.
	 */
	private void finishWithSuccess() {
		PaymentResult result = new PaymentResult();
		result.setPaymentState(PaymentState.STATUS_PROCESSING);
		result.setOperateId(EventTracker.getInstance().operateId);
		result.setOrder(order);
		result.setCyOrderId(preOrder.getChannelName());
		dismissLoading();
		Intent data = new Intent();
		data.putExtra("result", result);
		setResult(200, data);
		finish();
	}
	
	/**
	 * Unlike finishWithSuccess, this attaches the channel info to the result before returning it
	 * with code 200.
	 */
	private void finishWithResult(PaymentResult result) {
		dismissLoading();
		Intent data = new Intent();
		result.setChannel(this.channel);
		data.putExtra("result", result);
		setResult(200, data);
		finish();
	}

	/**
	 * Returns result code 201 with the error code under ec; only PAYMENT_UNCONSUMED also shows a
	 * toast first.
	 */
	private void finishWithError(PaymentErrorCode ec) {
		dismissLoading();
		if (ec == PaymentErrorCode.PAYMENT_UNCONSUMED) {
			ToastUtil.makeToastFromRes(this,
					ResourceIds.getStringId(this, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG)
					.show();
		}
		Intent data = new Intent();
		data.putExtra("ec", ec);
		setResult(201, data);
		finish();
	}

	/**
	 * Cancellation is reported as USER_CANCELED, separate from the PAYMENT_FAILED used by
	 * onPaymentFailed, after one event is logged.
	 */
	@Override
	protected void onPaymentCanceled(PaymentResponse response) {
		super.onPaymentCanceled(response);
		DebugUtils.v(TAG, "onPaymentCanceled");
		reportEvent("onPaymentCanceled");
		finishWithError(PaymentErrorCode.USER_CANCELED);
	}

	@Override
	protected void onPaymentFailed(PaymentResponse response) {
		super.onPaymentFailed(response);
		DebugUtils.v(TAG, "onPaymentFailed");
		reportEvent("onPaymentFailed");
		finishWithError(PaymentErrorCode.PAYMENT_FAILED);
	}

	/**
	 * Logs event 104 tagged with the channel title, the trace serial id and the callback name, so
	 * each library callback handled here leaves one event.
	 */
	private void reportEvent(String extraMsg) {
		EventLog eventLog = new EventLog(104);
		eventLog.putParam(EventKey.ChannelType,
				channel.getTitle());
		eventLog.putParam(EventKey.SerialNumber, trace.getSerialId());
		eventLog.putParam(EventKey.ExtraMsg, extraMsg);
		EventTracker.getInstance().track(eventLog);
	}

	/**
	 * Pending and success both poll the server; they differ only in which wait count becomes the
	 * poll budget.
	 */
	@Override
	protected void onPaymentPending(PaymentResponse response) {
		super.onPaymentPending(response);
		DebugUtils.v(TAG, "onPaymentPending");
		reportEvent("onPaymentPending");
		scheduleQuery(true);
	}

	@Override
	protected void onPaymentSuccess(PaymentResponse response) {
		super.onPaymentSuccess(response);
		DebugUtils.v(TAG, "onPaymentSuccess");
		reportEvent("onPaymentSuccess");
		scheduleQuery(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(this.getIntent()
				.getIntExtra(
						"orientation",
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		hasStartedPayment = false;
		if (null != savedInstanceState) {

			order = (Order) savedInstanceState.getSerializable("order");
			price = (Price) savedInstanceState.getSerializable("price");
			preOrder = (PaymentConfig) savedInstanceState.getSerializable("preorder_data");
			channel = (ChannelInfo) savedInstanceState
					.getSerializable("channel");
			traceBean = (PaymentOrderRequest) savedInstanceState
					.getSerializable("trace_bean");
			trace = (OrderResponse) savedInstanceState
					.getSerializable("trace");
			hasStartedPayment = savedInstanceState.getBoolean("mHasStartedPayment");
		} else {
			Bundle bundle = getIntent().getExtras();
			order = (Order) bundle.getSerializable("order");
			price = (Price) bundle.getSerializable("price");
			preOrder  = (PaymentConfig) bundle.getSerializable("preorder_data");
			channel = (ChannelInfo) bundle.getSerializable("channel");
			traceBean = (PaymentOrderRequest) bundle
					.getSerializable("trace_bean");
			trace = (OrderResponse) bundle.getSerializable("trace");
		}

		// These config values are defaults. They are replaced below only if the detail parses as
		// JSON, and then a missing S, P or D key sets that value to 0, because optInt and optLong
		// return 0.
		successWaitCount = preOrder.getNormalRetryCount();
		failWaitCount = preOrder.getOfflineRetryCount();
		pollDelay = preOrder.getPollIntervalMs();
		// Enables the library's payment broadcasts for this app's package before any payment
		// starts.
		MpUtils.enablePaymentBroadcast(this, getPackageName());
		String remark = channel.getRemark();
		String price_point = channel.getDetail();
		try {
			JSONObject jsonPricePoint = new JSONObject(price_point);
			successWaitCount = jsonPricePoint.optInt("S");
			failWaitCount = jsonPricePoint.optInt("P");
			pollDelay = jsonPricePoint.optLong("D");
			DebugUtils.v(TAG, "S:" + successWaitCount);
			DebugUtils.v(TAG, "P:" + failWaitCount);
			DebugUtils.v(TAG, "D:" + pollDelay);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.v(TAG, "onCreate mHasStartedPayment=" + hasStartedPayment);
		// After recreation, no new payment is started and no polling is scheduled here.
		if (!hasStartedPayment) {
			// An empty remark fails at once. A remark without a separator logs event 104 with
			// channel type 17 and the rejected remark before failing.
			if (TextUtils.isEmpty(remark)) {
				finishWithError(PaymentErrorCode.PAYMENT_FAILED);
			} else if (remark.contains("|")) {
				// 格式：serviceID|...|inApplicationSecret
				int first = remark.indexOf("|");
				// "svc|x|secret" gives serviceID "svc" and secret "secret", and the text between
				// the first two separators is ignored. "a|b|c|d" gives secret "c|d", and
				// "svc|secret" gives secret "secret".
				int last = remark.indexOf("|", first + 1);
				if (last < 0)
					last = first;
				String serviceID = remark.substring(0, first);
				String inApplicationSecret = remark.substring(last + 1,
						remark.length());
				// If either part is empty, for example "|x|secret" or "svc|x|", the payment fails
				// instead of starting.
				if (TextUtils.isEmpty(serviceID)
						| TextUtils.isEmpty(inApplicationSecret)) {
					finishWithError(PaymentErrorCode.PAYMENT_FAILED);
				} else {
					DebugUtils.v(TAG, "serviceID:" + serviceID);
					startPayment(serviceID, inApplicationSecret);
				}
			} else {
				EventLog eventLog = new EventLog(104);
				eventLog.putParam(EventKey.ChannelType,
						String.valueOf(17));
				eventLog.putParam(EventKey.ExceptionMsg, "Invalid PricePoint:"
						+ remark);
				EventTracker.getInstance().track(eventLog);

				finishWithError(PaymentErrorCode.PAYMENT_FAILED);
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		Log.v(TAG, "onSaveInstanceState mHasStartedPayment=" + hasStartedPayment);
		if (null != this.order) {
			state.putSerializable("order", order);
		}
		if (null != this.price) {
			state.putSerializable("price", price);
		}
		if (null != this.preOrder) {
			state.putSerializable("preorder_data", preOrder);
		}
		if (null != this.channel) {
			state.putSerializable("channel", channel);
		}
		if (null != this.traceBean) {
			state.putSerializable("trace_bean", traceBean);
		}
		if (null != this.trace) {
			state.putSerializable("trace", trace);
		}
		state.putBoolean("mHasStartedPayment", hasStartedPayment);
	}

	private void startPayment(String serviceID, String inApplicationSecret) {
		// The flag is set before makePayment, so any state saved once the payment begins records
		// that it started.
		hasStartedPayment = true;
		PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
		builder.setService(serviceID, inApplicationSecret);
		builder.setDisplayString(order.getProductName());
		// The trace serial id is sent as the product name, while the order's product name is only
		// the display string.
		builder.setProductName(trace.getSerialId());
		builder.setConsumable(true);
		makePayment(builder.build());
	}

	 /**
	  * Builds a signed order query and maps the reply. Code -1 logs event 104 and ends with a
	  * server error. A consumed paid state returns the server's amount, currency and rate; an
	  * unconsumed one ends with PAYMENT_UNCONSUMED. Refund or chargeback fails, and any other
	  * state or a request error polls again.
	  */
	 private void queryOrder() {

	 final OrderQueryRequest queryRequest = new OrderQueryRequest();
	 queryRequest.setOrderId(preOrder.getChannelName());
	 queryRequest.setAppId(Utils.getAppId(this));
	 queryRequest.setOid(EventTracker.getInstance().operateId);
	 if (trace != null) {
	 queryRequest.setSerialId(trace.getSerialId());
	 }
	 // The signature is computed with the order's app secret after every other request field has
	 // been set.
	 queryRequest.setSign(queryRequest.computeSign(order.getAppSecret()));

	 new QueryOrderTask(this) {
	 @Override
	 protected void onStart() {
	 super.onStart();
	 showLoading();
	 }
	
	 @Override
	 protected void onSuccess(
	 OrderInfo queryResponse) {
	 super.onSuccess(queryResponse);
	 if (queryResponse.getCode() == -1) {
	 EventLog eventLog = new EventLog(104);
	
	 eventLog.putParam(
	 EventKey.ExceptionMsg,
	 new StringBuilder().append("Fortumo")
	
	 .append(" (code:-1)").toString());
	
	 EventTracker.getInstance().track(eventLog);
	
	 finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
	 } else if (queryResponse.getPaymentState() == PaymentState.STATUS_PART
	 || queryResponse.getPaymentState() == PaymentState.STATUS_FULL
	 || queryResponse.getPaymentState() == PaymentState.STATUS_EXCESS) {
	 if (!queryResponse.isConsumed()) {
	 finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
	 } else {
	 PaymentResult result = new PaymentResult();
	 result.setPaymentState(queryResponse
	 .getPaymentState());
	 result.setOrder(order);
	 result.setRealAmount(queryResponse.getReceivedAmount());
	 result.setRealCurrency(queryResponse
	 .getReceivedCurrency());
	 result.setCyOrderId(preOrder.getChannelName());
	
	 result.setRate(queryResponse.getRate());
	 finishWithResult(result);
	 }
	 } else if (queryResponse.getPaymentState() == PaymentState.STATUS_REFUND
	 || queryResponse.getPaymentState() == PaymentState.STATUS_CHARGE_BACK
	 || queryResponse.getPaymentState() == PaymentState.STATUS_REFUND) {
	 finishWithError(PaymentErrorCode.PAYMENT_FAILED);
	 } else {
	 retryOrFinish();
	 }
	 }
	
	 @Override
	 protected void onError(ApiException e) {
	 super.onError(e);
	 // Error when request to Prinevia
	 retryOrFinish();
	 }
	
	 }.execute(queryRequest);
	 }
	
	 /**
	  * Creates the non-cancelable dialog once and reuses it, showing it only when it is not
	  * already visible.
	  */
	 protected void showLoading() {
	 if (loadingDialog == null) {
	 loadingDialog = new LoadingDialog(this, "");
	 loadingDialog.setCancelable(false);

	 loadingDialog.setMessage(getString(ResourceIds.getStringId(this, "com_prinevia_paysdk_loading")));
	 loadingDialog
	 .setOnCancelListener(new DialogInterface.OnCancelListener() {
	 @Override
	 public void onCancel(DialogInterface dialog) {
	 dismissLoading();
	 }
	 });
	 }
	
	 if (!loadingDialog.isShowing()) {
	 loadingDialog.show();
	 }
	 }
	
	 /**
	  * Does nothing before showLoading has first created the dialog.
	  */
	 protected void dismissLoading() {
	 if (loadingDialog != null) {
	 loadingDialog.cancel();
	 }
	 }

	protected void resetPollCount() {
		pollCount = 0;
	}

	/**
	 * Example with maxPollCount 2 and D of 3000: query 1 runs at once. pollCount then goes 0→1
	 * with query 2 after 3 s, and 1→2 with query 3 after 3 s. The next non-final reply finishes
	 * with STATUS_PROCESSING. A budget of 0 finishes on the first non-final reply.
	 */
	private void retryOrFinish() {
		if (pollCount <= maxPollCount - 1) {
			pollCount++;
			pollHandler.sendEmptyMessageDelayed(0, pollDelay);
		} else {
			// Pending queries are removed before finishing, so no queued message 0 queries again
			// after the result is set.
			pollHandler.removeMessages(0);
			finishWithSuccess();
		}
	}

	/**
	 * pending=true takes successWaitCount and false takes failWaitCount; message 1 then resets
	 * pollCount and queues the first query at once.
	 */
	private void scheduleQuery(boolean pending) {

		if (pending) {
			maxPollCount = successWaitCount;
		} else {
			maxPollCount = failWaitCount;
		}
		pollHandler.sendEmptyMessage(1);
	}

	/**
	 * The channel counts as usable only when a SIM is present, the country ISO code matches CY
	 * ignoring case, and mp.PaymentActivity can be loaded. An empty country code gives false.
	 */
	public static boolean isAvailable(Context context, String CY) {
		boolean simIsAvailable = Utils.isSimCardAvailable(context);
		String code = Utils.getCountryIso(context, "");
		boolean country = !TextUtils.isEmpty(code);
		if (country) {
			country = code.toUpperCase().equals(CY.toUpperCase());
		}
		return simIsAvailable && country
				&& Utils.isClassAvailable("mp.PaymentActivity");
	}

	/**
	 * Message 1 resets pollCount and queues message 0; message 0 shows the dialog and runs one
	 * query. The query task's onStart calls showLoading again, but a visible dialog is not shown
	 * twice.
	 */
	static class PollHandler extends Handler {
		WeakReference<FortumoActivity> activityRef;

		PollHandler(FortumoActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A message queued for an activity that has since been collected is dropped.
			if (activityRef.get() == null)
				return;
			switch (msg.what) {
			case 0:
				activityRef.get().showLoading();
				activityRef.get().queryOrder();
				break;
			case 1:
				activityRef.get().resetPollCount();
				sendEmptyMessage(0);
				break;
			default:
				break;
			}
		}
	}
}
