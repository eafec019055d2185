/*
 * Shared base for credit-card screens: it fetches the legal terms and shows them in a dialog, and
 * it runs the card-bind request, leaving the outcome to subclasses through onBindSuccess and
 * onBindFailure. Both requests call showLoadingCancelable(false) on start and cancelLoading on
 * every result path before acting. bindCard sets bindSuccess, while retryCount is only declared
 * here and is changed by subclasses.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

public abstract class BaseCreditCardFragment extends PaymentFragment {
	/** Retry count for regist bind flow */
    protected int retryCount = 0;
    
    /** Is user bind a new card successfully */
    protected boolean bindSuccess = false;
    
	@Override
	public boolean onBackPressed() {
		return false;
	}

	protected void loadAgreement() {
		LegalTermsRequest bean = new LegalTermsRequest();
		// The request's card type is filled with the device locale's language code, such as "en",
		// not a numeric card type.
		bean.setCardType(this.getResources().getConfiguration().locale.getLanguage());

		new LegalTermsTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoadingCancelable(false);
			}

			@Override
			protected void onSuccess(String response) {
				super.onSuccess(response);
				cancelLoading();
				showAgreement(response);
			}

			@Override
			protected void onError(ApiException e) {
				super.onError(e);
				cancelLoading();
				ToastUtil.makeToastFromRes(activity, ResourceIds.getStringId(
						activity, "com_mobogenie_paysdk_no_connection"),
						Toast.LENGTH_LONG).show();
			}
		}.execute(bean);
	}

	protected void showAgreement(String dealtext) {
		final Dialog dialog = new Dialog(activity, ResourceIds.getStyleId(
				activity, "com_mobogenie_paysdk_dialog_payment_channels"));
		dialog.setContentView(ResourceIds.getLayoutId(activity,
				"com_prinevia_paysdk_agreement_dialog"));
		TextView agreement = (TextView) dialog
				.findViewById(ResourceIds.getViewId(activity,
						"com_prinevia_paysdk_cc_agree"));
		// The response text is parsed as HTML, so markup sent by the server is rendered rather
		// than shown literally.
		agreement.setText(Html.fromHtml(dealtext));
		dialog.show();
	}
	
	protected void bindCard(BindCardRequest bean) {

		new BindCardRequestTask(activity) {

			@Override
			protected void onStart() {
				super.onStart();
				showLoadingCancelable(false);
			}

			@Override
			protected void onSuccess(CardBindResponse response) {
				super.onSuccess(response);

				cancelLoading();
				// Success sets bindSuccess before calling onBindSuccess, so a subclass reporting
				// from that callback sees true.
				if (response.isSuccess()) {
					bindSuccess = true;
					ToastUtil.makeToastFromRes(activity, ResourceIds.getStringId(
							activity, "com_prinevia_paysdk_bind_card_success"),
							Toast.LENGTH_SHORT).show();
					
					onBindSuccess(response);
				} else {
					bindSuccess = false;
					
					// onBindFailure runs before the empty-message check, so this event is logged
					// after the subclass has already handled the failure.
					onBindFailure(response);
					
					String msg = response.getMessage();
					if(TextUtils.isEmpty(msg)){
	                	EventLog log = new EventLog(110);
	                	log.putParam(EventKey.ExceptionMsg, "BindCardTask empty msg");
	                	EventTracker.getInstance().track(log);
	            	}
				}
			}

			@Override
			protected void onError(ApiException e) {
				super.onError(e);
				cancelLoading();
				// A transport error passes null, so every onBindFailure override must handle a
				// null response; bindSuccess keeps its previous value here.
				onBindFailure(null);
			}
		}.execute(bean);
	}
	
	protected abstract void onBindSuccess(CardBindResponse response);
	
	protected abstract void onBindFailure(CardBindResponse response);
}
