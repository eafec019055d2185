/*
 * Shows a login form inside CreditCardFragmentActivity and binds the device's temporary user to
 * the entered account. A click checks that both fields are filled, encrypts the password through
 * RsaUtils and posts it in a LoginBindTask. On success the user name and id are stored, the
 * temporary-user flags are cleared, and resultListener receives code 7 with the PaymentResult
 * handed in under "result", or code 2 when there is none. Back sends the same PaymentResult, or
 * code 4 with show_login set, then removes the fragment. Time on screen, clicks, empty input and
 * login success are reported as event 113 when the view is destroyed.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录的Fragment
 * 
 */
public class LoginFragment extends PaymentFragment {
	
	private static final String TAG = LoginFragment.class.getName();

	private EditText usernameEdit;
	private EditText pwdEdit;
	private Button loginButton;
	
	/**
	 * Non-null decides which result code success and back use. It is restored in onCreate and read
	 * from the arguments in onActivityCreated.
	 */
	private PaymentResult paymentResult = null;
	
	//logpoint qt:退出时间
	private long endTime;
	//logpoint et:过来时间
	private long startTime;
	//logpoint rt:点击次数
	private int clickCount;
	//logpoint st
	private boolean loginSucceeded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(ResourceIds.getLayoutId(activity,  "com_prinevia_paysdk_dialog_login"), null);
		
		((CreditCardFragmentActivity)activity).setTitle("Login");
		
		// Views are bound before the counters are reset, so reportStats can always read both
		// fields.
		bindViews(rootView);
		//logpoint rt:点击次数
		clickCount = 0;
		//logpoint st:false
		loginSucceeded = false;
		//logpoint et:过来的时间
		startTime = System.currentTimeMillis();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//logpoint qt:退出的时间
		endTime = System.currentTimeMillis();
		//记录logpoint
		reportStats();
	}
	
	/**
	 * Joins both fields, so the empty-input flag is true only when both are empty. For example,
	 * name "a" with no password gives false.
	 */
	private void reportStats() {
		// logpoint ep:是否空输入
		boolean ep = TextUtils.isEmpty(usernameEdit.getText().toString()
				+ pwdEdit.getText().toString());
				
		// logpoint
		EventLog eventLog = new EventLog(113);

		JSONObject extra = new JSONObject();
		try {
			// logpoint et:进入的时间
			extra.put("et", startTime);
			// logpoint qt:退出的时间
			extra.put("qt", endTime);
			// logpoint ep
			extra.put("ep", ep);
			// logpoint st：是否成功登录
			extra.put("st", loginSucceeded);
			// logpoint rt:点击次数
			extra.put("rt", clickCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String extraStr = extra.toString();
		eventLog.putParam(EventKey.ExtraMsg, extraStr);
		EventTracker.getInstance().track(eventLog);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "onCreate savedInstanceState==NULL?"+(savedInstanceState == null));
		
		if (savedInstanceState != null) {
			// Uses the same key that onSaveInstanceState writes, so a PaymentResult survives the
			// fragment being recreated.
			paymentResult = (PaymentResult)savedInstanceState.getSerializable("mPaymentResult");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Log.v(TAG, "onSaveInstanceState");
		
		if (paymentResult != null) {
			outState.putSerializable("mPaymentResult", paymentResult);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.v(TAG, "onActivityCreated");
		
		((CreditCardFragmentActivity)activity).setProductName(activity.getResources().getString(
				ResourceIds.getStringId(activity,  "com_prinevia_paysdk_login_tip")));
		((CreditCardFragmentActivity) activity).setAmount("");
		((CreditCardFragmentActivity) activity).setCurrency("");
		
		Bundle bundle = getArguments();
		// When arguments exist, their "result" entry replaces whatever onCreate restored, and a
		// missing entry sets it to null.
		if (bundle != null) {
			paymentResult = (PaymentResult)bundle.get("result");
		}
	}

	@Override
	public boolean onBackPressed() {
		
		// With a pending PaymentResult, back returns it as code 7. Otherwise it sends code 4 with
		// show_login set to true.
		if(paymentResult!=null) {
			returnPaymentResult();
		} else {
			if (resultListener != null) {
				Intent data = new Intent();
				data.putExtra("show_login", true);
				resultListener.onActivityResult(4, data);
			}
		}
		removeFragment();
		return true;
	}

	private void bindViews(View rootView) {
		usernameEdit = (EditText)rootView.findViewById(ResourceIds.getViewId(activity,  "com_prinevia_paysdk_edit_usrname"));
		pwdEdit = (EditText)rootView.findViewById(ResourceIds.getViewId(activity,  "com_prinevia_paysdk_edit_pwd"));
		loginButton = (Button)rootView.findViewById(ResourceIds.getViewId(activity,  "com_prinevia_paysdk_btn_login"));
		
		// Shows the stored user name in the activity header when one exists.
		String userName = SdkPreferences.getInstance(activity).getUserName();
		if (!TextUtils.isEmpty(userName)) {
			((CreditCardFragmentActivity)activity).setUserName(userName);
		}
		
		loginButton.setOnClickListener(loginClickListener);
	}
	
	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// logpoint rt:点击次数
			clickCount++;
			boolean isOk = validateInput();
			if (isOk) {
				performLogin();
			}
		}
	};

	private void performLogin() {
		String username = usernameEdit.getText().toString();
		String password = pwdEdit.getText().toString();
		LoginBindRequest request = new LoginBindRequest();
		// The device id serves as the temporary user being bound to the account.
		request.setTempUserId(Utils.getDeviceId(activity));
		request.setUserName(username);
		try {
			// If encryption throws, an event is logged and no request is sent; the user gets no
			// message.
			password = RsaUtils.rsaEncrypt(password,preorderData.getServiceUrl());
		} catch (Exception e) {
			// ---------------------------------------------------------EventTracker-----------------------------------------------------------------

			EventLog eventLog = new EventLog(113);
			eventLog.putParam(EventKey.ExceptionMsg, "startLoginTask security exception:" + e.getMessage());
			EventTracker.getInstance().track(eventLog);

			// -----------------------------------------------------------end------------------------------------------------------------------

			e.printStackTrace();
			return;
		}
		request.setPassword(password);
		
		new LoginBindTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoadingCancelable(false);
			}

			@Override
			protected void onSuccess(LoginResponse response) {
				super.onSuccess(response);
				cancelLoading();

				if (response.isSuccess()) {
					// logpoint st:成功登录
					loginSucceeded = true;
					
					String cyUserId = response.getCyUserId();
					String username = usernameEdit.getText().toString();
					
					// Clears the temporary-user mark on the shared order data as well as in
					// preferences below, so both agree after login.
					preorderData.setTempUser(0);
					
					SdkPreferences.getInstance(activity).setUserName(username);
					SdkPreferences.getInstance(activity).setUserId(cyUserId);
					
					//由临时用户登录正式用户后，将临时用户标示改成false
					SdkPreferences.getInstance(activity).setTempUser(false);
					
					// Nothing is reported when no listener is set, although the preferences are
					// already updated.
					if (resultListener != null) {
						if (paymentResult != null) {
							returnPaymentResult();
						} else {
							resultListener.onActivityResult(2, null);
						}
					}
				} else {
					String msg = response.getMessage();
					if (TextUtils.isEmpty(msg)) {
						// ---------------------------------------------------------EventTracker-----------------------------------------------------------------

						EventLog eventLog = new EventLog(113);
						eventLog.putParam(EventKey.ExceptionMsg, "LoginTask empty msg");
						EventTracker.getInstance().track(eventLog);

						// -----------------------------------------------------------end------------------------------------------------------------------

					}
					// The server message is shown as a toast even when it is empty; the form stays
					// open for another try.
					ToastUtil.makeToast(activity, msg, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected void onError(ApiException ex) {
				super.onError(ex);
				cancelLoading();

				
				// A network error shows a toast and leaves the form open.
				int errorMsg = ResourceIds.getStringId(activity,  "com_mobogenie_paysdk_no_connection");
				ToastUtil.makeToastFromRes(activity,errorMsg, Toast.LENGTH_LONG).show();
			}
		}.execute(request);
	}
	
	/**
	 * Sends result code 7 with the PaymentResult under "result", only when a listener is set.
	 */
	private void returnPaymentResult() {
		Intent intent = new Intent();
		intent.putExtra("result", paymentResult);
		if (resultListener != null) {
			resultListener.onActivityResult(7, intent);
		}
	}

	/**
	 * Checks only that the fields are filled, name first. The first empty field shakes and nothing
	 * is sent.
	 */
	private boolean validateInput() {
		boolean isOk = false;
		Animation animation = AnimationUtils.loadAnimation(activity,ResourceIds.getAnimId(activity,"com_prinevia_paysdk_shake"));
		String userNameInput = usernameEdit.getText().toString();
		String userPasswordInput = pwdEdit.getText().toString();
		if (TextUtils.isEmpty(userNameInput)) {
			usernameEdit.startAnimation(animation);
		} else if (TextUtils.isEmpty(userPasswordInput)) {
			pwdEdit.startAnimation(animation);
		} else {
			isOk = true;
		}
		return isOk;
	}
}
