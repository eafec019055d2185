/*
 * Runs an SMS-billed payment as a non-cancellable dialog. It validates the order with the server,
 * may wait for the user to confirm, sends the billing SMS, then polls the order state until it
 * reaches a final result or runs out of retries. onCreate reads the order, channel and trace from
 * the arguments or saved state and registers a receiver for the SMS-sent broadcast. The broadcast
 * and each retry both post WHAT_CHECK_ORDER_STATE, which runs retryPayment. showSuccess,
 * showFailure and showProcessing each show a coloured status and, after a delay, remove the
 * fragment and report to the host activity.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDialogFragment extends PaymentChannelDialogFragment {
	/**
	 * Fires on the SMS-sent broadcast from the PendingIntent built in sendSms and starts the first
	 * order query; the broadcast's result code is not checked, so it runs whatever the send
	 * outcome.
	 */
	class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			handler.sendEmptyMessage(WHAT_CHECK_ORDER_STATE);
		}
	}
	private static final int WHAT_CHECK_ORDER_STATE = 2;
	private SmsReceiver smsReceiver = new SmsReceiver();
	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the fragment;
	 * every order query and delayed result runnable goes through it, and onDestroy clears all of
	 * them at once.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_CHECK_ORDER_STATE:
					retryPayment();
					break;
				default:
					break;
			}
		}
	};
	private OrderResponse trace;
	private LoadingDialog loadingDialog;/* 加载提示框 */
	private Order order;/* 本次交易信息 */
	private PreOrderResponse preOrder;
	private SmsOrderResponse result; // 下单返回结果
	/**
	 * times is how many re-queries scheduleRetry allows and period is the delay between them in
	 * milliseconds; if the channel detail JSON fails to parse, both stay 0 and the first non-final
	 * query result goes straight to showProcessing.
	 */
	private int times;
	private long period;
	private LinearLayout infoLinear;
	private LinearLayout btnLinear;
	private Button confirmButton;
	private Button cancelButton;
	private TextView infos;
	private TextView infoLabel;
	private TextView noticeTitle;
	private TextView noticeContent;
	private ProgressBar progressBar;
	private View rootView;
	private LinearLayout loadingLinear;
	private LinearLayout timeoutLinear;
	private Button confirmConfirmButton;
	private Button cancelConfirmButton;
	private TextView lightText;

	/**
	 * Never reset once set, so a dialog instance polls through only one outcome.
	 */
	private boolean cancelled = false; // 是否已经被取消

	private ChannelInfo channel;

	PrineViaMainActivity mainActivity;

	/**
	 * 用来显示手动付费提示信息
	 */
	int[] noticeTexts = new int[3];
	/**
	 * Counts the 3-second ticks of the tip-rotation thread; the tip shown is noticeTexts[tickIndex
	 * % 3].
	 */
	private int tickIndex = 0;
	/**
	 * Written on the UI thread and read by the rotation thread, which loops while it is true;
	 * volatile makes a stop visible to that loop.
	 */
	private volatile boolean polling = false;
	/**
	 * When true, the timeout panel's confirm button reports a user cancellation instead of
	 * starting the tip rotation.
	 */
	private boolean confirmMode = false;
	/**
	 * Saved in the instance state, so a recreated dialog that was already confirmed skips the
	 * confirm panel and queries directly.
	 */
	private boolean mHasConfirmed = false;// 判断是否点击了confirm
	private int actionCode;
	private boolean resultShown = false;
	private int mRetryTimes = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Together with the key listener below, this leaves the dialog's own result paths as the
		// only way to close it.
		setCancelable(false);
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			// The width is three quarters of the screen width, e.g. 1080 px gives 810 px; the
			// height wraps the content.
			window.setLayout(PrineViaMainActivity.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInt, int keyCode, KeyEvent keyEvent) {
					// Only the BACK key's ACTION_DOWN is consumed; its ACTION_UP and every other
					// key pass through.
					if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						return true;
					}
					return false;
				}
			});
		}

		// The three tips the rotation thread cycles through; resource ids are resolved by name at
		// runtime.
		noticeTexts[0] = ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_notice_txt1");
		noticeTexts[1] = ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_notice_txt2");
		noticeTexts[2] = ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_notice_txt3");

		rootView = inflater.inflate(ResourceIds.getLayoutId(mainActivity, "com_prinevia_paysdk_loading_dialog_layout"), null);

		progressBar = (ProgressBar) rootView.findViewById(ResourceIds.getViewId(mainActivity, "progressBar"));
		noticeTitle = (TextView) rootView.findViewById(ResourceIds.getViewId(mainActivity, "notice_title"));
		noticeContent = (TextView) rootView.findViewById(ResourceIds.getViewId(mainActivity, "notice_content"));
		infoLabel = (TextView) rootView.findViewById(ResourceIds.getViewId(mainActivity, "info_label"));
		infos = (TextView) rootView.findViewById(ResourceIds.getViewId(mainActivity, "infos"));
		confirmButton = (Button) rootView.findViewById(ResourceIds.getViewId(mainActivity, "confirm"));
		cancelButton = (Button) rootView.findViewById(ResourceIds.getViewId(mainActivity, "cancel"));
		btnLinear = (LinearLayout) rootView.findViewById(ResourceIds.getViewId(mainActivity, "btn_linear"));
		infoLinear = (LinearLayout) rootView.findViewById(ResourceIds.getViewId(mainActivity, "info_linear"));

		loadingLinear = (LinearLayout) rootView.findViewById(ResourceIds.getViewId(mainActivity, "loadinglinear"));
		timeoutLinear = (LinearLayout) rootView.findViewById(ResourceIds.getViewId(mainActivity, "timeout_dialog"));
		confirmConfirmButton = (Button) rootView.findViewById(ResourceIds.getViewId(mainActivity, "btn_confirm"));
		cancelConfirmButton = (Button) rootView.findViewById(ResourceIds.getViewId(mainActivity, "btn_cancel"));
		lightText = (TextView) rootView.findViewById(ResourceIds.getViewId(mainActivity, "light_text"));

		// Shows the fee and currency as a question, e.g. fee 5 and currency THB give "5 THB ?".
		noticeTitle.setText(channel.getFee() + " " + trace.getCurrency() + " ?");

		noticeContent.setText(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_fortumo_api_loading")));

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before showFailure so that a query response arriving later does not schedule
				// another retry.
				cancelled = true;
				String msg = getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_fortumo_api_failed"));
				showFailure(PaymentErrorCode.USER_CANCELED, msg);
			}
		});
		confirmConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside confirmMode this only starts the rotating tips; the polling check keeps
				// repeated clicks from starting a second thread.
				if (!confirmMode) {
					if (!polling) {
						polling = true;
						new Thread(new Runnable() {
							@Override
							public void run() {
								// polling is checked once per 3-second sleep, so the thread can
								// post one more tip after it is stopped.
								while (polling) {
									mainActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											lightText.setText(noticeTexts[tickIndex % 3]);
										}
									});
									try {
										Thread.sleep(3000L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Ticks 0, 1, 2 and 3 show txt1, txt2, txt3 and then txt1
									// again.
									tickIndex++;
								}
							}
						}).start();
					}
				} else {
					confirmMode = false;
					polling = false;
					String cancelTip = getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_cancel_notice"));
					showFailure(PaymentErrorCode.USER_CANCELED, cancelTip);
				}
			}
		});
		cancelConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first press stops the rotation and asks whether to cancel; the second press
				// restores the normal labels and notice but does not restart the rotation.
				polling = false;
				if (!confirmMode) {
					confirmMode = true;
					confirmConfirmButton.setText(getString(ResourceIds.getStringId(mainActivity,
							"com_prinevia_paysdk_string_dialog_confirm_btn_ok")));
					cancelConfirmButton.setText(getString(ResourceIds.getStringId(mainActivity,
							"com_prinevia_paysdk_string_dialog_cancel_btn_back")));
					lightText.setText(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
				} else {
					confirmMode = false;
					confirmConfirmButton.setText(getString(ResourceIds.getStringId(mainActivity,
							"com_prinevia_paysdk_string_dialog_confirm_btn")));
					cancelConfirmButton.setText(getString(ResourceIds.getStringId(mainActivity,
							"com_prinevia_paysdk_string_dialog_cancel_btn")));
					lightText.setText(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_notice_txt")));
				}
			}
		});
		// Hidden until onActivityCreated, setupListeners or showFailure decides which panel to
		// show.
		rootView.setVisibility(View.GONE);
		return rootView;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a PrineViaMainActivity.
		mainActivity = (PrineViaMainActivity) this.activity;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(PaymentDialogFragment.class.getName(), "onActivityCreated");
		// A non-null result means the pre-order already succeeded before recreation, so the server
		// call is not repeated.
		if (result!=null) {
			// Confirm type "1" needs the user to confirm before the SMS is sent; if that already
			// happened, only the query is resumed, otherwise the confirm panel is shown again.
			if ("1".equals(result.getConfirmType())) {
				if(mHasConfirmed){
					loadingLinear.setVisibility(View.INVISIBLE);
					timeoutLinear.setVisibility(View.VISIBLE);
					handler.sendEmptyMessage(WHAT_CHECK_ORDER_STATE);// 直接查询订单
				}else{
					loadingLinear.setVisibility(View.VISIBLE);
					timeoutLinear.setVisibility(View.INVISIBLE);
					setupListeners();
				}
			}else{
				// For other confirm types setupListeners already sent the SMS without asking, so
				// recreation only resumes querying.
				loadingLinear.setVisibility(View.INVISIBLE);
				timeoutLinear.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(WHAT_CHECK_ORDER_STATE);// 直接查询订单
			}
			rootView.setVisibility(View.VISIBLE);
		}else{
			submitPreOrder();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(PaymentDialogFragment.class.getName(), "onSaveInstanceState");
		if (result != null) {
			outState.putSerializable("result", result);
		}
		// These keys must match the ones onCreate reads back.
		outState.putInt("action_code", actionCode);
		outState.putBoolean("mHasConfirmed", mHasConfirmed);
		if (order != null) {
			outState.putSerializable("order", order);
		}
		if (preOrder != null) {
			outState.putSerializable("preorder", preOrder);
		}
		if (channel != null) {
			outState.putSerializable("channel", channel);
		}
		if (trace != null) {
			outState.putSerializable("trace", trace);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(PaymentDialogFragment.class.getName(), "onCreate");
		// Reset first, so a fresh start never inherits a confirmation; it is restored only from
		// saved state.
		mHasConfirmed = false;
		if (savedInstanceState == null) {
			// On first creation the arguments must be present, and channel must be non-null
			// because getDetail is called on it below.
			actionCode = getArguments().getInt("action_code");
			order = (Order) getArguments().getSerializable("order");
			preOrder = (PreOrderResponse) getArguments().getSerializable("preorder");
			channel = (ChannelInfo) getArguments().getSerializable("channel");
			trace = (OrderResponse) getArguments().getSerializable("trace");
		} else {
			mHasConfirmed = savedInstanceState.getBoolean("mHasConfirmed");
			actionCode = savedInstanceState.getInt("action_code");
			order = (Order) savedInstanceState.getSerializable("order");
			preOrder = (PreOrderResponse) savedInstanceState.getSerializable("preorder");
			channel = (ChannelInfo) savedInstanceState.getSerializable("channel");
			trace = (OrderResponse) savedInstanceState.getSerializable("trace");
			Serializable serializable = savedInstanceState.getSerializable("result");
			if (null != serializable) {
				result = (SmsOrderResponse) serializable;
			}
		}
		// Not saved, so a recreated dialog starts its retry count from zero.
		mRetryTimes = 0;
		// mainActivity is already set because onAttach runs before onCreate.
		loadingDialog = new LoadingDialog(mainActivity, "");
		loadingDialog.setMessage(getString(ResourceIds.getStringId(mainActivity,
				"com_prinevia_paysdk_loading")));

		// The channel detail holds the polling settings, e.g. {"times":5,"period":10000} allows up
		// to five re-queries 10 seconds apart.
		String other = channel.getDetail();
		JSONObject json = null;
		try {
			json = new JSONObject(other);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (null == json) {
			try {
				throw new Exception("Other is NULL");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			times = json.optInt("times");
			period = json.optInt("period");
		}
		// The action must match the one in the PendingIntent in sendSms; the receiver is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("com.prinevia.sdk.sms.sended");
		mainActivity.registerReceiver(smsReceiver, filter);

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(PaymentDialogFragment.class.getName(), "onDestroy");
		// A recreated dialog queries again from its saved state, so the old one's queries and
		// result runnables are dropped, and a late query result schedules no more.
		cancelled = true;
		handler.removeCallbacksAndMessages(null);
		if (smsReceiver != null) {
			mainActivity.unregisterReceiver(smsReceiver);
		}
	}
	/**
	 * 发送短信
	 */
	public void sendSms(final String phone, final String msg) {
		// Cleared so that the 10-second timeout panel appears unless a consumed success sets it
		// first.
		resultShown = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread. The trace serial id is appended after a space, e.g. body
				// "PAY" and serial "A1" give "PAY A1", and the sent PendingIntent triggers
				// SmsReceiver.
				SmsUtil.sendTextMessage(phone, msg + " " + trace.getSerialId(), PendingIntent.getBroadcast(mainActivity, 0, new Intent(
						"com.prinevia.sdk.sms.sended"), 0), null);
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// After 10 seconds the loading panel gives way to the timeout panel with its
					// confirm and cancel buttons, unless success was already shown.
					Thread.sleep(10000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				PaymentDialogFragment.this.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!resultShown) {
							timeoutLinear.setVisibility(View.VISIBLE);
							loadingLinear.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}).start();
	}

	/*
	 * 显示下单结果并设置确认付费的监听
	 */
	private void setupListeners() {
		rootView.setVisibility(View.VISIBLE);
		// For any confirm type other than "1" the SMS is sent at once and the confirm UI is
		// hidden; for "1" sending waits for confirmButton.
		if (!"1".equals(result.getConfirmType())) {
			progressBar.setVisibility(View.VISIBLE);
			btnLinear.setVisibility(View.GONE);
			infoLinear.setVisibility(View.GONE);
			sendSms(result.getPhoneNumber(),result.getSmsContent());
		}
		infoLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String info = result.getInfo();
				// The label is swapped for the info text only when the text is non-empty;
				// otherwise the click does nothing.
				if (!TextUtils.isEmpty(info)) {
					infoLabel.setVisibility(View.GONE);
					infos.setText(info);
				}
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved in onSaveInstanceState, so recreation after this point goes straight to
				// querying.
				mHasConfirmed = true;// 用户确认付费
				progressBar.setVisibility(View.VISIBLE);
				btnLinear.setVisibility(View.GONE);
				infoLinear.setVisibility(View.GONE);
				sendSms(result.getPhoneNumber(), result.getSmsContent());
			}
		});
	}
	private void dismissFragment() {
		FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.remove(this);
		// These calls come from delayed runnables that may run after the state was saved, where a
		// plain commit would throw IllegalStateException.
		fragmentTransaction.commitAllowingStateLoss();
	}
	/**
	 * 查询订单状态
	 */
	private void retryPayment(){
		OrderQueryRequest mRequest = new OrderQueryRequest();
		// The pre-order's channel name serves as the order id; it is also reported as the cy order
		// id in every result.
		mRequest.setOrderId(preOrder.getUserInfo().getChannelName());
		mRequest.setAppId(Utils.getAppId(mainActivity));
		mRequest.setOid(EventTracker.getInstance().operateId);
		// The signature uses the order's app secret and is set last.
		String sign = mRequest.computeSign(order.getAppSecret());
		mRequest.setSign(sign);
		QueryOrderTask mTask = new QueryOrderTask(mainActivity) {
			@Override
			protected void onStart() {
				super.onStart();
			}
			@Override
			protected void onSuccess(OrderInfo orderInfo) {
				super.onSuccess(orderInfo);
				int code = orderInfo.getCode();
				// Code -1 logs event 104 and fails the payment at once, with no retry.
				if (code == -1) {
					EventLog event = new EventLog(104);
					event.putParam(EventKey.ExceptionMsg, "Easy2Pay (code:-1)");
					EventTracker.getInstance().track(event);
					showFailure(PaymentErrorCode.PAYMENT_FAILED, getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_fortumo_api_failed")));
				} else {
					Log.v("mRetryTimes", "mRetryTimes=" + mRetryTimes);
					// Partial, full and excess payments count as paid, but only a consumed order
					// is a success; a paid but unconsumed order fails with PAYMENT_UNCONSUMED.
					if (orderInfo.getPaymentState() == PaymentState.STATUS_PART || orderInfo.getPaymentState() == PaymentState.STATUS_FULL
							|| orderInfo.getPaymentState() == PaymentState.STATUS_EXCESS) {
						if (orderInfo.isConsumed()) {
							resultShown = true;// 支付成功并已消耗则取消短信发送超时提示
							PaymentResult result = new PaymentResult();
							result.setPaymentState(orderInfo.getPaymentState());
							result.setOrder(order);
							result.setRealAmount(orderInfo.getReceivedAmount());
							result.setRealCurrency(orderInfo.getReceivedCurrency());
							result.setCyOrderId(preOrder.getUserInfo().getChannelName());
							result.setRate(orderInfo.getRate());
							showSuccess(result);
						} else {
							// 支付成功但未消耗
							showFailure(PaymentErrorCode.PAYMENT_UNCONSUMED, getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_fortumo_api_failed")));
						}
					} else if (orderInfo.getPaymentState() == PaymentState.STATUS_REFUND
							|| orderInfo.getPaymentState() == PaymentState.STATUS_CHARGE_BACK
							|| orderInfo.getPaymentState() == PaymentState.STATUS_REFUND) {
						// 订单交易失败
						showFailure(PaymentErrorCode.PAYMENT_FAILED, getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_fortumo_api_failed")));
					} else {
						// Any other state is treated as not yet final and is retried within the
						// budget.
						scheduleRetry(orderInfo);
					}
				}
			}
			@Override
			protected void onError(ApiException e) {
				super.onError(e);
				// A failed query also uses up a retry, so a network outage ends in showProcessing
				// once the retries run out.
				scheduleRetry(null);
			}
		};
		mTask.execute(mRequest);
	}
	/*
	 * 显示处理中提示，并返回处理中的结果
	 */
	private void showProcessing() {
		// Setting cancelled stops further retries; after 3 seconds the result is reported as
		// STATUS_PROCESSING through finishWithFailure.
		polling = false;
		cancelled = true;
		loadingLinear.setVisibility(View.VISIBLE);
		timeoutLinear.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		noticeTitle.setTextColor(Color.YELLOW);
		noticeTitle.setText(getString(ResourceIds.getStringId(mainActivity,
				"com_prinevia_paysdk_string_fortumo_api_wait")));
		noticeContent.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissFragment();

				PaymentResult result = new PaymentResult();
				result.setPaymentState(PaymentState.STATUS_PROCESSING);
				result.setOperateId(EventTracker.getInstance().operateId);
				result.setOrder(order);
				result.setCyOrderId(preOrder.getUserInfo().getChannelName());

				Intent data = new Intent();
				data.putExtra("result", result);
				mainActivity.finishWithFailure(result);
			}
		}, 3000);
	}
	/**
	 * 显示失败提示，稍后关闭并返回错误码
	 */
	private void showFailure(final PaymentErrorCode code, String message) {
		polling = false;
		cancelled = true;
		// Made visible because failure can occur before any panel was shown, e.g. when the
		// pre-order returns a non-zero code.
		rootView.setVisibility(View.VISIBLE);
		loadingLinear.setVisibility(View.VISIBLE);
		timeoutLinear.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		noticeTitle.setTextColor(Color.RED);
		noticeTitle.setText(message);
		noticeContent.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissFragment();
				if (code == PaymentErrorCode.PAYMENT_UNCONSUMED) {
					// 支付成功但没有消耗，toast提示
					ToastUtil.makeToastFromRes(mainActivity, ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG)
							.show();
				}
				// An unconsumed payment or a direct-pay action ends the activity with the code;
				// otherwise the activity's onPaymentError gets this fragment and the code to
				// handle.
				if (code == PaymentErrorCode.PAYMENT_UNCONSUMED || actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
					mainActivity.finishWithErrorCode(code);
				} else {
					mainActivity.onPaymentError(PaymentDialogFragment.this, code);
				}
			}
		}, 2000);
	}

	private void showSuccess(final PaymentResult result) {
		// cancelled is not set here; polling still stops because onSuccess schedules no retry on
		// this path.
		polling = false;
		loadingLinear.setVisibility(View.VISIBLE);
		timeoutLinear.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		noticeTitle.setTextColor(Color.GREEN);
		noticeTitle.setText(Html.fromHtml(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_fortumo_api_success"))));
		noticeContent.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissFragment();
				Intent data = new Intent();
				// The channel is attached only when the result is delivered, 3 seconds after
				// display.
				result.setChannel(channel);
				data.putExtra("result", result);
				mainActivity.finishWithSuccess(result);
			}
		}, 3000);
	}

	/**
	 * 安排重试
	 */
	private void scheduleRetry(OrderInfo orderInfo) {
		// The cancelled flag is set by the cancel button, showFailure, showProcessing and
		// onDestroy. Dropping the queued query here keeps a late response from restarting the
		// polling loop.
		if (cancelled) { // 已经取消
			handler.removeMessages(WHAT_CHECK_ORDER_STATE);
			return;
		}
		// 尚未重试完指定次数
		if (mRetryTimes <= times - 1) {
			mRetryTimes++;
			// 发送延时消息，进行重试
			handler.sendEmptyMessageDelayed(WHAT_CHECK_ORDER_STATE, period);
		} else {
			handler.removeMessages(WHAT_CHECK_ORDER_STATE);
			showProcessing();
		}
	}
	/**
	 * 是否有可用的SIM卡且SIM卡所属国家与指定国家一致
	 */
	public static boolean isSimMatchingCountry(Context context, String country) {
		// A missing country ISO never matches; the comparison ignores case, and country must be
		// non-null.
		boolean hasSim = Utils.isSimCardAvailable(context);
		boolean matchCountry = false;
		String countryIso = Utils.getCountryIso(context, "");
		if (!TextUtils.isEmpty(countryIso)
				&& countryIso.toUpperCase().equals(country.toUpperCase())) {
			matchCountry = true;
		}
		return hasSim && matchCountry;
	}
	private void submitPreOrder() {
		// Builds the validation request for the channel's fee, country and serial id before any
		// SMS is sent.
		String url = channel.getValidateUrl();
		PayRequest request = new PayRequest();
		request.setBaseUrl(url);
		request.setAmount(channel.getFee()+"");
		request.setChannelId(channel.getChannelId());
		request.setCountryCode(preOrder.getChannelContainer().getCountry());
		request.setSerialId(trace.getSerialId());
		String mccMnc = Utils.getMCCMNC(mainActivity);
		if (!TextUtils.isEmpty(mccMnc)) {
			// The first three digits are the MCC and the rest the MNC, e.g. "52003" gives "520"
			// and "03"; a non-empty value needs at least three characters.
			String mcc = mccMnc.substring(0, 3);
			String mnc = mccMnc.substring(3, mccMnc.length());
			request.setMcc(mcc);
			request.setMnc(mnc);
		}
		SmsOrderTask task = new SmsOrderTask(mainActivity) {
			@Override
			protected void onStart() {
				super.onStart();
				if (null != loadingDialog)
					loadingDialog.show();
			}

			@Override
			protected void onSuccess(SmsOrderResponse result) {
				super.onSuccess(result);
				if (null != loadingDialog) {
					loadingDialog.dismiss();
				}
				// Code 0 stores the response, which is then saved across recreation, and shows it;
				// any other code shows a toast and fails the payment.
				if (result.getCode() == 0) {
					PaymentDialogFragment.this.result = result;
					setupListeners();
				} else {
					ToastUtil.makeToast(mainActivity, getString(ResourceIds.getStringId(mainActivity,
									"com_mobogenie_paysdk_pay_error")),
							Toast.LENGTH_SHORT).show();
					showFailure(PaymentErrorCode.PAYMENT_FAILED, getString(ResourceIds.getStringId(mainActivity,
							"com_prinevia_paysdk_string_fortumo_api_failed")));
				}
			}

			@Override
			protected void onError(ApiException e) {
				super.onError(e);
				if (null != loadingDialog)
					loadingDialog.dismiss();
				// A server error shows no failure panel: direct pay ends the activity, otherwise
				// the activity handles it through onPaymentError.
				if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
					mainActivity.finishWithErrorCode(PaymentErrorCode.PAYMENT_SERVER_ERROR);
				} else {
					mainActivity.onPaymentError(PaymentDialogFragment.this, PaymentErrorCode.PAYMENT_SERVER_ERROR);
				}
			}

		};
		task.execute(request);
	}
}
