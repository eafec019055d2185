/*
 * Base for payment screens. It reads order, price, config and channel data from its arguments,
 * shows a loading dialog, and polls the server for the order's final state. startQuery sets the
 * retry limit and interval and posts an immediate message to TimerHandler. Each message runs
 * queryOrder, whose task callbacks schedule the next poll, or it ends the flow once retryTimes
 * reaches maxRetryTimes. Outcomes reach the host through its PrineViaMainActivity methods or the
 * PaymentListener. onCreate must run before any query, because the query path reads the fields it
 * fills.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.paysdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public abstract class PaymentFragment extends BackHandledFragment {
	private static final String TAG = PaymentFragment.class.getName();
	protected Activity activity;
	protected Order order;
	protected Price price;
	protected PaymentConfig preorderData;
	/**
	 * traceBean is the request side of the order trace; trace is the parsed reply, whose serial id
	 * goes into queries and events when present.
	 */
	public OrderRequest traceBean;
	protected OrderResponse trace;
	protected ChannelInfo channel;
	public CashierFragment.PaymentListener listener;
	protected ResultListener resultListener;
	/**
	 * retryTimes counts handled poll messages; maxRetryTimes stays 0 until startQuery sets it.
	 */
	protected int retryTimes = 0;
	protected int maxRetryTimes = 0;
	private long queryTimeMillis;
	/**
	 * Handler bound to the thread that creates the fragment; it holds the fragment only through a
	 * weak reference.
	 */
	private TimerHandler handler = new TimerHandler(this);
	private LoadingDialog progressDialog;
	protected int actionCode;

	public interface ResultListener {
		public void onActivityResult(int resultCode, Intent data);
	}

	/**
	 * True when action_code was ACTION_CODE_DIRECT_PAY. finishWithError then closes the host
	 * activity instead of notifying the listener.
	 */
	public boolean isPaymentDone() {
		return actionCode == PrineVia.ACTION_CODE_DIRECT_PAY;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// A host that implements either callback interface is wired up automatically; otherwise
		// the setters must be called, or the callbacks stay null.
		if (activity instanceof CashierFragment.PaymentListener) {
			setListener((CashierFragment.PaymentListener) activity);
		}

		if (activity instanceof ResultListener) {
			setResultListener((ResultListener) activity);
		}

		// A new loading dialog is built on each attach and is cancelable by default;
		// showLoadingCancelable can change that.
		progressDialog = new LoadingDialog(this.activity, "");
		progressDialog.setCancelable(true);
		progressDialog.setMessage(this.activity.getString(ResourceIds.getStringId(this.activity, "com_mobogenie_paysdk_loading")));
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Arguments must be present. A missing key leaves its field null, and a missing
		// action_code reads as 0.
		Bundle data = getArguments();
		order = (Order) data.getSerializable("order");
		price = (Price) data.getSerializable("price");
		preorderData = (PaymentConfig) data.getSerializable("preorder_data");
		channel = (ChannelInfo) data.getSerializable("channel");
		traceBean = (OrderRequest) data.getSerializable("trace_bean");
		trace = (OrderResponse) data.getSerializable("trace");
		actionCode = data.getInt("action_code");
	}

	protected void removeFragment() {
		if (activity instanceof FragmentActivity) {
			FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
			FragmentTransaction trans = fragmentManager.beginTransaction();
			trans.remove(this);
			trans.commitAllowingStateLoss();
		}
	}

	public void setListener(CashierFragment.PaymentListener listener) {
		this.listener = listener;
	}

	public void setResultListener(ResultListener listener) {
		this.resultListener = listener;
	}

	public void showLoading() {
		if (progressDialog != null && !progressDialog.isShowing())
			progressDialog.show();
	}

	protected void showLoadingCancelable(boolean cancelable) {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.setCancelable(cancelable);
			progressDialog.show();
		}
	}

	/**
	 * Once the reference is dropped, show and cancel calls do nothing until onAttach builds a new
	 * dialog.
	 */
	protected void releaseLoading() {
		progressDialog = null;
	}

	public void cancelLoading() {
		if (progressDialog != null)
			progressDialog.cancel();
	}

	protected int getMaxRetryTimes() {
		return maxRetryTimes;
	}

	protected void increaseRetryTimes() {
		retryTimes++;
	}

	protected int getRetryTimes() {
		return retryTimes;
	}

	private void sendQueryMessage(long delayMillis) {
		Message msg = handler.obtainMessage();
		msg.what = TimerHandler.MESSAGE_QUERY_ORDER;
		handler.sendMessageDelayed(msg, delayMillis);
	}

	protected void scheduleQuery() {
		sendQueryMessage(getQueryTimeMillis());
	}

	protected long getQueryTimeMillis() {
		return queryTimeMillis;
	}

	/**
	 * retryLater picks the offline retry count and otherwise the normal one: with counts 5 and 2
	 * and retryLater true, maxRetryTimes becomes 2. The first poll is posted with no delay, and
	 * later ones wait queryTimeMillis.
	 */
	public void startQuery(boolean retryLater) {
		int mSuccessRetryTimes = preorderData.getNormalRetryCount();
		int mFailRetryTimes = preorderData.getOfflineRetryCount();
		this.queryTimeMillis = preorderData.getPollIntervalMs();

		DebugUtils.v(TAG, "mSuccessRetryTimes:" + mSuccessRetryTimes);
		DebugUtils.v(TAG, "mFailRetryTimes:" + mFailRetryTimes);
		DebugUtils.v(TAG, "mQueryTimeMillis:" + queryTimeMillis);

		if (retryLater) {
			maxRetryTimes = mFailRetryTimes;
		} else {
			maxRetryTimes = mSuccessRetryTimes;
		}

		sendQueryMessage(0);
	}

	protected boolean isOfflinePayment() {
		return channel != null ? channel.isActive() : false;
	}

	/**
	 * Builds a status query that takes its order id from the config's channel name, signs it with
	 * the order's app secret, and runs it. The dialog is kept non-cancelable while the query is in
	 * flight.
	 */
	protected void queryOrder() {
		OrderQueryRequest req = new OrderQueryRequest();
		req.setOrderId(preorderData.getChannelName());
		req.setAppId(Utils.getAppId(activity));
		req.setOid(EventTracker.getInstance().operateId);
		if (trace != null)
			req.setSerialId(trace.getSerialId());
		req.setSign(req.computeSign(order.getAppSecret()));
		new QueryOrderTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoadingCancelable(false);
			}

			@Override
			protected void onSuccess(OrderInfo info) {
				super.onSuccess(info);
				// A code of -1 ends the flow at once with a server error and stops further polls.
				if (info.getCode() == -1) {
					EventLog event = new EventLog(104);
					event.putParam(EventKey.ExceptionMsg, "(code:-1)");
					EventTracker.getInstance().track(event);
					finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
					return;
				} else if (info.isPaid()) {
					// Excess or full payments must also be consumed; if not, a toast is shown and
					// the flow fails as unconsumed.
					if (info.getPaymentState() == PaymentState.STATUS_EXCESS || info.getPaymentState() == PaymentState.STATUS_FULL) {
						if (!info.isConsumed()) {
							ToastUtil.makeToastFromRes(activity, ResourceIds.getStringId(activity, "com_prinevia_paysdk_unconfumed_tip"),
									Toast.LENGTH_LONG).show();
							EventLog event = new EventLog(107);
							event.putParam(EventKey.ExceptionMsg, "excess or full payment get unconsumed status!");
							EventTracker.getInstance().track(event);
							finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
							return;
						}
					} else if (info.getPaymentState() == PaymentState.STATUS_PART) {
						// A part payment is accepted only for CP-deal orders; otherwise the host
						// closes with PAYMENT_FAILED.
						if (!order.getIsCpDeal()) { // prinevia part payment error
							ToastUtil.makeToastFromRes(activity,
									ResourceIds.getStringId(activity, "com_prinevia_paysdk_part_payment_error"), Toast.LENGTH_LONG)
									.show();

							EventLog event = new EventLog(107);
							event.putCodeParam(EventKey.IERR, InternalErrorCode.VERIFY_ORDER_PRINEVIA_DEAL_PART_PAYMENT);
							EventTracker.getInstance().track(event);
							finishInMainActivity(PaymentErrorCode.PAYMENT_FAILED);
							return;
						}
					}
					// Any paid state that passes the checks above, including a part payment for a
					// CP deal, ends in success with the received amount, currency and rate.
					PaymentResult result = new PaymentResult();
					result.setCyOrderId(preorderData.getChannelName());
					result.setPaymentState(info.getPaymentState());
					result.setOrder(order);
					result.setRealAmount(info.getReceivedAmount());
					result.setRealCurrency(info.getReceivedCurrency());
					result.setRate(info.getRate());
					showFinished(result);
				} else {
					// An unpaid reply polls again, unless the state is processing and the limit is
					// reached, in which case the payment is reported as pending. The handler bumps
					// retryTimes right after starting each query, so with a limit of 3 the third
					// reply compares 3 with 3.
					if (info.getPaymentState() == PaymentState.STATUS_PROCESSING && maxRetryTimes == retryTimes) {
						showPending();
					} else {
						scheduleQuery();
					}
				}
			}

			@Override
			protected void onError(ApiException exception) {
				// Failed requests poll again after the usual delay; the limit check in
				// TimerHandler still ends the loop.
				super.onError(exception);
				scheduleQuery();
			}
		}.execute(new OrderQueryRequest[] { req });
	}

	/**
	 * Direct-pay screens close the host; other screens clear the dialog and pass the error to the
	 * listener, if one is set.
	 */
	protected void finishWithError(PaymentErrorCode errCode) {
		if (isPaymentDone()) {
			finishInMainActivity(errCode);
		} else {
			cancelLoading();
			releaseLoading();
			if (listener != null)
				listener.onPaymentError(this, errCode);
		}
	}

	protected void finishInMainActivity(PaymentErrorCode errCode) {
		// The host must be PrineViaMainActivity, or the cast below throws.
		cancelLoading();
		releaseLoading();
		((PrineViaMainActivity) activity).finishWithErrorCode(errCode);
	}

	/**
	 * Reports an unconfirmed payment as processing. It logs a pending event with the serial and
	 * channel when these are known, then closes the host through finishWithFailure.
	 */
	protected void showPending() {
		cancelLoading();
		releaseLoading();
		EventLog event = new EventLog(107);
		event.putCodeParam(EventKey.IERR, InternalErrorCode.THE_PAYMENT_PENDING);
		if (trace != null)
			event.putParam(EventKey.SerialNumber, trace.getSerialId());
		if (channel != null)
			event.putParam(EventKey.ChannelType, channel.getTitle());
		EventTracker.getInstance().track(event);

		PaymentResult result = new PaymentResult();
		result.setPaymentState(PaymentState.STATUS_PROCESSING);
		result.setOrder(order);
		result.setOperateId(EventTracker.getInstance().operateId);
		result.setCyOrderId(preorderData.getChannelName());
		((PrineViaMainActivity) activity).finishWithFailure(result);
	}

	/**
	 * Clears the dialog and logs a finished event, then stamps the result with the operate id and
	 * channel before closing the host with success.
	 */
	protected void showFinished(PaymentResult result) {
		cancelLoading();
		releaseLoading();
		EventLog event = new EventLog(107);
		event.putCodeParam(EventKey.IERR, InternalErrorCode.THE_PAYMENT_FINISHED);

		if (trace != null)
			event.putParam(EventKey.SerialNumber, trace.getSerialId());

		if (channel != null)
			event.putParam(EventKey.ChannelType, channel.getTitle());

		EventTracker.getInstance().track(event);
		result.setOperateId(EventTracker.getInstance().operateId);
		result.setChannel(channel);
		((PrineViaMainActivity) activity).finishWithSuccess(result);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping queued messages stops the poll loop, so no query fires for a destroyed
		// fragment.
		handler.removeCallbacksAndMessages(null);
		cancelLoading();
		releaseLoading();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears the support Fragment's private child-manager field by reflection on each
			// detach; if the field is not found, a RuntimeException is thrown.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drives the poll loop. Each MESSAGE_QUERY_ORDER starts another query or, at the limit, ends
	 * the flow, and the count is bumped in both cases.
	 */
	static class TimerHandler extends Handler {
		public static final int MESSAGE_QUERY_ORDER = 300;
		public static final int MESSAGE_QUERY_ORDER_PENDING = 400;

		WeakReference<PaymentFragment> ref;

		TimerHandler(PaymentFragment f) {
			this.ref = new WeakReference<PaymentFragment>(f);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_QUERY_ORDER:
				// With maxRetryTimes 2, messages handled at counts 0 and 1 query the server and
				// the one at count 2 ends the flow.
				if (ref.get().getRetryTimes() < ref.get().getMaxRetryTimes()) {
					ref.get().queryOrder();
				} else {
					EventLog event = new EventLog(107);
					event.putCodeParam(EventKey.IERR, InternalErrorCode.THE_PAYMENT_CANCELD);
					// At the limit, an active channel ends as pending and any other channel as
					// PAYMENT_FAILED; a cancel event is tracked either way.
					if (ref.get().isOfflinePayment()) {
						event.putParam(EventKey.ExceptionMsg, "offline payment");
						ref.get().showPending();
					} else {
						ref.get().finishWithError(PaymentErrorCode.PAYMENT_FAILED);
					}
					EventTracker.getInstance().track(event);
				}
				ref.get().increaseRetryTimes();
				break;
			case MESSAGE_QUERY_ORDER_PENDING:
				ref.get().showPending();
				break;
			}
		}
	}
}
