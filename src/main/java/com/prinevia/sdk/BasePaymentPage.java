/*
 * Base for a payment page tied to a PrineViaMainActivity. The constructor unpacks order, channel,
 * price and preorder data from the extras, finds the shared views and then calls the subclass's
 * initView. startPolling queues message 300 on PollHandler, which runs queryPaymentStatus while
 * retryCount is below maxRetries and raises the count after each message. Each query result either
 * ends the page through finishSuccess, finishProcessing, finishWithError or onPaymentError, or
 * queues the next message after the poll interval. Each query shows the loading dialog, and each
 * of those finishing paths hides it.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;

import java.lang.ref.WeakReference;

public abstract class BasePaymentPage {
	protected static final String TAG = BasePaymentPage.class.getName();

	protected PrineViaMainActivity activity;
	protected OrderResponse trace;
	protected Order order;
	protected ChannelInfo channel;
	protected Price price;
	protected PaymentConfig preorderData;

	/**
	 * Number of poll messages handled so far; PollHandler raises it after each one and compares it
	 * with maxRetries.
	 */
	protected int retryCount = 0;
	protected int actionCode;
	private LoadingDialog loadingDialog;
	/**
	 * The handler holds only a weak reference to the page, so queued poll messages don't keep the
	 * page reachable.
	 */
	private PollHandler handler = new PollHandler(this);
	/**
	 * Stays 0 until startPolling sets it, so a poll message handled before that goes straight to
	 * the give-up branch.
	 */
	protected int maxRetries = 0;
	private long pollInterval;
	protected OnFinishListener listener;

	protected View embedView;
	protected TextView descView;
	protected EditText inputEdit;
	protected EditText editWithPayButton;
	protected Button payButton;
	protected View channelsInfo;
	protected ViewGroup container;
	protected View clickHereView;

	public void setListener(OnFinishListener listener) {
		this.listener = listener;
	}

	/**
	 * Direct pay decides whether an error closes the activity through finishWithError or only
	 * shows a toast and leaves the page open.
	 */
	public boolean isDirectPay() {
		return actionCode == PrineVia.ACTION_CODE_DIRECT_PAY;
	}

	/**
	 * Builds the dialog once and reuses it; later calls only show it again when it is not showing,
	 * for example after it dismissed itself on losing window focus.
	 */
	protected void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(activity, "");
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage(activity.getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_loading")));
			loadingDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					hideLoading();
				}
			});
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}
	
	protected void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.cancel();
		}
	}
	
	/**
	 * 初始化数据并初始化界面
	 */
	public BasePaymentPage(Activity activity, View ui, Bundle extras) {
		// The cast throws unless the activity is a PrineViaMainActivity. A missing serializable key
		// yields null, and a missing "action_code" yields 0.
		this.activity = (PrineViaMainActivity) activity;
		retryCount = 0;
		
		order = (Order)extras.getSerializable("order");
		trace = (OrderResponse) extras.getSerializable("trace");
		channel = (ChannelInfo) extras.getSerializable("channel");
		price = (Price) extras.getSerializable("price");
		preorderData = (PaymentConfig) extras.getSerializable("preorder_data");
		actionCode = extras.getInt("action_code");
		
		// The embed, channels info, edit, container and click-here views must exist in the ui,
		// because they are used right below without null checks.
		embedView = ui
        .findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_embedui"));
		descView = (TextView) ui.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_embedui_desc"));
		inputEdit = (EditText) ui.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_edit"));
		editWithPayButton = (EditText) ui.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_edit_with_paybtn"));
		payButton = (Button) ui.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_pay_btn"));
		channelsInfo = ui.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_channels_info"));
		container = (LinearLayout) ui.findViewById(ResourceIds.getViewId(this.activity, "container"));
		clickHereView = ui.findViewById(ResourceIds.getViewId(this.activity, "com_prinevia_mimopay_click_here"));
		
		clickHereView.setVisibility(View.GONE);
		channelsInfo.setVisibility(View.GONE);
		embedView.setVisibility(View.VISIBLE);
		inputEdit.setText("");
        editWithPayButton.setText("");
		container.setVisibility(View.VISIBLE);
		
		// Called last so that every field above is set; under Java's rules it runs before the
		// subclass's own field initializers and constructor body.
		initView();
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editWithPayButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	protected void notifyListener() {
		if(listener != null) {
			listener.onFinish();
		}
	}
	
	// region 结果回调
	protected void onPaymentError(PaymentErrorCode errorCode) {
		// With direct pay the activity ends with the error code; otherwise the page stays open,
		// the listener is told and a toast is shown.
		if (isDirectPay()) {
			finishWithError(errorCode);
		} else {
			hideLoading();
			notifyListener();
			ToastUtil.makeToastFromRes(
					activity,
					ResourceIds.getStringId(activity,
							"com_mobogenie_paysdk_pay_error"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same steps as the non-direct branch of onPaymentError, then the activity is closed through
	 * finishWithErrorCode.
	 */
	protected void finishWithError(PaymentErrorCode errorCode) {
		hideLoading();
		notifyListener();
		ToastUtil.makeToastFromRes(
				activity,
				ResourceIds.getStringId(activity,
						"com_mobogenie_paysdk_pay_error"), Toast.LENGTH_SHORT).show();

		activity.finishWithErrorCode(errorCode);
	}

	/**
	 * Reports the payment as still processing. It logs event 107 with the pending code, the serial
	 * id and the channel title, then hands the activity a PROCESSING result whose cyOrderId is
	 * preorderData's channel name.
	 */
	protected void finishProcessing() {
		hideLoading();
		EventLog log = new EventLog(107);
		log.putCodeParam(EventKey.IERR,
				InternalErrorCode.THE_PAYMENT_PENDING);
		log.putParam(EventKey.SerialNumber, trace.getSerialId());
		log.putParam(EventKey.ChannelType, channel.getTitle());
		EventTracker.getInstance().track(log);

		PaymentResult result = new PaymentResult();
		result.setPaymentState(PaymentState.STATUS_PROCESSING);
		result.setOrder(order);
		result.setOperateId(EventTracker.getInstance().operateId);
		result.setCyOrderId(preorderData.getChannelName());
		activity.finishWithFailure(result);
	}

	/**
	 * Logs the finished event, stamps the result with the current operate id and the channel, and
	 * passes it to the activity; the caller fills in the order, state and amounts.
	 */
	protected void finishSuccess(PaymentResult result) {
		hideLoading();
		EventLog log = new EventLog(107);
		log.putCodeParam(EventKey.IERR,
				InternalErrorCode.THE_PAYMENT_FINISHED);
		log.putParam(EventKey.SerialNumber, trace.getSerialId());
		log.putParam(EventKey.ChannelType, channel.getTitle());
		EventTracker.getInstance().track(log);

		result.setOperateId(EventTracker.getInstance().operateId);
		result.setChannel(channel);
		activity.finishWithSuccess(result);
	}

	// endregion 结果回调

	protected void incrementRetry() {
		retryCount++;
	}

	/**
	 * Queues message 300, the only code PollHandler acts on; a delay of 0 runs it as soon as the
	 * handler's looper reaches it.
	 */
	private void scheduleQuery(long delay) {
		Message message = handler.obtainMessage(300);
		handler.sendMessageDelayed(message, delay);
	}

	protected int getMaxRetries() {
		return maxRetries;
	}

	protected int getRetryCount() {
		return retryCount;
	}

	protected long getPollInterval() {
		return pollInterval;
	}

	/**
	 * Reads the limits and the interval from preorderData and queries at once; with the defaults,
	 * hasTimeOut true allows 3 query messages and false allows 6. retryCount is not reset here, so
	 * a second call goes on from the count already reached.
	 */
	protected void startPolling(boolean hasTimeOut) {
		int normalRetryCount = preorderData.getNormalRetryCount();
		int offlineRetryCount = preorderData.getOfflineRetryCount();
		pollInterval = preorderData.getPollIntervalMs();
		if (hasTimeOut) {
			maxRetries = offlineRetryCount;
		} else {
			maxRetries = normalRetryCount;
		}

		// 立即发起第一次查询
		scheduleQuery(0L);
	}

	/**
	 * 调度下一次轮询
	 */
	protected void scheduleNextQuery() {
		scheduleQuery(getPollInterval());
	}

	/**
	 * An active channel (flag exactly 1) counts as offline, so when the retries run out the
	 * handler finishes it as processing instead of as an error.
	 */
	protected boolean isOfflinePay() {
		return channel.isActive();
	}

	/**
	 * 发送查询订单信息请求
	 */
	protected void queryPaymentStatus() {
		// The order id sent is preorderData's channel name, and the serial id is added only when
		// trace is present; the sign is computed from the order's app secret after the other
		// fields are set.
		final OrderQueryRequest queryArgs = new OrderQueryRequest();
		queryArgs.setOrderId(preorderData.getChannelName());
		queryArgs.setAppId(Utils.getAppId(activity));
		queryArgs.setOid(EventTracker.getInstance().operateId);
		if (trace != null) {
			queryArgs.setSerialId(trace.getSerialId());
		}
		queryArgs.setSign(queryArgs.computeSign(order.getAppSecret()));
		// The loading dialog is shown when each query starts and is hidden only by the finishing
		// paths.
		new QueryOrderTask(activity) {

			@Override
			protected void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			protected void onSuccess(OrderInfo result) {
				super.onSuccess(result);
				// A code of -1 counts as a server error and ends polling without another query.
				if (result.getCode() == -1) {
					EventLog log = new EventLog(104);
					log.putParam(EventKey.ExceptionMsg, "(code:-1)");
					EventTracker.getInstance().track(log);
					onPaymentError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
				} else {
					Log.v(TAG, "result="+result.getPaymentState());
					if (result.isPaid()) {
						// Excess or full payments must also be consumed; an unconsumed one is
						// reported as an error even though it is paid.
						if (result.getPaymentState() == PaymentState.STATUS_EXCESS
								|| result.getPaymentState() == PaymentState.STATUS_FULL) {
							if (!result.isConsumed()) {
								ToastUtil
										.makeToastFromRes(
												activity,
												ResourceIds
														.getStringId(
																activity,
																"com_prinevia_paysdk_unconfumed_tip"),
                                        Toast.LENGTH_LONG)
										.show();

								EventLog log = new EventLog(107);
								log.putParam(EventKey.ExceptionMsg,
										"excess or full payment get unconsumed status!");
								EventTracker.getInstance().track(log);

								onPaymentError(PaymentErrorCode.PAYMENT_UNCONSUMED);
								return;
							}
						} else if (result.getPaymentState() == PaymentState.STATUS_PART
								&& !order.getIsCpDeal()) {
							// A part payment is accepted only when the order's getIsCpDeal is
							// true; otherwise the activity closes with PAYMENT_FAILED, whether or
							// not direct pay is set.
							ToastUtil
									.makeToastFromRes(
											activity,
											ResourceIds
													.getStringId(
															activity,
															"com_prinevia_paysdk_part_payment_error"),
                                    Toast.LENGTH_LONG)
									.show();

							EventLog log = new EventLog(107);
							log.putCodeParam(
									EventKey.IERR,
									InternalErrorCode.VERIFY_ORDER_PRINEVIA_DEAL_PART_PAYMENT);
							EventTracker.getInstance().track(log);

							finishWithError(PaymentErrorCode.PAYMENT_FAILED);
							return;
						}
						// Any other paid state, including a part payment when getIsCpDeal is true,
						// reaches success with the received amount, currency and rate.
						PaymentResult pResult = new PaymentResult();
						pResult.setCyOrderId(preorderData.getChannelName());
						pResult.setPaymentState(result.getPaymentState());
						pResult.setOrder(order);
						pResult.setRealAmount(result.getReceivedAmount());
						pResult.setRealCurrency(result.getReceivedCurrency());
						pResult.setRate(result.getRate());

						finishSuccess(pResult);

					} else {

						// When unpaid, a PROCESSING state ends the page only once retryCount
						// equals maxRetries; with maxRetries 3 it finishes at count 3 but polls
						// again at count 2. Any other unpaid state queues another message, and the
						// handler stops at the limit.
						if (result.getPaymentState() == PaymentState.STATUS_PROCESSING
								&& maxRetries == retryCount) {
							finishProcessing();
						} else {
							// 轮询失败，继续发起轮询
							scheduleNextQuery();
						}
					}
				}
			}

			@Override
			protected void onError(ApiException e) {
				super.onError(e);
				// A failed request just polls again; the handler still stops once the retry limit
				// is reached.
				scheduleNextQuery();
			}

		}.execute(queryArgs);
	}

	// region 抽象
	protected abstract void initView();

	protected abstract boolean checkReady();

	// endregion 抽象

	// region 消息
	static class PollHandler extends Handler {
		WeakReference<BasePaymentPage> paymentRef;

		PollHandler(BasePaymentPage ref) {
			paymentRef = new WeakReference<BasePaymentPage>(ref);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Each 300 message either starts one query or, once the limit is reached, ends the
			// page; in both cases the count is raised afterwards.
			case 300:
				// A page already collected has nothing left to poll for.
				if (paymentRef.get() == null)
					break;
				// With maxRetries 6, messages handled at counts 0 to 5 start queries, and the one
				// at count 6 ends polling.
				if (paymentRef.get().getRetryCount() < paymentRef.get().getMaxRetries()) {
					paymentRef.get().queryPaymentStatus();
				} else {
					// 轮询规定次数没有返回最终支付结果，需告知用户;离线支付或需再次查询
					EventLog log = new EventLog(107);
					log.putCodeParam(EventKey.IERR, InternalErrorCode.THE_PAYMENT_CANCELD);
					// Active channels finish as processing; any other channel ends with
					// PAYMENT_FAILED through onPaymentError.
					if (paymentRef.get().isOfflinePay()) {
						log.putParam(EventKey.ExceptionMsg, "offline payment");
						paymentRef.get().finishProcessing();
					} else {
						paymentRef.get().onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
					}
					EventTracker.getInstance().track(log);
				}
				paymentRef.get().incrementRetry();
				break;
			default:
				break;
			}
		}

	}

	// endregion 消息

	public interface OnFinishListener {
		/**
		 * notifyListener calls this only from the error paths (onPaymentError and
		 * finishWithError), never from finishSuccess or finishProcessing.
		 */
		void onFinish();
	}
}
