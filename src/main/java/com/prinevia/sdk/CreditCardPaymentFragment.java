/*
 * The base for credit-card payment screens. requestPayment sends a CreditCardPayRequest, keeps it
 * and the reply, and then either starts the status query or shows the server's message. When
 * showFinished runs, it routes the outcome to resultListener by code. Code 6 follows a verified
 * card in recharge mode, and code 5 asks to save the card info when the server returned no user
 * id. Code 0 goes back to card selection when the server's user differs from the stored one and
 * login is enabled, and code 7 returns the plain result otherwise. Errors after an accepted
 * payment are reported as pending, and other errors go out with code 9.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;

public class CreditCardPaymentFragment extends PaymentFragment {
    /**
     * The latest payment reply. It stays null until a success callback arrives, and showFinished
     * and finishWithError branch on it.
     */
    private PaymentStatusResponse lastResponse;
    /**
     * The latest request. showFinished and verifyNewCard read its card info, so requestPayment
     * must run before either of them.
     */
    private CreditCardPayRequest request;
    protected CreditCardFragmentActivity cardActivity;
    protected int clickCount = 0;//点击次数
    protected boolean submitted = false;//是否提交
    /**
     * Copied from the request's cardSelected flag in each success callback. It decides whether
     * showFinished verifies the card.
     */
    private boolean rechargeMode = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        cardActivity = (CreditCardFragmentActivity) this.activity;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Code 5 carries the card info and the result.
     */
    private void saveCardAndReturn(String cardInfo, PaymentResult result) {
        Intent data = new Intent();
        data.putExtra("card_info", cardInfo);
        data.putExtra("result", result);
        if (resultListener != null)
            resultListener.onActivityResult(5, data);
    }

    /**
     * Code 6 carries the result, the card info and finish set to true.
     */
    private void finishWithCardInfo(PaymentResult result) {
        Intent data;
        if (resultListener != null) {
            data = new Intent();
            data.putExtra("result", result);
            data.putExtra("card_info", request.getCardInfo());//cardInfo
            data.putExtra("finish", true);
            resultListener.onActivityResult(6, data);
        }
    }

    private void returnToCardSelect(PaymentResult result) {
        Intent data;
        data = new Intent();
        data.putExtra("result", result);
        if (resultListener != null) {
            resultListener.onActivityResult(0, data);
        }
    }

    private void returnResult(Intent data) {
        if (resultListener != null)
            resultListener.onActivityResult(7, data);
    }

    /**
     * 发送付款请求
     */
    protected void requestPayment(CreditCardPayRequest request) {
        this.request = request;
        PaymentStatusTask task = new PaymentStatusTask(activity) {
            @Override
            protected void onStart() {
                super.onStart();
                showLoadingCancelable(false);
            }

            @Override
            protected void onSuccess(PaymentStatusResponse responseObject) {
                super.onSuccess(responseObject);
                cancelLoading();
                lastResponse = responseObject;
                rechargeMode = request.getCardSelected();
                // In the non-card-selected branch, a failure calls the onPaymentResponse hook
                // before the toast. The card-selected branch does not call the hook.
                if (!request.getCardSelected()) {
                    if (responseObject.isPaymentSuccess()) {
                        startQuery(false);
                    } else {
                        onPaymentResponse(responseObject);
                        String msg = responseObject.getMessage();
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        // The toast is shown even when the message is empty. An empty message is
                        // also logged as event 108.
                        if (TextUtils.isEmpty(msg)) {
                            EventLog el = new EventLog(108);
                            el.putParam(EventKey.ExceptionMsg, "CreditCardPaymentTask empty msg");
                            EventTracker.getInstance().track(el);
                        }
                    }
                } else {
                    if (responseObject.isPaymentSuccess()) {
                        startQuery(false);
                    } else {
                        String msg = responseObject.getMessage();
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        if (TextUtils.isEmpty(msg)) {
                            EventLog el = new EventLog(108);
                            el.putParam(EventKey.ExceptionMsg, "CreditCardPaymentTask Recharge empty msg");
                            EventTracker.getInstance().track(el);
                        }
                    }
                }
            }

            @Override
            protected void onError(ApiException error) {
                super.onError(error);
                cancelLoading();
                // A transport error does not fail the payment. It calls startQuery(true), where an
                // accepted reply calls startQuery(false).
                startQuery(true);
            }
        };
        task.execute(request);
    }

    /**
     * Checks the card info from the last request. A success returns code 6, and a failure returns
     * the plain result with code 7.
     */
    private void verifyNewCard(final PaymentResult result) {
        CheckCardRequest checkCardRequest = new CheckCardRequest();
        checkCardRequest.setCardInfo(request.getCardInfo());
        CheckCardTask checkCardTask = new CheckCardTask(activity) {
            @Override
            protected void onStart() {
                super.onStart();
                showLoadingCancelable(false);
            }

            @Override
            protected void onSuccess(CheckCardResponse responseObject) {
                super.onSuccess(responseObject);
                cancelLoading();
                if (responseObject.isSuccess()) {
                    finishWithCardInfo(result);
                } else {
                    if (TextUtils.isEmpty(responseObject.getMessage())) {
                        EventLog el = new EventLog(108);
                        el.putParam(EventKey.ExceptionMsg, "VerifyNewCardTask empty msg");
                        EventTracker.getInstance().track(el);
                    }
                    returnWithResult(result);
                }
            }

            @Override
            protected void onError(ApiException error) {
                super.onError(error);
                cancelLoading();
                // A network error only shows a toast, and no result is sent.
                Toast.makeText(activity, ResourceIds.getStringId(activity, "com_mobogenie_paysdk_no_connection"), Toast.LENGTH_LONG).show();
            }
        };
        checkCardTask.execute(checkCardRequest);
    }

    @Override
    protected void showFinished(PaymentResult result) {
        cancelLoading();
        submitted = true;
        if (rechargeMode) {
            verifyNewCard(result);
        } else {
            String cySavedId = SdkPreferences.getInstance(activity).getUserId();
            boolean mode = SdkPreferences.getInstance(activity).isLoginEnabled();
            // A null or empty user id from the server leads to saving the card (code 5). With no
            // reply at all, lastResponse is null and the last branch runs.
            if (lastResponse != null
                    && TextUtils.isEmpty(lastResponse.getCyUserId()))
                saveCardAndReturn(request.getCardInfo(), result);
            else if (lastResponse != null && !lastResponse.getCyUserId().equals(cySavedId) && mode) {
                returnToCardSelect(result);
            } else {
                // Only the plain-result path reports stats here, before returning code 7.
                reportPaymentStats();
                returnWithResult(result);
            }
        }
    }

    private void returnWithResult(PaymentResult result) {
        Intent data = new Intent();
        data.putExtra("result", result);
        returnResult(data);
    }

    /**
     * Does nothing here. CreditCardFragment overrides it to send its event.
     */
    protected void reportPaymentStats() {

    }

    @Override
    protected void showPending() {
        // Builds a processing-state result carrying the order, the tracker's operate id and
        // preorderData's channel name as cyOrderId, then routes it like a finished payment.
        PaymentResult result = new PaymentResult();
        result.setPaymentState(PaymentState.STATUS_PROCESSING);
        result.setOrder(order);
        result.setOperateId(EventTracker.getInstance().operateId);
        result.setCyOrderId(preorderData.getChannelName());
        showFinished(result);
    }

    @Override
    protected void finishWithError(PaymentErrorCode code) {
        // If the server had accepted the payment, a later error is reported as pending rather than
        // failed.
        if (lastResponse != null && lastResponse.isPaymentSuccess()) {
            showPending();
        } else if (resultListener != null) {
            Intent data = new Intent();
            data.putExtra("ec", code);
            resultListener.onActivityResult(9, data);
        }
    }

    /**
     * Does nothing here. It is called with the reply when a non-card-selected payment is rejected.
     */
    protected void onPaymentResponse(PaymentStatusResponse payment) {

    }
}
