/*
 * onCreate fills order, preOrder, channel, trace and actionCode from the arguments or the saved
 * state, reads the polling limits and registers the SMS-sent receiver. onActivityCreated then
 * either requests a short code or, when one was restored, starts querying at once. Each
 * MSG_QUERY_ORDER on the handler runs a QueryOrderTask, and scheduleRetry either posts the next
 * query after period milliseconds or turns to the processing outcome. The stopped flag ends the
 * retry chain, and polling ends the notice rotation thread. showError, showSuccess and
 * showProcessing each show a coloured message, then after a delay remove the fragment and call
 * mainActivity.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Requests an SMS short code for the channel, sends the SMS, then polls the order until it reaches
 * a final state or the retry limit runs out. Every outcome removes the dialog and reports to
 * PrineViaMainActivity.
 */
public class PaymentStatusDialog extends PaymentChannelDialogFragment {

	/**
	 * Null until the short-code request succeeds or the code is restored from saved state;
	 * onActivityCreated uses it to choose between requesting a code and resuming queries.
	 */
	private ShortCodeResponse shortCodeResponse;
	
	/**
	 * maxTimes and period come from the channel detail JSON in onCreate; period is the delay
	 * passed to sendEmptyMessageDelayed between order queries.
	 */
	private int maxTimes;
	private long period;
	
	private SmsSentReceiver smsReceiver = new SmsSentReceiver();

	/**
	 * Once true, scheduleRetry posts no more queries; set by showError, showProcessing and
	 * onDestroy.
	 */
	private boolean stopped = false;

	/**
	 * These five are read in onCreate and written back in onSaveInstanceState. preOrder's
	 * user-info channel name serves as the order ID for queries and results, and trace supplies
	 * the serial ID and currency.
	 */
	private PreOrderResponse preOrder;
	private Order order;
	private int actionCode;
	private ChannelInfo channel;
	private OrderResponse trace;
	private PrineViaMainActivity mainActivity; 
	/**
	 * Shown while the short-code request runs and dismissed by either of its callbacks.
	 */
	private ProgressDialog progressDialog; 
	
	private TextView titleView;
	private TextView contentView;
	private TextView lightText;
	private ProgressBar progressBar;
	private Button retryButton;
	private Button abortButton;
	

	private Button confirmButton;
	private Button cancelButton;
	
	private View loadingView;
	private LinearLayout buttonLayout;
	private LinearLayout infoLayout;
	private TextView infoView;
	private LinearLayout loadingLayout;
	private LinearLayout timeoutLayout;
	private TextView infoLabel;
	/**
	 * String resource IDs of the three rotating notice texts, filled in onCreateView;
	 * noticeIndex%3 picks the one shown.
	 */
	int[] noticeTexts = new int[3];
	private int noticeIndex = 0;
	/**
	 * volatile because the rotation thread reads it in its loop while click handlers and outcomes
	 * on the UI thread clear it.
	 */
	private volatile boolean polling = false;
	/**
	 * True while cancelButton has switched the button pair into confirm-cancel mode, in which
	 * confirmButton ends the payment as user-cancelled.
	 */
	private boolean confirmed = false;
	/**
	 * Set when the retry button resends the SMS, and carried through saved state.
	 */
	private boolean hasConfirmed = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setCancelable(false);
		Dialog dialog = getDialog();
		if(dialog!=null){
			// The width is three quarters of the screen width that PrineViaMainActivity records,
			// so 1080 px gives 810 px; the height wraps the content.
			dialog.getWindow().setLayout(PrineViaMainActivity.screenWidth*3/4,  ViewGroup.LayoutParams.WRAP_CONTENT);
		 	// BACK key-down returns true and is consumed; BACK key-up and every other key return
		 	// false and fall through.
		 	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		 		 
	             @Override
	             public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                     //Cancelable is false.
	             	if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()== KeyEvent.ACTION_DOWN){
	                     //Consume the event.
	                     return true;
	             	}
	                 return false;
	             }
	         });
		}		
		
		noticeTexts[0] = ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_notice_txt1");
		noticeTexts[1] = ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_notice_txt2");
		noticeTexts[2] = ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_notice_txt3");
		
		// Inflated without a parent and returned at the end; every view below is looked up in it
		// by resource name through ResourceIds.
		loadingView = inflater.inflate(
				ResourceIds
						.getLayoutId(mainActivity, "com_prinevia_paysdk_loading_dialog_layout"),
				null);
		progressBar = (ProgressBar) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "progressBar"));
		titleView = (TextView) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "notice_title"));
		contentView = (TextView) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "notice_content"));
		
		infoLabel = (TextView) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "info_label"));
		infoView = (TextView) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "infos"));
		// retryButton and abortButton are the views with IDs confirm and cancel, while
		// confirmButton and cancelButton are btn_confirm and btn_cancel; the two pairs are wired
		// separately.
		retryButton = (Button) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "confirm"));
		abortButton = (Button) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "cancel"));
		buttonLayout = (LinearLayout) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "btn_linear"));
		infoLayout = (LinearLayout) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "info_linear"));
		loadingLayout=(LinearLayout) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "loadinglinear"));
		timeoutLayout=(LinearLayout) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "timeout_dialog"));
		confirmButton = (Button) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "btn_confirm"));
		cancelButton = (Button) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "btn_cancel"));
		lightText = (TextView) loadingView.findViewById(ResourceIds.getViewId(mainActivity, "light_text"));
		
		// The title shows fee, currency and a question mark until an outcome replaces it, e.g. fee
		// 10 and currency USD give "10 USD ?".
		titleView.setText(channel.getFee()+" "+trace.getCurrency()+" ?");
		contentView.setText(getString(ResourceIds.getStringId(mainActivity,
				"com_prinevia_paysdk_string_fortumo_api_loading")));
		
		// Abort stops the retry chain and reports USER_CANCELED through showError, which removes
		// the dialog after its delay.
		abortButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopped = true;
				String message = getString(ResourceIds.getStringId(mainActivity,
						"com_prinevia_paysdk_string_fortumo_api_failed"));
				showError(PaymentErrorCode.USER_CANCELED, message);
			}
		});
		
		// In normal mode the click only starts the notice rotation, and only if it is not already
		// running. In confirm-cancel mode it clears both flags and ends the payment as
		// USER_CANCELED.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!confirmed){
					if(!polling){

						polling = true;
						// Cycle through the notice texts every three seconds while waiting
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// polling is checked once per cycle after the sleep, so the thread
								// exits within about three seconds of it being cleared.
								while(polling){
									mainActivity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Text changes must run on the UI thread. The modulo
											// wraps the index, so index 4 shows the second text.
											lightText.setText(noticeTexts[noticeIndex%3]);
										}
									});
									try {
										Thread.sleep(3000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									noticeIndex++;
								}
							}
						}).start();
					}
				}else{
					confirmed = false;
					polling = false;
					showError(PaymentErrorCode.USER_CANCELED, getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
				}
			}
		});
		
		// Cancel first stops the rotation and then toggles confirm-cancel mode. Entering the mode
		// relabels both buttons and shows the cancel notice. Leaving it restores the labels and
		// the default notice but does not restart the rotation.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				polling = false;
				if(!confirmed){
					confirmed = true;
					confirmButton.setText(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_confirm_btn_ok")));
					cancelButton.setText(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_cancel_btn_back")));
					lightText.setText(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
				}else{
					confirmed = false;
					confirmButton.setText(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_confirm_btn")));
					cancelButton.setText(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_cancel_btn")));
					
					lightText.setText(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_string_dialog_notice_txt")));
				}
				
			}
		});
		

		
		// Hidden until onActivityCreated's restore branch, showOrderInfo or showError makes it
		// visible; during the short-code request only the progress dialog shows.
		loadingView.setVisibility(View.GONE);
		
		return loadingView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This cast comes after super.onAttach because the activity field it reads is set there.
		// It requires the host to be a PrineViaMainActivity.
		mainActivity = (PrineViaMainActivity) this.activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(PaymentStatusDialog.class.getName(), "onActivityCreated");
		// With no short code the flow starts from the request. With one restored from saved state,
		// no SMS is sent: the timeout view shows and an order query goes out at once.
		if(shortCodeResponse == null){
			requestSmsOrder();
		}else{
			loadingLayout.setVisibility(View.INVISIBLE);
			timeoutLayout.setVisibility(View.VISIBLE);
			handler.sendEmptyMessage(MSG_QUERY_ORDER);
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(PaymentStatusDialog.class.getName(), "onSaveInstanceState");
		// Optional objects are stored only when set, so onCreate's restore branch reads null for
		// any that were left out.
		if(shortCodeResponse != null){
			outState.putSerializable("result", shortCodeResponse);
		}
		
		outState.putInt("action_code", actionCode);
		outState.putBoolean("mHasConfirmed", hasConfirmed);
		if (order != null) {
			outState.putSerializable("order", order);
		}
		if (preOrder!= null) {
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
		Log.v(PaymentStatusDialog.class.getName(), "onCreate");
		hasConfirmed = false;
		// A fresh creation reads everything from the arguments. A recreation reads the saved state
		// instead, including the short code that decides onActivityCreated's branch.
		if (savedInstanceState == null) {
			actionCode = getArguments().getInt("action_code");
			order = (Order) getArguments().getSerializable(
					"order");
			preOrder = (PreOrderResponse) getArguments()
					.getSerializable("preorder");
			channel = (ChannelInfo) getArguments().getSerializable(
					"channel");
			trace = (OrderResponse) getArguments()
					.getSerializable("trace");
		} else {
			hasConfirmed = savedInstanceState.getBoolean("mHasConfirmed");
			actionCode = savedInstanceState.getInt("action_code");
			order = (Order) savedInstanceState.getSerializable("order");
			preOrder = (PreOrderResponse) savedInstanceState
					.getSerializable("preorder");
			channel = (ChannelInfo) savedInstanceState
					.getSerializable("channel");
			trace = (OrderResponse) savedInstanceState
					.getSerializable("trace");
			Serializable result = savedInstanceState.getSerializable("result");
			if (result != null) {
				shortCodeResponse = (ShortCodeResponse) result;
			}
		}
		
		// Every creation, recreation included, restarts the count at zero, so a restored dialog
		// gets the full maxTimes queries again.
		retryCount = 0;
		// Uses mainActivity, which onAttach has already set because attach comes before create.
		progressDialog = new ProgressDialog(mainActivity);
		progressDialog.setMessage(getString(ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_loading")));
		
		
		// The channel detail holds the polling limits: "times" and "period"
		String str = channel.getDetail();
		JSONObject infoObject = null;
		try {
			infoObject = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If the detail does not parse, maxTimes and period keep their default 0, so the first
		// unfinished query goes straight to showProcessing.
		if(infoObject==null){
			try {
				throw new Exception("Other is NULL");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			
			// optInt gives 0 for a missing key. For example, times 5 and period 10000 allow five
			// more queries, ten seconds apart.
			maxTimes = infoObject.optInt("times");
			period = infoObject.optInt("period");
		}
		// The action matches the sent PendingIntent in sendSms. The receiver is registered on
		// mainActivity and unregistered in onDestroy.
		IntentFilter smsFilter = new IntentFilter("com.prinevia.sdk.sms.sended");
		mainActivity.registerReceiver(smsReceiver, smsFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(PaymentStatusDialog.class.getName(), "onDestroy");
		// A recreated dialog queries again from its saved state, so the old one's queries and
		// result runnables are dropped, a late query result schedules no more, and its notice
		// rotation ends.
		stopped = true;
		handler.removeCallbacksAndMessages(null);
		polling = false;
		if (smsReceiver != null) {
			mainActivity.unregisterReceiver(smsReceiver);
		}
	}

	/**
	 * Clears resultReceived, sends the SMS off the UI thread and starts a ten-second watcher. The
	 * message body is the keyword followed by the trace serial ID, so keyword PAY and serial 123
	 * send PAY123.
	 */
	public void sendSms(final String number,final String text){
		resultReceived = false;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The PendingIntent broadcasts the action smsReceiver listens for, so the first
				// order query starts when that broadcast fires.
				SmsUtil.sendTextMessage(number, text + trace.getSerialId(),PendingIntent.getBroadcast(mainActivity, 0, new Intent("com.prinevia.sdk.sms.sended"), 0),null);
			}
		}).start();
		
		// Show the timeout view if no result arrived within ten seconds
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mainActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// resultReceived is set only when a query returns a consumed payment, so
						// every other state after ten seconds switches to the timeout view.
						if(!resultReceived){
							timeoutLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.INVISIBLE);
						}
					}
				});
				
			}
		}).start();
	}
	/**
	 * Runs once the short code arrives. It shows the view with its spinner, sends the first SMS
	 * and wires the retry button to resend the same short code and keyword.
	 */
	private void showOrderInfo() {
		loadingView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		buttonLayout.setVisibility(View.GONE);
		infoLayout.setVisibility(View.GONE);
		sendSms(shortCodeResponse.getShortCode(), shortCodeResponse.getKeyword());

		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hasConfirmed = true;
				progressBar.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
				sendSms(shortCodeResponse.getShortCode(), shortCodeResponse.getKeyword());
			}
		});

	}

	/**
	 * Each sent broadcast queues one immediate order query on the handler, so the query starts
	 * from the handler's thread.
	 */
	class SmsSentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			handler.sendEmptyMessage(MSG_QUERY_ORDER);
		}
		
	}
	
	
	private static final int MSG_QUERY_ORDER = 2;

	/**
	 * Bound to the looper of the thread that constructs the fragment; queries and the delayed
	 * outcome runnables run on it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_QUERY_ORDER:
				queryPayment();
				break;

			}
		}
	};
	
	private boolean resultReceived = false;
	
	/**
	 * Builds the order query from preOrder's ID, the app ID and the tracker's operate ID, signs it
	 * with the order's app secret after those fields are set, and runs it. The callbacks choose
	 * between an outcome and another retry.
	 */
	private void queryPayment() {
		OrderQueryRequest request = new OrderQueryRequest();
		request.setOrderId(preOrder.getUserInfo().getChannelName());
		request.setAppId(Utils.getAppId(mainActivity));
		request.setOid(EventTracker.getInstance().operateId);
		request.setSign(request.computeSign(order.getAppSecret()));
		new QueryOrderTask(mainActivity) {
			@Override
			protected void onStart() {
				super.onStart();
			};

			@Override
			protected void onSuccess(OrderInfo orderInfo) {
				super.onSuccess(orderInfo);
				// Code -1 is logged as event 104 and ends the flow as PAYMENT_FAILED without a
				// retry.
				if(orderInfo.getCode()==-1){//payment error
					EventLog log = new EventLog(104);
					log.putParam(EventKey.ExceptionMsg, "Easy2Pay (code:-1)");
					EventTracker.getInstance().track(log);
					showError(
							PaymentErrorCode.PAYMENT_FAILED,
							getString(ResourceIds
									.getStringId(
											mainActivity,
											"com_prinevia_paysdk_string_fortumo_api_failed")));
				}else{
					Log.v("mRetryTimes", "mRetryTimes=" + retryCount);
					// Partial, full and excess payments count as paid. Only a consumed one becomes
					// a success carrying the received amount, currency and rate; otherwise it ends
					// as PAYMENT_UNCONSUMED.
					if (orderInfo.getPaymentState() == PaymentState.STATUS_PART
							|| orderInfo.getPaymentState() == PaymentState.STATUS_FULL || (orderInfo.getPaymentState() == PaymentState.STATUS_EXCESS)) {
						if (orderInfo.isConsumed()) {
							resultReceived = true;
							PaymentResult result = new PaymentResult();
							result.setPaymentState(orderInfo
									.getPaymentState());
							result.setOrder(order);
							result.setRealAmount(orderInfo.getReceivedAmount());
							result.setRealCurrency(orderInfo.getReceivedCurrency());
							result.setCyOrderId(preOrder.getUserInfo()
									.getChannelName());
							result.setRate(orderInfo.getRate());
							showSuccess(result);
						} else {
							showError(
									PaymentErrorCode.PAYMENT_UNCONSUMED,
									getString(ResourceIds
											.getStringId(
													mainActivity,
													"com_prinevia_paysdk_string_fortumo_api_failed")));
						}
					} else if (orderInfo.getPaymentState() == PaymentState.STATUS_REFUND
							|| orderInfo.getPaymentState() == PaymentState.STATUS_CHARGE_BACK
							|| orderInfo.getPaymentState() == PaymentState.STATUS_REFUND) {
						// Refund and chargeback states end the flow as PAYMENT_FAILED.
						showError(
								PaymentErrorCode.PAYMENT_FAILED,
								getString(ResourceIds
										.getStringId(
												mainActivity,
												"com_prinevia_paysdk_string_fortumo_api_failed")));
					} else {
						// Every state not matched above counts as unfinished and goes through the
						// retry limit.
						scheduleRetry(orderInfo);
					}
				}
				
			};

			@Override
			protected void onError(ApiException error) {
				super.onError(error);
				// A failed request counts as an attempt like an unfinished state, so errors also
				// use up maxTimes.
				scheduleRetry(null);
			};
		}.execute(request);
	}

	/**
	 * Counts delayed re-queries; reset in onCreate and compared against maxTimes in scheduleRetry.
	 */
	private int retryCount = 0;

	/**
	 * Used when retries run out. It shows a yellow wait message, then after three seconds removes
	 * the dialog and passes a STATUS_PROCESSING result, with the operate ID, order and preOrder
	 * ID, to finishWithFailure.
	 */
	private void showProcessing() {

		polling = false;
		stopped = true;
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		titleView.setTextColor(Color.YELLOW);
		titleView.setText(getString(ResourceIds
				.getStringId(mainActivity,
						"com_prinevia_paysdk_string_fortumo_api_wait")));
		contentView.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				removeSelf();
				PaymentResult result = new PaymentResult();
				result.setPaymentState(PaymentState.STATUS_PROCESSING);
				result.setOperateId(EventTracker.getInstance().operateId);
				result.setOrder(order);
				result.setCyOrderId(preOrder.getUserInfo().getChannelName());
				Intent intent = new Intent();
				intent.putExtra("result", result);
				mainActivity.finishWithFailure(result);
			}
		}, 3000);
	}

	/**
	 * After two seconds the dialog is removed. PAYMENT_UNCONSUMED also shows a toast and, like
	 * every error in direct-pay mode, finishes the activity with the code. Other errors go to
	 * mainActivity.onPaymentError along with this dialog.
	 */
	private void showError(final PaymentErrorCode errorCode, final String message) {
		polling = false;
		stopped = true;
		loadingView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		titleView.setTextColor(Color.RED);
		titleView.setText(message);
		contentView.setVisibility(View.GONE);
		
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				removeSelf();
				if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED) {
					ToastUtil.makeToastFromRes(mainActivity,
							ResourceIds.getStringId(mainActivity, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();

				}
				if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED
						|| actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
					mainActivity.finishWithErrorCode(errorCode);
				} else {
					mainActivity.onPaymentError(PaymentStatusDialog.this,
							errorCode);
				}
			}
		}, 2000);
	}

	/**
	 * Shows a green message built from an HTML string resource. After three seconds it attaches
	 * the channel to the result and finishes with success.
	 */
	private void showSuccess(final PaymentResult result) {
		polling = false;
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		titleView.setTextColor(Color.GREEN);
		titleView.setText(Html.fromHtml((getString(ResourceIds
				.getStringId(mainActivity,
						"com_prinevia_paysdk_string_fortumo_api_success")))));
		contentView.setVisibility(View.GONE);
		
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				removeSelf();
				Intent intent = new Intent();
				result.setChannel(channel);
				intent.putExtra("result", result);
				mainActivity.finishWithSuccess(result);
			}
		}, 3000);
	}

	/**
	 * When stopped is set, pending queries are dropped. Otherwise the guard allows maxTimes
	 * delayed queries: with maxTimes 3, counts 0, 1 and 2 reschedule, and the fourth unfinished
	 * result, at count 3, goes to showProcessing.
	 */
	private void scheduleRetry(OrderInfo orderInfo) {
		if(stopped){
			handler.removeMessages(MSG_QUERY_ORDER);
		}else{
			if (retryCount <= maxTimes-1) {
				retryCount++;
				handler.sendEmptyMessageDelayed(MSG_QUERY_ORDER, period);
			} else {
				handler.removeMessages(MSG_QUERY_ORDER);
				showProcessing();
			}
		}
		
	}

	/**
	 * commitAllowingStateLoss lets the delayed runnables remove the fragment even after the
	 * activity has saved its state, where commit would throw.
	 */
	private void removeSelf() {
		FragmentTransaction transaction = mainActivity
				.getSupportFragmentManager().beginTransaction();
		transaction.remove(this);
		transaction.commitAllowingStateLoss();
	}


	/**
	 * The channel's validate URL is the base URL of the short-code service, and the fee is sent as a
	 * string.
	 */
	private void requestSmsOrder() {
		
		String baseUrl = channel.getValidateUrl();

		ShortCodeRequest request = new ShortCodeRequest();
		request.setBaseUrl(baseUrl);
		request.setAmount(channel.getFee()+"");
		request.setChannelId(channel.getChannelId());
		request.setCountryCode(preOrder.getChannelContainer().getCountry());
		request.setSerialId(trace.getSerialId());
		// getSubscriberId can return null, which then replaces the request's empty default.
		request.setImsi(getImsi());
		
		// The progress dialog covers the request from onStart until either callback dismisses it.
		new ShortCodeTask(mainActivity) {

			@Override
			protected void onStart() {
				super.onStart();
				if( progressDialog != null ){
					progressDialog.show();
				}
			}

			@Override
			protected void onSuccess(ShortCodeResponse response) {
				super.onSuccess(response);
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				// Only code 0 keeps the response and moves on to sending the SMS; any other code
				// shows a toast and the failure message.
				if (response.getCode() == 0) {
					shortCodeResponse = response;
					showOrderInfo();
				} else {
					ToastUtil.makeToast(
							mainActivity,
							getString(ResourceIds
									.getStringId(mainActivity,"com_mobogenie_paysdk_pay_error")),
							Toast.LENGTH_SHORT).show();
					showError(
							PaymentErrorCode.PAYMENT_FAILED,
							getString(ResourceIds
									.getStringId(
											mainActivity,
											"com_prinevia_paysdk_string_fortumo_api_failed")));
				}
			}

			@Override
			protected void onError(ApiException error) {
				super.onError(error);
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				// A server error skips the message and delay. In direct-pay mode the activity
				// finishes; otherwise mainActivity.onPaymentError takes over, and removeSelf is
				// not called here.
				if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
					mainActivity
							.finishWithErrorCode(PaymentErrorCode.PAYMENT_SERVER_ERROR);
				} else {
					mainActivity.onPaymentError(PaymentStatusDialog.this,
							PaymentErrorCode.PAYMENT_SERVER_ERROR);
				}
			}
		}.execute(request);
	}

	/**
	 * Reads the subscriber ID from the platform TelephonyManager through the activity field of the
	 * base class.
	 */
	private String getImsi() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
}
