/*
 * Runs one Easy2Pay carrier purchase, then polls the server until the order reaches a final state
 * or the poll budget runs out. onCreate restores the order data from the saved state or the
 * launching intent and reads the channel's JSON detail. On first start it begins the purchase;
 * after recreation it goes straight to polling. The listener callbacks either end the activity on
 * an error or start polling on a purchase result. Polling runs through PollHandler messages,
 * queryOrder and retryOrFinish, which share pollCount and maxPollCount. Each finish method closes
 * the loading dialog and returns result code 200 with a PaymentResult or 201 with a
 * PaymentErrorCode.
 */
package com.prinevia.paysdk.channel.easy2pay;

import android.app.Activity;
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

import com.android.easy2pay.Easy2Pay;
import com.android.easy2pay.Easy2PayListener;
import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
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
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.sdk.ToastUtil;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.PaymentConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Easy2PayListener, so purchase callbacks arrive on this instance; the
 * error callbacks pass their work to runOnUiThread before finishing.
 */
public class Easy2PayActivity extends Activity implements
		Easy2PayListener {

	protected Order order;
	protected Price price;
	protected PaymentConfig preOrder;
	protected ChannelInfo channel;
	protected PaymentOrderRequest traceBean;
	protected OrderResponse trace;

	/**
	 * Replaced in onCreate by the detail key maxPurchaseWaitingTime before the purchase is
	 * created, so this default of 60 is not what the purchase receives.
	 */
	int maxPurchaseWaitingTime = 60;
	/**
	 * Passed unchanged to the Easy2Pay constructor; nothing in this class changes it.
	 */
	boolean purchaseFlag = true;

	private Easy2Pay payment;
	Easy2Pay.Language language;
	/**
	 * Poll budget read from the detail key times; startPolling copies it into maxPollCount at the
	 * start of each round.
	 */
	private int times;
	/**
	 * Delay in milliseconds between polls, read from the detail key period. A missing key gives 0,
	 * so retries are posted with no delay.
	 */
	private long period;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An orientation extra that equals portrait, or no extra at all, gives portrait; any other
		// value is mapped to landscape.
		setRequestedOrientation(this.getIntent()
				.getIntExtra(
						"orientation",
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		hasStartedPayment = false;
		// A saved state means the system recreated the activity, so the fields, including whether
		// the purchase already began, come from onSaveInstanceState; otherwise they come from the
		// launching intent's extras.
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

		// Only TH selects the Thai language; MY, VN and every other country use English.
		if (price.getCountry().equals("MY")) {
			language = Easy2Pay.Language.EN;
		} else if (price.getCountry().equals("TH")) {
			language = Easy2Pay.Language.TH;
		} else if (price.getCountry().equals("VN")) {
			language = Easy2Pay.Language.EN;
		} else {
			language = Easy2Pay.Language.EN;
		}
		
		JSONObject obj = null;
		try {
			obj = new JSONObject(channel.getDetail());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// optInt yields 0 and optString an empty string when a key is absent, so a detail without
		// times or period polls once with no delay.
		times = obj.optInt("times");
		period = obj.optInt("period");
		String appId = obj.optString("appId");
		String xmid = channel.getExtra();
		String userId = preOrder.getCyUserId();
		// A user id stored in SdkPreferences, when non-empty, takes precedence over the id from
		// the payment config.
		String storedUserId = SdkPreferences.getInstance(this).getUserId();
		if (!TextUtils.isEmpty(storedUserId)) {
			userId = storedUserId;
		}

		// 将渠道费用映射为 Easy2Pay 的价格点
		String pricePoint = (channel.getFee() == 10.7) ? "10" : (channel.getFee() == 21.4) ? "20"
		:(channel.getFee() == 32.1) ? "30"
				: (channel.getFee() == 52.43) ? "49"
				: (channel.getFee() == 84.53) ? "79"
				: (channel.getFee() == 105.93) ? "99"
				: (channel.getFee() == 159.43) ? "149"
						: "" + Double.valueOf(channel.getFee()).longValue();
		// The waiting time is stored as a string in the detail JSON and is parsed to an int here.
		maxPurchaseWaitingTime = Integer.valueOf(obj
				.optString("maxPurchaseWaitingTime"));
		// The purchase is only created on the first start. After recreation payment stays null,
		// which is why onPause and onResume check it, and the purchase's callbacks cannot reach
		// this instance, so the server is polled for the order instead.
		if (!hasStartedPayment) {
			payment = new Easy2Pay(Easy2PayActivity.this, appId, xmid,
					maxPurchaseWaitingTime, purchaseFlag, language);
			payment.setEasy2PayListener(Easy2PayActivity.this);
			// The trace serial id is the purchase reference and is the same id queryOrder later
			// sends. pricePoint comes from the fee mapping above: an exact fee of 21.4 sends "20",
			// while an unmapped fee such as 50.9 is truncated to "50".
			payment.purchase(trace.getSerialId(), userId, pricePoint);

			// Set only after purchase() returns, and written by onSaveInstanceState so that a
			// recreated activity polls instead of buying again.
			hasStartedPayment = true;
		} else {
			startPolling();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Each object is stored only when it is non-null, but the started flag is always stored.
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

	/**
	 * The channel counts as usable only when a SIM is present, the device's country ISO code
	 * matches CY ignoring case, and the Easy2Pay class can be loaded. An empty country code gives
	 * false.
	 */
	public static boolean isAvailable(Context context, String CY) {
		boolean simIsAvailable = Utils.isSimCardAvailable(context);
		String code = Utils.getCountryIso(context, "");
		boolean country = !TextUtils.isEmpty(code);
		if (country) {
			country = code.toUpperCase().equals(CY.toUpperCase());
		}
		return simIsAvailable && country
				&& Utils.isClassAvailable("com.android.easy2pay.Easy2Pay");
	}

	@Override
	public void onError(String ptxId, String androidId, String trackingId,
			int code, String msg) {
		Log.w("Easy2Pay", "onError(ptxId=" + ptxId + ", userId=" + androidId
				+ ", txId=" + trackingId + ");\n\nError(" + code + ") -- "
				+ msg);
		// finishWithError dismisses the dialog and finishes the activity, so it is run through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finishWithError(PaymentErrorCode.PAYMENT_FAILED);
			}
		});
	}

	@Override
	public void onEvent(String ptxId, String androidId, String trackingId,
			int code, String msg) {
		// Only event code 201 ends the payment, as a failure; every other event code is ignored.
		switch (code) {
		case 201:
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					finishWithError(PaymentErrorCode.PAYMENT_FAILED);
				}
			});

			break;

		default:
			break;
		}
	}

	@Override
	public void onPurchaseResult(String ptxId, String androidId,
			String trackingId, String token, int code, String msg) {
		// The code and message are not inspected. Whatever the purchase reports, the final state
		// is taken from the server by polling.
		startPolling();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (payment != null) {
			payment.onActivityPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (payment != null) {
			payment.onActivityResume();
		}
	}

	private PollHandler pollHandler = new PollHandler();

	/**
	 * Message 1 starts a polling round by resetting pollCount and queuing message 0; message 0
	 * runs one server query.
	 */
	class PollHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				queryOrder();
				break;
			case 1:
				resetPollCount();
				pollHandler.sendEmptyMessage(0);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Used when polling runs out without a final state. It reports STATUS_PROCESSING with result
	 * code 200, so the payment is returned as still processing rather than as failed.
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
	 * Returns result code 201 with the error code under ec; only PAYMENT_UNCONSUMED also shows a
	 * toast before finishing.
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
	
	private void finishWithResult(PaymentResult result) {
		dismissLoading();
		Intent data = new Intent();
		data.putExtra("result", result);
		setResult(200, data);
		finish();
	}

	/**
	 * 向服务器查询订单状态
	 */
	private void queryOrder() {

		// The signature is computed with the order's app secret after every other request field
		// has been set.
		final OrderQueryRequest queryRequest = new OrderQueryRequest();
		queryRequest.setOrderId(preOrder.getChannelName());
		queryRequest.setAppId(Utils.getAppId(this));
		queryRequest.setOid(EventTracker.getInstance().operateId);
		if (trace != null) {
			queryRequest.setSerialId(trace.getSerialId());
		}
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
				// Outcomes: code -1 logs event 104 and ends with a server error. A paid state
				// (part, full or excess) ends with the server's amount, currency and rate if
				// consumed, and with PAYMENT_UNCONSUMED if not. Refund or chargeback ends as
				// failed. Any other state polls again.
				if (queryResponse.getCode() == -1) {
					EventLog eventLog = new EventLog(104);

					eventLog.putParam(
							EventKey.ExceptionMsg,
							new StringBuilder().append("Easy2Pay")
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
					retryOrFinish(queryResponse);
				}
			}

			@Override
			protected void onError(ApiException e) {
				super.onError(e);
				// Error when request to Prinevia
				retryOrFinish(null);
			}

		}.execute(queryRequest);
	}


	/**
	 * Copies times into maxPollCount and sends message 1, so each round starts with pollCount
	 * reset to 0 and one immediate query.
	 */
	private void startPolling() {
		maxPollCount = times;
		pollHandler.sendEmptyMessage(1);
	}

	private int maxPollCount;
	private int pollCount = 0;
	/**
	 * Creates the non-cancelable dialog once and reuses it. Showing is skipped while it is already
	 * visible, so repeated polls do not stack dialogs.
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

	/**
	 * Example with maxPollCount 3: the first query runs at once. Each non-final reply raises
	 * pollCount 0→1→2→3 and posts another query after period. The reply seen at pollCount 3
	 * finishes with PROCESSING, making 4 queries in all. With maxPollCount 0, the first non-final
	 * reply finishes.
	 */
	private void retryOrFinish(OrderInfo queryResponse) {
		if (pollCount <= maxPollCount - 1) {
			pollCount++;
			pollHandler.sendEmptyMessageDelayed(0, period);
		} else {
			// Pending queries are removed before finishing, so a queued message 0 cannot start
			// another query after the result is set.
			pollHandler.removeMessages(0);
			finishWithSuccess();
		}
	}

	protected void resetPollCount() {
		pollCount = 0;
	}
	private boolean hasStartedPayment = false;
}
