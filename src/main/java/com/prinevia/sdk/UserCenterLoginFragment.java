package com.prinevia.sdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.prinevia.paysdk.utils.Utils;

/**
 * User-centre log-in. With "action_login" 1 it is the user centre's only screen, and a log-in or
 * the back key closes the user centre; otherwise both return to the home screen.
 */
public class UserCenterLoginFragment extends BaseFragment implements View.OnClickListener {
	private EditText usernameEdit;
	private EditText pwdEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(ResourceIds.getLayoutId(hostActivity, "com_prinevia_paysdk_dialog_login"), null);
		usernameEdit = (EditText) rootView.findViewById(ResourceIds.getViewId(hostActivity, "com_prinevia_paysdk_edit_usrname"));
		pwdEdit = (EditText) rootView.findViewById(ResourceIds.getViewId(hostActivity, "com_prinevia_paysdk_edit_pwd"));
		rootView.findViewById(ResourceIds.getViewId(hostActivity, "com_prinevia_paysdk_btn_login")).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		hostActivity.setTitleText("Login");
	}

	/**
	 * The password goes out RSA-encrypted with the preorder's public key; the user centre's
	 * "cyuserid" (the temporary user) goes with it.
	 */
	@Override
	public void onClick(View v) {
		Utils.hideSoftInput(hostActivity);
		final String userName = usernameEdit.getText().toString();
		String password = pwdEdit.getText().toString();
		Animation shake = AnimationUtils.loadAnimation(hostActivity, ResourceIds.getAnimId(hostActivity, "com_prinevia_paysdk_shake"));
		if (TextUtils.isEmpty(userName)) {
			usernameEdit.startAnimation(shake);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			pwdEdit.startAnimation(shake);
			return;
		}
		LoginRequest request = new LoginRequest();
		request.setUserName(userName);
		request.setCyUserId(userId);
		try {
			request.setPassword(RsaUtils.rsaEncrypt(password, getArguments().getString("pubkey")));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		new LoginRequestTask(hostActivity) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			protected void onSuccess(ApiResponse response) {
				super.onSuccess(response);
				hideLoading();
				if (response.getCode() != 0) {
					ToastUtil.makeToast(hostActivity, response.getMessage(), Toast.LENGTH_LONG).show();
					return;
				}
				// Stored as the payment log-in stores it: the user is no longer temporary.
				SdkPreferences preferences = SdkPreferences.getInstance(hostActivity);
				preferences.setUserName(userName);
				preferences.setUserId(response.getCyUserId());
				preferences.setTempUser(false);
				hostActivity.setUserName(userName);
				if (getArguments().getInt("action_login") == 1) {
					hostActivity.finish();
				} else {
					loadUserInfo();
					hostActivity.popFragment();
				}
			}

			@Override
			protected void onError(ApiException e) {
				super.onError(e);
				hideLoading();
				ToastUtil.makeToastFromRes(hostActivity, ResourceIds.getStringId(hostActivity, "com_mobogenie_paysdk_no_connection"), Toast.LENGTH_LONG).show();
			}
		}.execute(request);
	}

	@Override
	public boolean onBackKey(int keyCode, KeyEvent e) {
		if (getArguments().getInt("action_login") == 1) {
			hostActivity.finish();
		} else {
			hostActivity.popFragment();
		}
		return false;
	}
}
