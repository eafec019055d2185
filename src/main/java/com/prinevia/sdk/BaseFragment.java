/*
 * Base for the user-center fragments. On attach it copies the payment and user arguments into
 * protected fields, binds the host activity and builds a loading dialog that cannot be cancelled.
 * Subclasses show and hide that dialog around network tasks. loadUserInfo fetches the balance for
 * the stored user id and hands it to the host.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;

public abstract class BaseFragment extends Fragment {
	protected String	amount;
	protected String	currency;
	protected String	userId;
	protected boolean	isTemp;
	protected UserCenterActivity	hostActivity;
	private LoadingDialog loadingDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Arguments must be set before attach, or this read fails. The host must be a
		// UserCenterActivity, or the cast below throws.
		Bundle data=this.getArguments();
		amount=data.getString("amount");
		currency=data.getString("currency");
		userId=data.getString("cyuserid");
		isTemp=data.getBoolean("istemp");
		hostActivity=(UserCenterActivity)getActivity();
		loadingDialog=new LoadingDialog(hostActivity, "Loading...");
		loadingDialog.setCancelable(false);
	}

	protected void showLoading() {
		// The dialog is null until onAttach runs, so calls made before then do nothing.
		if (loadingDialog != null) {
			loadingDialog.show();
		}
	}

	protected void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	public abstract boolean onBackKey(int keyCode ,KeyEvent e);
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class has no layout of its own; each subclass inflates its own view.
		return null;
	}
	public void loadUserInfo(){
		BalanceRequest	request=new BalanceRequest();
		String cyuserId=SdkPreferences.getInstance(hostActivity).getUserId();
		// The stored id defaults to empty, so with no saved user no request is sent and no loading
		// dialog appears.
		if(TextUtils.isEmpty(cyuserId)){
			return;
		}
		request.setCyUserId(cyuserId);
			RequestBalanceTask balanceTask=new RequestBalanceTask(hostActivity ){
				@Override
				protected void onStart() {
					super.onStart();
					showLoading();
				}
				@Override
				protected void onSuccess(Amount result) {
					super.onSuccess(result);
					hideLoading();
					if(null!= hostActivity){
						
						hostActivity.setAmount(""+result.getCount());
					}
				}
				@Override
				protected void onError(ApiException e) {
					super.onError(e);
					hideLoading();
				}
			};
			balanceTask.execute(request);
	}

}
