/*
 * Runs one payment session as a single activity: it reads an order from the launching intent, fits
 * the order to a country price, sends a signed pre-order request and then routes the user to a
 * channel list, a balance confirmation dialog or a channel-specific screen. The pre-order response
 * is held in prePlaceOrder and preOrderData and is read by almost every later step. Each channel
 * request goes through startChannel and then makeTrace. Its reply either updates the channel list
 * or opens a fragment, a dialog or an activity, and those activities report back through
 * onActivityResult. Every exit goes through finishWithSuccess, finishWithFailure or
 * finishWithErrorCode. These set result code 200 or 201, may send an order status report before
 * finishing, and may first offer a questionnaire through handlePaymentOutcome.
 */
package com.prinevia.paysdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.questionnaire.QuestionnaireWebFragment;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.ApiException;
import com.prinevia.sdk.CashierFragment;
import com.prinevia.sdk.CancelTask;
import com.prinevia.sdk.ChannelDialogFragment;
import com.prinevia.sdk.ChannelGroup;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.EventKey;
import com.prinevia.sdk.EventLog;
import com.prinevia.sdk.EventTracker;
import com.prinevia.sdk.ErrorRequest;
import com.prinevia.sdk.FileUtils;
import com.prinevia.sdk.LoadingDialog;
import com.prinevia.sdk.PreOrderResponse;
import com.prinevia.sdk.MakeTraceTask;
import com.prinevia.sdk.NetworkUtils;
import com.prinevia.sdk.WalletPaymentFragment;
import com.prinevia.sdk.OrderRequest;
import com.prinevia.sdk.OrderResponse;
import com.prinevia.sdk.PaymentConfig;
import com.prinevia.sdk.PaymentDialogFragment;
import com.prinevia.sdk.PaymentFragment;
import com.prinevia.sdk.MopayDialogFragment;
import com.prinevia.sdk.PaymentOrderRequest;
import com.prinevia.sdk.PaymentQueryFragment;
import com.prinevia.sdk.PaymentStatusDialog;
import com.prinevia.sdk.InternalErrorCode;
import com.prinevia.sdk.PreOrderRequest;
import com.prinevia.sdk.PrePlaceOrderTask;
import com.prinevia.sdk.RedirectResult;
import com.prinevia.sdk.ResourceIds;
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.sdk.SendReportTask;
import com.prinevia.sdk.SubmitParamsTask;
import com.prinevia.sdk.SurveyCheckRequest;
import com.prinevia.sdk.ToastUtil;
import com.prinevia.sdk.UpdateOrderStatusRequest;
import com.prinevia.ui.WebPagePaymentUI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PrineViaMainActivity extends FragmentActivity implements CashierFragment.PaymentListener {

	private static final String TAG = PrineViaMainActivity.class.getName();
	private Order order;
	/**
	 * Channel currently being paid with. startChannel sets it, and buildArguments, the makeTrace
	 * callbacks and the three channel dialogs read it. It is saved and restored across recreation.
	 */
	protected ChannelInfo channel;
	/**
	 * Full pre-order response, null until the pre-order request succeeds or until restoreState
	 * brings it back. buildArguments and buildPaymentRequest dereference it, so they need a
	 * completed pre-order.
	 */
	protected PreOrderResponse prePlaceOrder;
	private LoadingDialog loadingDialog;
	/**
	 * User info part of the pre-order response. Its channel name is used as the order id in status
	 * reports, and its service URL is passed to computeSign.
	 */
	protected PaymentConfig preOrderData;
	/**
	 * Flow selector read from the intent. onCreate and restoreState can change the mobile code to
	 * the pay code. shouldFinishDirectly, the error handlers and every argument bundle read it.
	 */
	private int actionCode;
	/**
	 * Static, so every instance shares these values and each onCreate overwrites them with the
	 * current display size in pixels.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * Channel list dialog. It is created by createPaymentFragment, or found again under the tag
	 * "payment" when the field is null, and it is reopened by resumePaymentFragment.
	 */
	private ChannelDialogFragment paymentFragment ;
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(TAG, "onNewIntent:" + intent);
	}

	/**
	 * Once true, shouldFinishDirectly returns true and the finish methods skip the questionnaire
	 * path. It is set by handlePaymentOutcome and whenever showing a dialog throws
	 * IllegalStateException.
	 */
	private boolean stateLost = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate savedInstanceState == null?"
				+ (savedInstanceState == null));
		setContentView(ResourceIds.getLayoutId(this,
				"com_prinevia_paysdk_layout_cypaymain"));
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		stateLost = false;
		// The orientation extra is compared with Configuration values. Portrait, or no extra at
		// all, locks the screen to portrait, and any other value locks it to landscape.
		setRequestedOrientation(getIntent().getIntExtra("orientation",
				Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		actionCode = getIntent().getIntExtra("action_code",
				PrineVia.ACTION_CODE_PAY);
		// Only the three pay codes run the order flow. Action code 1 runs the verify branch below,
		// and any other code leaves the activity showing only its layout.
		if (actionCode == PrineVia.ACTION_CODE_PAY || actionCode == PrineVia.ACTION_CODE_MOBILE
				|| actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
			if (savedInstanceState != null) {
				// On recreation no new pre-order is sent, because the fields saved by
				// onSaveInstanceState are restored instead.
				restoreState(savedInstanceState);
			} else {
				order = (Order) getIntent().getSerializableExtra("order");
				// The price list can overwrite product name, amount, country and currency, so the
				// mobile check and isOrderValid below see the matched values.
				applyMatchingPrice(order);
				if (actionCode == PrineVia.ACTION_CODE_MOBILE && (!Utils.isSimCardAvailable(this) || order.getCountry().equalsIgnoreCase("ID")))
					 actionCode = PrineVia.ACTION_CODE_PAY;
				
				EventTracker.getInstance().reset();
				// The dashes are removed from the random UUID, which turns its 36-character text
				// form into a 32-character session id.
				EventTracker.getInstance().sessionId = UUID.randomUUID().toString().replace("-", "");
				if (!isOrderValid(order)) {
					JSONObject errorDetailMsg = new JSONObject();
					try {
						errorDetailMsg.put("BUILD", PrineVia.BUILD);
						errorDetailMsg.put("BUILD_CODE", PrineVia.BUILD_CODE);
						errorDetailMsg.put("APP_ID", Utils.getAppId(getApplicationContext()));
						errorDetailMsg.put("ORDER", order.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ErrorRequest errorRequest = new ErrorRequest("CYPAYSDK_CHECK_ORDER_FAILED");
					errorRequest.setErrorMsg(errorDetailMsg.toString());
					new SubmitParamsTask(this).execute(errorRequest);
					// With no pre-order yet, shouldFinishDirectly is false for the pay codes, so
					// this goes to handlePaymentOutcome. That method sets stateLost and then calls
					// back into finishWithErrorCode, which finishes directly with result 201.
					finishWithErrorCode(PaymentErrorCode.CHECK_ORDER_FAILED);
				} else {
					if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
						EventLog eventLog = new EventLog(101);
						eventLog.putCodeValue(EventKey.IERR.getKey(),InternalErrorCode.CONNECTION_FAILED);
						EventTracker.getInstance().track(eventLog);
						// The dialog cannot be cancelled. onResume dismisses it and calls
						// placeOrder once the network is reachable again, so the pre-order is sent
						// later rather than here.
						ConnectionErrorDialog dialog = new ConnectionErrorDialog();
						dialog.show(getSupportFragmentManager(), "CheckConnection");
					} else {
						placeOrder();
					}
				}
			}
		} else if (actionCode == 1) {
			PaymentResult result = (PaymentResult) getIntent().getSerializableExtra("result");
			// Verifying has no pre-order; the status report then goes out without a key.
			preOrderData = new PaymentConfig();
			Bundle args = new Bundle();
			args.putSerializable("action_code", actionCode);
			args.putSerializable("result", result);
			addFragment(new PaymentQueryFragment(), "VerifyPayment", args);
		}
	}
	/**
	 * Each field is read from the bundle only while it is still null, under the same keys that
	 * onSaveInstanceState writes. A key that was never saved leaves its field null.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (prePlaceOrder == null) {
			Serializable serializable = savedInstanceState.getSerializable("mPrePlaceOrder");
			if (serializable != null)
				prePlaceOrder = (PreOrderResponse) serializable;
		}
		if (preOrderData == null) {
			Serializable serializable = savedInstanceState.getSerializable("mPreOrderData");
			if (serializable != null)
				preOrderData = (PaymentConfig) serializable;
		}
		if (order == null) {
			Serializable serializable = savedInstanceState.getSerializable("mOrder");
			if (serializable != null)
				order = (Order) serializable;
		}
		if (channel == null) {
			Serializable serializable = savedInstanceState.getSerializable("mCurChannel");
			if (serializable != null)
				channel = (ChannelInfo) serializable;
		}
		// Repeats the downgrade from onCreate so that a recreated session stays on the pay flow
		// when no SIM is present or the country is ID.
		if (actionCode == PrineVia.ACTION_CODE_MOBILE
				&& (!Utils.isSimCardAvailable(this) || order.getCountry()
						.equalsIgnoreCase("ID")))
			actionCode = PrineVia.ACTION_CODE_PAY;
	}

	/**
	 * All six checks must pass. Empty strings fail, and an amount of 0 or less fails: for example,
	 * amount 0 with every text field set still returns false.
	 */
	private boolean isOrderValid(Order order) {
		return !TextUtils.isEmpty(order.getProductName())
				&& !TextUtils.isEmpty(order.getAppSecret())
				&& !TextUtils.isEmpty(order.getCurrency())
				&& !(order.getAmount() <= 0)
				&& !TextUtils.isEmpty(order.getOrderID())
				&& !TextUtils.isEmpty(order.getCpOrderTime());
	}

	/**
	 * Chooses a price entry in up to three passes: an exact country match, then an entry marked
	 * DEFAULT, then the first entry. An empty list leaves the order unchanged.
	 */
	private void applyMatchingPrice(Order order) {
		ArrayList<Price> priceList = order.getPriceList();
		if (priceList.size() > 0) {
			String country = Utils.getCountryIso(getApplicationContext(),
					order.getCountry());
			boolean matched = false;
			// The loop does not break, so the last matching entry wins. For example, with resolved
			// country TH and two TH entries, the second entry's values are kept.
			for (Price price : priceList) {
				if (!TextUtils.isEmpty(price.getCountry())
						&& price.getCountry().equalsIgnoreCase(country)) {
					order.setProductName(price.getProductName());
					order.setAmount(price.getAmount());
					order.setCountry(country);
					order.setCurrency(price.getCurrency());
					matched = true;
				}
			}
			// A DEFAULT entry still gets the resolved country, not the word DEFAULT, as the
			// order's country.
			if (!matched) {
				for (Price price : priceList) {
					if (!TextUtils.isEmpty(price.getCountry())
							&& price.getCountry().equalsIgnoreCase("DEFAULT")) {
						order.setProductName(price.getProductName());
						order.setAmount(price.getAmount());
						order.setCountry(country);
						order.setCurrency(price.getCurrency());
						matched = true;
					}
				}
			}
			// Only this fallback takes the country from the price entry instead of the resolved
			// country, and only when the entry has one.
			if(!matched){
				Price price = priceList.get(0);
				order.setProductName(price.getProductName());
				order.setAmount(price.getAmount());
				order.setCountry(TextUtils.isEmpty(price.getCountry()) ? country : price.getCountry());
				order.setCurrency(price.getCurrency());
			}
		}
	}

	/**
	 * Writes only the non-null fields, under the keys that restoreState reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG, "onSaveInstanceState");
		if (order != null) {
			outState.putSerializable("mOrder", order);
		}
		if (channel != null) {
			outState.putSerializable("mCurChannel", channel);
		}
		if (preOrderData != null) {
			outState.putSerializable("mPreOrderData", preOrderData);
		}
		if (prePlaceOrder != null) {
			outState.putSerializable("mPrePlaceOrder", prePlaceOrder);
		}
	}

	/**
	 * Builds the pre-order request from the order and the device, signs it with the order's app
	 * secret and sends it. On success the flow continues in checkBalanceAndPay, and every failure
	 * finishes with PRE_PLACE_ORDER_FAILED.
	 */
	protected void placeOrder() {
		Date date = new Date();
		PreOrderRequest preOrderRequest = new PreOrderRequest();
		preOrderRequest.setPhoneNum(Utils.getPhoneNumber(this));
		preOrderRequest.setIsCpDeal(order.getIsCpDealValue());
		preOrderRequest.setAppId(Utils.getAppId(this));
		preOrderRequest.setClientOrderTime(PrineVia.DATE_FORMAT.format(date));
		preOrderRequest.setCountryCode(order.getCountry());
		preOrderRequest.setCpOrderId(order.getOrderID());
		preOrderRequest.setCpOrderTime(order.getCpOrderTime());
		// The user id is sent only when it is not blank after trimming, so a value of spaces is
		// left out.
		if (!TextUtils.isEmpty(order.getCpUserId().trim()))
			preOrderRequest.setCpUserId(order.getCpUserId());
		preOrderRequest.setCurrency(order.getCurrency());
		preOrderRequest.setDeviceType(1);
		preOrderRequest.setPartPay(order.getPartPay());
		preOrderRequest.setProductName(order.getProductName());
		preOrderRequest.setReceivableAmount(order.getAmount());
		preOrderRequest.setVersion(PrineVia.BUILD_CODE);
		preOrderRequest.setSdkVersion(PrineVia.BUILD);
		// The locale's language code is what goes into the pay channel id field here.
		preOrderRequest.setPayChannelId(getResources().getConfiguration().locale.getLanguage());
		preOrderRequest.setTimeZone(Utils.getTimeZone());
		preOrderRequest.setTo(Utils.getMCCMNC(this));
		preOrderRequest.setLogoSize(Utils.getLogoSize(getApplicationContext()));
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("deviceId", Utils.getDeviceId(this));
			jsonObject.put("deviceMac", Utils.getMacAddress(this));
			jsonObject.put("deviceImei", Utils.getIMEI(this));
			jsonObject.put("deviceName", Build.DEVICE);
			jsonObject.put("deviceFactoryName", Build.BRAND);
			jsonObject.put("deviceType", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		preOrderRequest.setDeviceDetail(jsonObject.toString());
		preOrderRequest.setProductDetail(order.getProductDetail());
		preOrderRequest.setSign(preOrderRequest.buildSign(order.getAppSecret()));
		// For direct pay the product detail is read as JSON. optInt gives 0 for a missing key, and
		// text that is not JSON is only logged, so the request is still sent without these fields.
		if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
			JSONObject quickPayJson;
			try {
				quickPayJson = new JSONObject(order.getProductDetail());
				int cyToken = quickPayJson.optInt("cyToken");
				int isCard = quickPayJson.optInt("isCard");
				int cytokenSetId = quickPayJson.optInt("cytokenSetId");
				preOrderRequest.setIsCard(isCard);
				preOrderRequest.setCytokenSetId(cytokenSetId);
				preOrderRequest.setCyToken(cyToken);
				preOrderRequest.setChargeType(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// The loading dialog opens in onStart and is closed first in each callback, before any
		// finish or further dialog.
		new PrePlaceOrderTask(this) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			protected void onSuccess(PreOrderResponse response) {
				super.onSuccess(response);
				dismissLoading();
				// A non-zero response code shows the server's message as a toast, and a null
				// response is logged as a parse problem. Either one ends the session.
				if (response != null && response.getCode() != 0) {
				    ToastUtil.makeToast(getContext(), response.getMsg(), Toast.LENGTH_LONG).show();
					finishWithErrorCode(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
				} else if (response == null) {
					/** 处理返回数据转换异常 **/
					reportPreOrderException();
					finishWithErrorCode(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
				} else {
					SdkPreferences.getInstance(getApplicationContext())
							.setUserName(response.getUserInfo().getUserName());
					SdkPreferences.getInstance(getApplicationContext())
							.setUserId(response.getUserInfo().getCyUserId());
					SdkPreferences
							.getInstance(getApplicationContext())
							.setChannelType(
									response.getUserInfo().getLocalCurrency());
					prePlaceOrder = response;
					preOrderData = response.getUserInfo();
					// A state code of 0 turns off isCpDeal on the order. finishWithSuccess later
					// reads isCpDeal from the result's order to decide whether to downgrade an
					// excess payment.
					if (response.getUserInfo().getStateCode() == 0) {
						order.setIsCpDeal(false);
					}
					SdkPreferences.getInstance(getApplicationContext())
							.setTempUser(response.getUserInfo().isTempUser());
					recordPreOrder(response);
					// The fields assigned above must be set before this call, because
					// checkBalanceAndPay and the dialogs it opens read preOrderData and
					// prePlaceOrder.
					checkBalanceAndPay(response);
				}
			}

			@Override
			protected void onError(ApiException exception) {
				super.onError(exception);
				dismissLoading();
				reportPreOrderFailure();
				finishWithErrorCode(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
			}
		}.execute(preOrderRequest);

	}

	/**
	 * Chooses between the balance confirmation dialog and the channel list. If showing either one
	 * throws IllegalStateException, the session ends with USER_CANCELED.
	 */
	protected void checkBalanceAndPay(PreOrderResponse response) {
		try {
			if (actionCode == PrineVia.ACTION_CODE_PAY
					|| actionCode == PrineVia.ACTION_CODE_MOBILE
					|| actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {

				// For example, rate 50 and fee 30 opens the confirmation dialog, while rate 20 and
				// fee 30 goes straight to the channel list. Direct pay always goes to the channel
				// list.
				if (preOrderData.getRate() >= preOrderData.getFee()
						&& actionCode != PrineVia.ACTION_CODE_DIRECT_PAY) {
					MakeSureWalletPaymentDialog dialog = new MakeSureWalletPaymentDialog();
					Bundle bundle = new Bundle();
					bundle.putSerializable("order", preOrderData);
					dialog.setArguments(bundle);
					dialog.show(getSupportFragmentManager(),
							"MakeSureWalletPayment");
				} else {
					showPaymentFragment();
				}
			}
		} catch (IllegalStateException e) {
			// Setting stateLost first makes finishWithErrorCode finish directly instead of
			// starting the questionnaire request.
			stateLost = true;
			finishWithErrorCode(PaymentErrorCode.USER_CANCELED);
		}
	}

	protected void showLoading() {
		showLoading(null);
	}

	/**
	 * An empty or null message is replaced by the default loading text.
	 */
	protected void showLoading(String message) {
		if (TextUtils.isEmpty(message)) {
			message = getString(ResourceIds.getStringId(this,
					"com_prinevia_paysdk_loading"));
		}
		// A single dialog is created on first use and reused afterwards. It cannot be cancelled by
		// the user, and later calls only change its text and show it again if it is hidden.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, message);
			loadingDialog.setCancelable(false);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissLoading();
				}
			});
		}
		loadingDialog.setMessage(message);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	protected void dismissLoading() {
		if (loadingDialog != null)
			loadingDialog.cancel();
	}

	/**
	 * Closes the channel list if it is still visible while the activity goes away.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		dismissPaymentFragment();
	}

	/**
	 * When shouldFinishDirectly is true, the method clears the cache, sets result 201 with the
	 * error code and reports status 14 before finishing. Otherwise the outcome goes to
	 * handlePaymentOutcome, which may call back here once stateLost is set.
	 */
	public void finishWithErrorCode(PaymentErrorCode ec) {
		if (shouldFinishDirectly()) {
			FileUtils.getInstance().clearCache(getApplicationContext(), false);
			Intent intent = new Intent();
			intent.putExtra("ec", ec);
			setResult(201, intent);
			// Without a pre-order channel name there is nothing to report, so the activity
			// finishes at once.
			if (preOrderData != null
					&& !TextUtils.isEmpty(preOrderData.getChannelName())) {
				// 上报订单状态
				UpdateOrderStatusRequest request = new UpdateOrderStatusRequest();
				request.setOrderId(preOrderData.getChannelName());
				request.setStatus(14);
				request.computeSign(preOrderData.getServiceUrl());
				reportPaymentStatus(request);
			} else {
				finish();
			}
		} else {
			handlePaymentOutcome(ec);
		}
	}

	/**
	 * Finishes the activity whether the report succeeds or fails, so a status report never keeps
	 * the session open.
	 */
	private void reportPaymentStatus(UpdateOrderStatusRequest request) {
		new SendReportTask(this) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			protected void onSuccess(Void result) {
				super.onSuccess(result);
				dismissLoading();
				finish();
			}

			@Override
			protected void onError(ApiException exception) {
				super.onError(exception);
				dismissLoading();
				finish();
			}
		}.execute(request);
	}

	/**
	 * Searches only groups whose category type is 2 for a channel titled "-1". The break leaves only
	 * the inner loop, so a match in a later group replaces an earlier one. With no match, the full
	 * channel list is shown.
	 */
	private void payWithMatchingChannel() {
		ChannelInfo channelInfo = null;
		for (ChannelGroup group : prePlaceOrder.getChannelContainer().getGroups()) {
			if (group.getCategoryType() == 2) {
				for (ChannelInfo channel : group.getChannels()) {
					if (channel.getTitle().equals(String.valueOf(-1))) {
						channelInfo = channel;
						break;
					}
				}
			}
		}
		if (channelInfo != null) {
			startChannel(channelInfo, prePlaceOrder, false);
		} else {
			showPaymentFragment();
		}
	}

	/**
	 * Same shape as finishWithErrorCode, but the error code is always PAYMENT_FAILED, the reported
	 * status is 13 and the order id comes from the result.
	 */
	public void finishWithFailure(PaymentResult result) {
		if (shouldFinishDirectly()) {
			FileUtils.getInstance().clearCache(getApplicationContext(), false);
			Intent intent = new Intent();
			intent.putExtra("ec",PaymentErrorCode.PAYMENT_FAILED);
			setResult(201, intent);
			// A missing result or an empty order id skips the report and finishes at once.
			if (result != null && !TextUtils.isEmpty(result.getCyOrderId())) {
				// 上报订单状态
				UpdateOrderStatusRequest request = new UpdateOrderStatusRequest();
				request.setOrderId(result.getCyOrderId());
				request.setStatus(13);
				request.computeSign(preOrderData.getServiceUrl());
				reportPaymentStatus(request);
			} else {
				finish();
			}
		} else {
			handlePaymentOutcome(result);
		}
	}

	/**
	 * 处理支付成功
	 * 
	 * @param result
	 */
	public void finishWithSuccess(PaymentResult result) {
		// An excess payment on a non-CP deal shows a balance tip and is returned as STATUS_FULL.
		// The caller therefore never sees STATUS_EXCESS in that case.
		if (!result.getOrder().getIsCpDeal()&&result.getPaymentState() == PaymentState.STATUS_EXCESS) {
			ToastUtil.makeToastFromRes(
					getApplicationContext(),
					ResourceIds.getStringId(getApplicationContext(),
							"com_prinevia_paysdk_balance_tip"),
					Toast.LENGTH_LONG).show();
			result.setPaymentState(PaymentState.STATUS_FULL);
		}
		ChannelInfo channel = result.getChannel();
		// Only these five channel titles are stored in preferences as the last channel id and
		// type.
		if (channel != null
				&& (channel.getTitle().equals(String.valueOf(17))
						|| channel.getTitle().equals(String.valueOf(79))
						|| channel.getTitle().equals(String.valueOf(71))
						|| channel.getTitle().equals(String.valueOf(80))
						|| channel.getTitle().equals(String.valueOf(65)))) {
			SdkPreferences.getInstance(getApplicationContext()).setChannelId(result.getChannel().getChannelId());
			SdkPreferences.getInstance(getApplicationContext()).setChannelType(result.getChannel().getTitle());
		}
		FileUtils.getInstance().clearCache(getApplicationContext(), false);
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(200, intent);
		// Success always finishes directly with result 200 and never takes the questionnaire path.
		// Status 5 is reported when the result has an order id.
		if (result != null && !TextUtils.isEmpty(result.getCyOrderId())) {
			// 上报订单状态
			UpdateOrderStatusRequest request = new UpdateOrderStatusRequest();
			request.setOrderId(result.getCyOrderId());
			request.setStatus(5);
			request.computeSign(preOrderData.getServiceUrl());
			reportPaymentStatus(request);
		} else {
			finish();
		}
	}

	/**
	 * True for any action code other than 0, 2 or 4, once stateLost is set, or when a pre-order
	 * exists whose user info does not ask for the survey. When it is false, finishing goes through
	 * handlePaymentOutcome, which may show a questionnaire first.
	 */
	public boolean shouldFinishDirectly() {
		return (actionCode != PrineVia.ACTION_CODE_PAY
				&& actionCode != PrineVia.ACTION_CODE_MOBILE
				&& actionCode != PrineVia.ACTION_CODE_DIRECT_PAY)
				|| stateLost
				|| (prePlaceOrder != null && !prePlaceOrder.getUserInfo()
						.isQuestion());
	}

	/**
	 * Replaces the content of the root view with the questionnaire page. buildArguments is called
	 * here, so a pre-order must exist.
	 */
	public void showQuestionnaire(String url) {
		QuestionnaireWebFragment questionnaire = new QuestionnaireWebFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Bundle bundle = buildArguments(null, null, null, false);
		bundle.putString("url", url);
		questionnaire.setArguments(bundle);
		transaction.replace(
				ResourceIds.getViewId(this, "com_prinevia_activity_main_root"),
				questionnaire, "Questionnaire");
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Packs the state shared by the channel screens. The "channel" entry always comes from the
	 * field, while the channel parameter is used only for the combination amount.
	 */
	public Bundle buildArguments(OrderRequest request, OrderResponse response,
			ChannelInfo channel, boolean isCombination) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", order);
		bundle.putSerializable("preorder_data", prePlaceOrder.getUserInfo());
		bundle.putSerializable("channel", this.channel);
		Price price = new Price();
		price.setCurrency(prePlaceOrder.getChannelContainer().getCurrency());
		// For example, with isCombination true and a channel rate of 30, the price amount is 30.
		// With isCombination false, it is the channel container's total amount.
		if (isCombination)
			price.setAmount(channel.getRate());
		else
			price.setAmount(this.prePlaceOrder.getChannelContainer()
					.getAmount());
		price.setCountry(prePlaceOrder.getChannelContainer().getCountry());
		bundle.putSerializable("price", price);
		if (request != null) {
			bundle.putSerializable("trace_bean", request);
		}
		if (response != null) {
			bundle.putSerializable("trace", response);
		}
		bundle.putInt("action_code", actionCode);
		return bundle;
	}

	/**
	 * After recreation the field is null, so the dialog is found again by its tag. A dialog that
	 * is not in the fragment manager leaves the field null when showChannelHandler is called.
	 */
	public void updatePaymentFragment(Bundle args) {
		if (paymentFragment == null) {
			paymentFragment = (ChannelDialogFragment) getSupportFragmentManager().findFragmentByTag("payment");
		}
		paymentFragment.showChannelHandler(args);
	}

	/**
	 * Request 1000 comes back from the three channel activities started by makeTrace. Requests
	 * 2000 and 3000 only reopen the channel list, and any other code is reported as an error
	 * together with a stack trace.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult resultCode=" + resultCode);
		if (requestCode == 1000) {
			if (resultCode == 201) {
				PaymentErrorCode ec = (PaymentErrorCode) data.getSerializableExtra("ec");
				// An unconsumed payment, or action code 4, ends the session. Action code 3 ignores
				// the error, and any other code shows a toast and reopens the channel list.
				if (ec == PaymentErrorCode.PAYMENT_UNCONSUMED || actionCode == 4) {
					finishWithErrorCode(ec);
				} else {
					if (actionCode == 3)
						return;
					onPaymentError(ec);
				}
			} else if (resultCode == 200) {
				PaymentResult result = (PaymentResult) data.getSerializableExtra("result");
				// A result that is still processing is handled as a failure, so it is reported
				// with status 13 and result 201, not as a success.
				if (result.getPaymentState() == PaymentState.STATUS_PROCESSING) {
					finishWithFailure(result);
				} else {
					finishWithSuccess(result);
				}
			}
		} else if (requestCode == 2000) {
			// Only a 200 result shows a toast. Any result code reopens the channel list.
			if (resultCode == 200) {
				PaymentResult result = (PaymentResult) data.getSerializableExtra("result");
				if (result.getPaymentState() == PaymentState.STATUS_PROCESSING) {
					ToastUtil.makeToastFromRes(
							getApplicationContext(),
							ResourceIds.getStringId(getApplicationContext(),
									"com_prinevia_paysdk_recharge_processing"),
							Toast.LENGTH_SHORT).show();
				} else {
					ToastUtil.makeToastFromRes(
							getApplicationContext(),
							ResourceIds.getStringId(getApplicationContext(),
									"com_prinevia_paysdk_recharge_successful"),
							Toast.LENGTH_SHORT).show();
				}
			}
			resumePaymentFragment();
		} else if (requestCode == 3000) {
			resumePaymentFragment();
		} else {
			JSONObject errorDetailMsg = new JSONObject();
			try {
				errorDetailMsg.put("BUILD", PrineVia.BUILD);
				errorDetailMsg.put("BUILD_CODE", PrineVia.BUILD_CODE);
				errorDetailMsg.put("TRACE", Utils.logStack(TAG));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ErrorRequest request = new ErrorRequest("CYPAYSDK_ONACTIVITY_RESULT_CASE_ERROR");
			request.setErrorMsg(errorDetailMsg.toString());
			new SubmitParamsTask(getApplicationContext()).execute(request);
		}
	}

	/**
	 * Builds and signs the channel order, and stores the channel in the field before
	 * buildArguments or makeTrace read it.
	 */
	public void startChannel(ChannelInfo channel,
			PreOrderResponse prePlaceOrder, boolean isCombination) {
		PaymentOrderRequest request = buildPaymentRequest(channel,
				prePlaceOrder);
		// The combination flag is stored as 1 or 0. makeTrace turns it back into a boolean with
		// getIsCombination() == 1.
		request.setIsCombination(isCombination ? 1 : 0);
		this.channel = channel;
		// A channel whose method is 1 goes through a trace request. Any other channel opens as
		// a web page.
		if (channel.getChannelMethod() == 1) {
			makeTrace(request);
		} else {
			addFragment(new WebPagePaymentUI(), "WebPagePayment",
					buildArguments(request, null, channel, isCombination));
		}
	}

	/**
	 * Adds the fragment on top of the root view with no back-stack entry, and commits even after
	 * the state has been saved.
	 */
	public void addFragment(Fragment fragment, String tag, Bundle args) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		fragment.setArguments(args);
		transaction.add(
				ResourceIds.getViewId(this, "com_prinevia_activity_main_root"),
				fragment);
		transaction.commitAllowingStateLoss();

	}

	/**
	 * The back key is always consumed. Only the first PaymentFragment found gets onBackPressed,
	 * and with none present the key does nothing.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for (Fragment fragment : fragments) {
				if (fragment != null && fragment instanceof PaymentFragment) {
					Log.v("anql", "KEYCODE_BACK:" + fragment.getClass().getName());
					((PaymentFragment) fragment).onBackPressed();
					break;
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Reshows the existing dialog, or creates a new one, with first_show false, so a return to the
	 * list can be told apart from the first display.
	 */
	public void resumePaymentFragment() {
		if (paymentFragment!= null&&!paymentFragment.isVisible()) {
			paymentFragment.getArguments().putBoolean("first_show",false);
			paymentFragment.show(getSupportFragmentManager(), "payment");
		}
		if (paymentFragment == null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("first_show", false);
			bundle.putInt("action_code",actionCode);
			bundle.putSerializable("order", order);
			bundle.putSerializable("preorder", prePlaceOrder);
			createPaymentFragment(bundle);
		}
		 
	}

	/**
	 * The first display of the channel list, marked with first_show true.
	 */
	public void showPaymentFragment() {
		Bundle bundle = new Bundle();
		bundle.putInt("action_code", actionCode);
		bundle.putSerializable("order", order);
		bundle.putSerializable("preorder", prePlaceOrder);
		bundle.putBoolean("first_show", true);
		createPaymentFragment(bundle);
	}

	/**
	 * Each call replaces the field with a new dialog under the tag "payment".
	 */
	public void createPaymentFragment(Bundle bundle) {
		paymentFragment = new ChannelDialogFragment();
		paymentFragment.setArguments(bundle);
		paymentFragment.show(getSupportFragmentManager(), "payment");
	}

	/**
	 * Shows the generic error toast for every code except OFFER_WALL_PAYMENT, then returns the
	 * user to the channel list.
	 */
	public void onPaymentError(PaymentErrorCode errorCode) {
		if (errorCode != PaymentErrorCode.OFFER_WALL_PAYMENT)
			ToastUtil.makeToastFromRes(
					this,
					ResourceIds.getStringId(this,
							"com_mobogenie_paysdk_pay_error"),
					Toast.LENGTH_SHORT).show();
		resumePaymentFragment();
	}

	/**
	 * Only a visible dialog is dismissed. The field keeps its reference, so resumePaymentFragment
	 * can show it again later.
	 */
	public void dismissPaymentFragment() {
		if (paymentFragment != null&&paymentFragment.isVisible()) {
			paymentFragment.dismiss();
		}
	}

	/**
	 * Set between onPause and onResume. An error that arrives while paused ends the session
	 * instead of reopening the channel list.
	 */
	private boolean paused;

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// The pre-order is retried only when the connection dialog is present, which onCreate adds
		// only when the network was unavailable.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("CheckConnection");
			if (dialog != null) {
				dialog.dismiss();
				placeOrder();
			}
		}
	}

	/**
	 * Called by CashierFragment listeners. Direct pay, an unconsumed payment or a paused activity
	 * ends the session. The top-up action code ignores the error, and every other code reopens the
	 * channel list.
	 */
	@Override
	public void onPaymentError(Fragment fragment, PaymentErrorCode ec) {
		if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY || ec == PaymentErrorCode.PAYMENT_UNCONSUMED || paused) {
			finishWithErrorCode(ec);
		} else {
			if (actionCode != PrineVia.ACTION_CODE_TOPUP)
				onPaymentError(ec);
		}
		// The fragment that reported the error is removed in every case, including after a finish
		// has started.
		if (fragment != null) {
			FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
			tran.remove(fragment);
			tran.commitAllowingStateLoss();
		}
	}

	/**
	 * Non-cancellable prompt shown when the network is down. The settings button leaves the dialog
	 * open so that onResume can dismiss it and retry, and cancel ends the session with
	 * CONNECTION_ERROR.
	 */
	public static class ConnectionErrorDialog extends DialogFragment {

		public ConnectionErrorDialog() {
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Dialog dialog = new Dialog(getActivity(),ResourceIds.getStyleId(getActivity(),
							"com_mobogenie_paysdk_dialog_payment_channels"));
			dialog.setCancelable(false);
			dialog.setContentView(ResourceIds.getLayoutId(getActivity(),
					"com_prinevia_paysdk_makesure_dialog"));
			TextView contentText = (TextView) dialog.findViewById(ResourceIds.getViewId(getActivity(),
							"com_prinevia_paysdk_text"));
			contentText.setText(ResourceIds.getStringId(getActivity(), "com_mobogenie_paysdk_no_connection"));
			Button settings = (Button) dialog.findViewById(ResourceIds.getViewId(getActivity(),
							"com_mobogenie_mimo_btn_ok"));
			settings.setText(ResourceIds.getStringId(getActivity(), "com_prinevia_paysdk_settings"));
			Button cancel = (Button) dialog.findViewById(ResourceIds.getViewId(getActivity(),
							"com_mobogenie_mimo_btn_cancel"));
			cancel.setText(ResourceIds.getStringId(getActivity(),"com_prinevia_input_btn_cancel"));
			// Any error from opening the system settings screen is only logged, and the dialog
			// stays up.
			settings.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(
								Settings.ACTION_SETTINGS);
						getActivity().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					((PrineViaMainActivity) getActivity()).finishWithErrorCode(PaymentErrorCode.CONNECTION_ERROR);
				}
			});
			return dialog;
		}
	}
	/**
	 * Logged when the pre-order call returns no parsed response, with the order text attached.
	 */
	private void reportPreOrderException() {
		EventLog eventLog = new EventLog(101);
		eventLog.putParam(EventKey.ExceptionMsg, "onPostRun preOrder exception!"
				+ order.toString());
		EventTracker.getInstance().track(eventLog);
	}

	/**
	 * Records the country and the pre-order channel name on the shared tracker, so later events
	 * carry them.
	 */
	private void recordPreOrder(PreOrderResponse response) {
		EventLog eventLog = new EventLog(101);
		EventTracker.getInstance().country = order.getCountry();
		EventTracker.getInstance().channelName = response.getUserInfo()
				.getChannelName();
		EventTracker.getInstance().track(eventLog);
	}

	/**
	 * When the network is up, the failure is logged with the order text. When it is down, an
	 * internal connection code is logged instead.
	 */
	private void reportPreOrderFailure() {
		EventLog eventLog = new EventLog(101);
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			eventLog.putParam(EventKey.ExceptionMsg, "preOrder exception!"
					+ order.toString());
		} else {
			eventLog.putCodeParam(EventKey.IERR, InternalErrorCode.PREPLACEORDERTASK_FAILED);
		}
		EventTracker.getInstance().track(eventLog);
	}

	/**
	 * The request is signed with the app secret as the last step, after all fields are set.
	 */
	public PaymentOrderRequest buildPaymentRequest(ChannelInfo channel,
			PreOrderResponse prePlaceOrder) {
		PaymentOrderRequest request = new PaymentOrderRequest();
		request.setReceivableAmount(channel.getRate());
		request.setChannelId(channel.getChannelId());
		request.setCountryCode(prePlaceOrder.getChannelContainer()
				.getCountry());
		request.setCurrency(prePlaceOrder.getChannelContainer().getCurrency());
		request.setCyOrderId(prePlaceOrder.getUserInfo().getChannelName());
		request.setAppId(Utils.getAppId(getApplicationContext()));
		request.setChannelUseType(channel.getChannelDesc());
		// The user id saved in preferences comes first, and the pre-order user id is used only
		// when the saved one is empty.
		String userId = SdkPreferences.getInstance(getApplicationContext())
				.getUserId();
		if (TextUtils.isEmpty(userId)) {
			request.setCyUserId(prePlaceOrder.getUserInfo().getCyUserId());
		} else {
			request.setCyUserId(userId);
		}
		request.setProductName(order.getProductName());
		request.setSign(request.buildSign(order.getAppSecret()));
		return request;
	}

	/**
	 * 处理支付状态：失败、未知
	 * 
	 * @param outcome
	 *            : 结果
	 */
	public void handlePaymentOutcome(final Object outcome) {
		// stateLost is set first so that the finish calls below, and those in the callbacks,
		// finish directly and do not come back here.
		stateLost = true;
		// With no pre-order there is no order id to check a survey for, so the session ends at
		// once. An outcome that is neither type does nothing.
		if (prePlaceOrder == null) {
			if (outcome instanceof PaymentResult) {
				finishWithFailure((PaymentResult) outcome);
			} else if (outcome instanceof PaymentErrorCode) {
				finishWithErrorCode((PaymentErrorCode) outcome);
			}
		} else {
			// Asks the server whether to show a survey for this order. The user id is chosen the
			// same way as in buildPaymentRequest.
			SurveyCheckRequest request = new SurveyCheckRequest();
			String userId = SdkPreferences.getInstance(
					getApplicationContext()).getUserId();
			if (TextUtils.isEmpty(userId)) {
				request.setCyUserId(preOrderData.getCyUserId());
			} else {
				request.setCyUserId(userId);
			}
			request.setCyOrderId(prePlaceOrder.getUserInfo().getChannelName());
			new CancelTask(getApplicationContext()) {
				@Override
				protected void onStart() {
					super.onStart();
					showLoading();
				}

				@Override
				protected void onSuccess(RedirectResult redirectResult) {
					super.onSuccess(redirectResult);
					dismissLoading();
					dismissPaymentFragment();
					// A successful redirect shows the questionnaire and leaves the activity open.
					// A failed or null redirect, or a request error, finishes with the original
					// outcome.
					if (redirectResult != null && redirectResult.isSuccess()) {
						showQuestionnaire(redirectResult.getUrl());
					} else {
						if (outcome instanceof PaymentResult) {
							finishWithFailure((PaymentResult) outcome);
						} else if (outcome instanceof PaymentErrorCode) {
							finishWithErrorCode((PaymentErrorCode) outcome);
						}
					}
				}

				@Override
				protected void onError(ApiException exception) {
					super.onError(exception);
					dismissLoading();
					dismissPaymentFragment();
					if (outcome instanceof PaymentResult) {
						finishWithFailure((PaymentResult) outcome);
					} else if (outcome instanceof PaymentErrorCode) {
						finishWithErrorCode((PaymentErrorCode) outcome);
					}
				}
			}.execute(request);
		}
	}

	/**
	 * Sends the channel order and dispatches on the channel title read as a number. Every path
	 * either shows the next screen or ends the session with PAYMENT_FAILED.
	 */
	public void makeTrace(final OrderRequest request) {
		new MakeTraceTask(this) {
			@Override
			protected void onStart() {
				// The channel tips become the loading text. An empty tip falls back to the default
				// loading text.
				showLoading(channel.getTips());
			};

			@Override
			protected void onSuccess(final OrderResponse response) {
				dismissLoading();
				// Integer.MIN_VALUE marks a title that is not a number. Such a title is logged and
				// then handled as a failed response.
				int channelType = Integer.MIN_VALUE;
				try {
					channelType = Integer.valueOf(channel.getTitle());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				logMakeTraceError(response, channelType);
				// A successful response with a numeric title not listed in the switch matches no
				// case, so nothing further happens.
				if (channelType != Integer.MIN_VALUE && response.isSuccess()) {
					switch (channelType) {
					// Title -1 is the entry that payWithMatchingChannel looks for. A success with
					// code 0 adds the wallet screen, and any other code ends the session.
					case -1:
						if (response.getCode() == 0) {
							WalletPaymentFragment walletPayment = new WalletPaymentFragment();
							addFragment(walletPayment, "WalletPayment",
									buildArguments(request, response, null,false));
						} else {
							finishWithErrorCode(PaymentErrorCode.PAYMENT_FAILED);
						}
						break;
					// These titles have no screen of their own; the trace reply goes into the open
					// channel list through updatePaymentFragment.
					case 10:
					case 12:
					case 13:
					case 15:
					case 23:
					case 40:
					case 41:
					case 42:
					case 43:
					case 46:
					case 90:
					case 91:
						updatePaymentFragment(buildArguments(request, response, channel,
										request.getIsCombination() == 1));
						break;
					// These three titles start activities with request code 1000, and their
					// results return through onActivityResult.
					case 17:
						startFortumoActivity(buildArguments(request, response,
								channel, request.getIsCombination() == 1));
						break;
					case 65:
						startCreditCardActivity(buildArguments(request, response,
								channel, request.getIsCombination() == 1));
						break;
					case 66:
						startEasy2PayActivity(buildArguments(request, response,
								channel, request.getIsCombination() == 1));
						break;
					// These three titles open dialog fragments that carry the trace response.
					case 71:
						showBluePayDialog(response);
						break;
					case 79:
						showFortumoDialog(response);
						break;
					case 80:
						showMopayDialog(response);
						break;
					}

				} else {
						// The server message is shown only when it is non-empty, and the session
						// ends with PAYMENT_FAILED in both cases.
						if (!TextUtils.isEmpty(response.getMsg())) {
						    ToastUtil.makeToast(
									context,
									response.getMsg(),
									Toast.LENGTH_SHORT).show();
						}
					finishWithErrorCode(PaymentErrorCode.PAYMENT_FAILED);
				}
			}						
			@Override
			protected void onError(ApiException exception) {
				// The request URL is logged only when the network is up. Otherwise an internal
				// code is logged.
				reportMakeTraceFailure(request);
				finishWithErrorCode(PaymentErrorCode.PAYMENT_FAILED);
			}
		}.execute(request);
	}

	/**
	 * Opens a dialog tagged "fortumoAPI" that gets the pre-order, action code, channel, order and
	 * trace response. showMopayDialog and showBluePayDialog below pass the same bundle and use
	 * their own tags.
	 */
	private void showFortumoDialog(OrderResponse response) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("preorder", prePlaceOrder);
		bundle.putSerializable("action_code", actionCode);
		bundle.putSerializable("channel", channel);
		bundle.putSerializable("order", order);
		bundle.putSerializable("trace", response);
		try {
			PaymentDialogFragment fragment = new PaymentDialogFragment();
			fragment.setArguments(bundle);
			fragment.show(getSupportFragmentManager(), "fortumoAPI");
		} catch (IllegalStateException e) {
			// Showing a dialog after the state has been saved throws. The session then ends as
			// USER_CANCELED and skips the questionnaire.
			stateLost = true;
			finishWithErrorCode(PaymentErrorCode.USER_CANCELED);
		}
	}

	private void showMopayDialog(OrderResponse response) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("preorder", prePlaceOrder);
		bundle.putSerializable("action_code", actionCode);
		bundle.putSerializable("channel", channel);
		bundle.putSerializable("order", order);
		bundle.putSerializable("trace", response);
		try {
			MopayDialogFragment fragment = new MopayDialogFragment();
			fragment.setArguments(bundle);
			fragment.show(getSupportFragmentManager(), "mopayAPI");
		} catch (IllegalStateException e) {
			stateLost = true;
			finishWithErrorCode(PaymentErrorCode.USER_CANCELED);
		}
	}
	
	private void showBluePayDialog(OrderResponse response) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("preorder", prePlaceOrder);
		bundle.putSerializable("action_code", actionCode);
		bundle.putSerializable("channel", channel);
		bundle.putSerializable("order", order);
		bundle.putSerializable("trace", response);
		try {
			PaymentStatusDialog fragment = new PaymentStatusDialog();
			fragment.setArguments(bundle);
			fragment.show(getSupportFragmentManager(), "bluePayAPI");
		} catch (IllegalStateException e) {
			stateLost = true;
			finishWithErrorCode(PaymentErrorCode.USER_CANCELED);
		}
	}

	/**
	 * Event 103 is also used by logMakeTraceError, so trace successes and trace failures are
	 * logged under the same event number.
	 */
	private void reportMakeTraceFailure(OrderRequest request) {
		EventLog eventLog = new EventLog(103);
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			eventLog.putParam(EventKey.ExceptionMsg, request.toUrl());
		} else {
			eventLog.putCodeParam(EventKey.IERR, InternalErrorCode.START_MAKE_TRACE_TASK_FAILED);
		}
		EventTracker.getInstance().track(eventLog);
	}

	/**
	 * The current orientation is passed on with the arguments, and the result comes back under
	 * request code 1000.
	 */
	public void startFortumoActivity(Bundle args) {
		Intent intent = new Intent();
		intent.setClass(this, FortumoActivity.class);
		intent.putExtras(args);
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		startActivityForResult(intent, 1000);
	}

	public void startCreditCardActivity(Bundle args) {
		Intent intent = new Intent();
		intent.setClass(this, CreditCardFragmentActivity.class);
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		intent.putExtras(args);
		startActivityForResult(intent, 1000);
	}
	
	public void startEasy2PayActivity(Bundle args) {
		Intent intent = new Intent();
		intent.setClass(this, Easy2PayActivity.class);
		intent.putExtras(args);
		intent.putExtra("orientation",
				getResources().getConfiguration().orientation);
		startActivityForResult(intent, 1000);
	}

	/**
	 * Runs on every trace response, not only on errors. The parse-failure message is added only
	 * when the title was not a number.
	 */
	private void logMakeTraceError(OrderResponse response, int channelType) {
		EventLog eventLog = new EventLog(103);
		if (channelType == Integer.MIN_VALUE) {
			eventLog.putParam(EventKey.ExceptionMsg,"startMakeTraceTask NumberFormatException");
		}
		eventLog.putParam(EventKey.SerialNumber, response.getSerialId());
		eventLog.putParam(EventKey.ChannelType, channel.getTitle());
		EventTracker.getInstance().track(eventLog);
	}

	/**
	 * Balance confirmation dialog. It shows the rate and the fee from the pre-order user info.
	 * Confirm pays through payWithMatchingChannel, and cancel opens the channel list.
	 */
	public static class MakeSureWalletPaymentDialog extends DialogFragment {
		PaymentConfig preOrderData;

		public MakeSureWalletPaymentDialog() {
			setCancelable(false);
		}

		/**
		 * Appends the localized unit text after the number with one space in between. For example,
		 * 120 becomes "120 " followed by the unit string.
		 */
		private String formatCents(int cents) {
			StringBuilder str = new StringBuilder();
			str.append(cents).append(" ").append(getString(ResourceIds.getStringId(getActivity(), "com_prinevia_paysdk_genies")));
			return str.toString();
		}

		@Override
		public Dialog onCreateDialog(Bundle bundle) {
			// The PaymentConfig is read from the "order" key, which checkBalanceAndPay fills with
			// preOrderData.
			preOrderData = (PaymentConfig) getArguments().getSerializable(
					"order");
			
			final Dialog dialog = new Dialog(getActivity(),ResourceIds.getStyleId(getActivity(),
							"com_mobogenie_paysdk_dialog_payment_channels"));
			dialog.setContentView(ResourceIds.getLayoutId(getActivity(),
					"com_prinevia_paysdk_makesure_dialog"));
			TextView contentText = (TextView) dialog.findViewById(ResourceIds.getViewId(getActivity(),
							"com_prinevia_paysdk_text"));
			LinearLayout centsLayout = (LinearLayout) dialog.findViewById(ResourceIds.getViewId(getActivity(),
							"cents_linear"));
			TextView current_all_cents_text = (TextView) dialog.findViewById(ResourceIds.getViewId(getActivity(),
							"current_all_cents"));
			TextView require_cents_text = (TextView) dialog.findViewById(ResourceIds.getViewId(getActivity(),
							"require_cents"));
			// The int cast drops any fraction, so a rate of 49.9 would show as 49.
			require_cents_text
					.setText(formatCents((int) preOrderData.getRate()));
			current_all_cents_text
					.setText(formatCents((int) preOrderData.getFee()));
			centsLayout.setVisibility(View.VISIBLE);
			contentText.setText(ResourceIds.getStringId(getActivity(),
					"com_prinevia_paysdk_balace_sufficient"));
			Button sure = (Button) dialog.findViewById(ResourceIds.getViewId(getActivity(),
							"com_mobogenie_mimo_btn_ok"));
			Button cancel = (Button) dialog.findViewById(ResourceIds.getViewId(getActivity(),
							"com_mobogenie_mimo_btn_cancel"));

			dialog.show();
			// The dialog is dismissed before calling back into the activity, so the channel
			// dialogs that follow are not shown on top of it.
			sure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					((PrineViaMainActivity) getActivity()).payWithMatchingChannel();
				}
			});
			// Cancelling does not end the session. It only moves the user to the full channel
			// list.
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					((PrineViaMainActivity) getActivity()).showPaymentFragment();
				}
			});
			return dialog;
		}
	}

}
