/*
 * A fragment that binds a saved credit card. It collects a payment password, a password-prompt
 * policy and agreement consent, encrypts the password with RsaUtils and pairs it with the
 * "card_info" argument in a BindCardRequest for bindCard. The onBindSuccess override returns the
 * PaymentResult to resultListener with code 7, and onBindFailure shows a toast. Confirming the
 * give-up dialog on back press also returns code 7. The forgot-password link fetches the user's
 * cards and returns the first one with code 3. createTime, retryCount and bindSuccess feed the
 * event-110 stats report.
 */
package com.prinevia.sdk;

import android.app.Dialog;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信用卡绑定界面
 */
public class BindCardFragment extends BaseCreditCardFragment {
    private static final String TAG = BindCardFragment.class.getName();
    private EditText pwdInput;
    private TextView forgotPwdView;
    private RadioGroup needPwdGroup;
    private CheckBox agreeCheckBox;
    private Button submitButton;
    private View agreeLink;
    /**
     * Set from the "result" argument in onCreate, replaced by the saved "mPaymentResult" on
     * restore, and fetched from the arguments again in finishWithResult if it is still null there.
     */
    private PaymentResult paymentResult = null;
    private CreditCardFragmentActivity cardActivity;
    private long createTime;//信用卡传参式加载时间
    /**
     * Stamped when stats are reported and sent as "qt" next to "et" (createTime), so the two give
     * how long the screen stayed up.
     */
    private long destroyTime;
    /**
     * Opens password recovery for the first saved card, which openForgotPwd looks up.
     */
    private View.OnClickListener forgotPwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            openForgotPwd();
        }
    };
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
        }
    };
    private View.OnClickListener agreeListener = new View.OnClickListener() {
        public void onClick(View v) {
            loadAgreement();
        }
    };
    /**
     * Counts every tap, including taps rejected because the agreement is unchecked, so "rt" counts
     * taps rather than requests sent. A null request means password encryption failed, and it goes
     * to onBindFailure(null), which shows the generic bind-failure toast.
     */
    private View.OnClickListener bindListener = new View.OnClickListener() {
        public void onClick(View v) {
            retryCount++;
            if (checkAgreement()) {
                BindCardRequest request = buildBindCardBean();
                if (request != null) {
                    bindCard(request);
                } else {
                    onBindFailure(null);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_credit_card_bind_card"), null);

        // cardActivity is assigned in onCreate, which the fragment lifecycle runs before
        // onCreateView.
        cardActivity.setTitle("Bind Card");
        // Must run after cardActivity is set, because bindViews writes the user name, amount and
        // currency into the host activity.
        bindViews(view);

        createTime = System.currentTimeMillis();//获得时间戳
        retryCount = 0;//初始化重试次数

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // pwdInput must still be bound here, because reportBindStats reads its text.
        reportBindStats();
    }

    //埋点
    private void reportBindStats() {
        destroyTime = System.currentTimeMillis();
        // Sent as "ep": true when the password field is blank at report time.
        boolean emptyPwd = TextUtils.isEmpty(pwdInput.getText().toString());

        // Event type 110 is also used in buildBindCardBean for encryption failures. That log
        // carries ExceptionMsg, while this one carries ExtraMsg.
        EventLog eventLog = new EventLog(110);
        JSONObject extraObject = new JSONObject();
        try {
            extraObject.put("et", createTime);
            extraObject.put("qt", destroyTime);
            extraObject.put("st", bindSuccess);
            extraObject.put("rt", retryCount);
            extraObject.put("ep", emptyPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String extraStr = extraObject.toString();
        eventLog.putParam(EventKey.ExtraMsg, extraStr);
        EventTracker.getInstance().track(eventLog);
    }

    /**
     * Sends stats, then returns the result under code 7. When the field is null, for example after
     * a restore whose state held no "mPaymentResult", it falls back to the "result" argument. If
     * no listener is set, nothing is returned.
     */
    private void finishWithResult() {
        reportBindStats();
        Intent data = new Intent();
        if (paymentResult == null) {
            paymentResult = (PaymentResult) getArguments().getSerializable(
                    "result");
        }
        data.putExtra("result", paymentResult);
        if (null != resultListener)
            resultListener.onActivityResult(7, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
        // Reads the argument again rather than the field, so the argument is what gets saved. A
        // null result saves nothing, and on restore onCreate then sets the field to null.
        paymentResult = (PaymentResult) getArguments().getSerializable(
                "result");
        if (paymentResult != null)
            outState.putSerializable("mPaymentResult", paymentResult);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate savedInstanceState==NULL?"
                + (savedInstanceState == null));
        paymentResult = (PaymentResult) getArguments().getSerializable(
                "result");
        Log.v(TAG, "1st step mPaymentResult==null" + (paymentResult == null));
        // On restore the saved value replaces the argument, even when the saved value is null.
        if (savedInstanceState != null) {
            paymentResult = (PaymentResult) savedInstanceState
                    .getSerializable("mPaymentResult");
            Log.v(TAG, "2nd step mPaymentResult==null"
                    + (paymentResult == null));
        }

        // activity must be a CreditCardFragmentActivity, or this cast throws ClassCastException.
        cardActivity = (CreditCardFragmentActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows the payment-success string in the host's product-name slot.
        String successText = activity.getResources().getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_payment_success"));
        cardActivity.setProductName(successText);
    }

    private void showGiveUpDialog() {
        // Confirming ends the flow through finishWithResult. Cancelling only closes the dialog and
        // leaves the user on this screen.
        final Dialog dialog = new Dialog(activity, ResourceIds.getStyleId(activity, "com_mobogenie_paysdk_dialog_payment_channels"));
        dialog.setContentView(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_makesure_dialog"));
        TextView text = (TextView) dialog.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_text"));

        text.setText(ResourceIds.getStringId(activity, "com_prinevia_paysdk_give_up"));
        Button ok = (Button) dialog.findViewById(ResourceIds.getViewId(activity, "com_mobogenie_mimo_btn_ok"));
        Button cancel = (Button) dialog.findViewById(ResourceIds.getViewId(activity, "com_mobogenie_mimo_btn_cancel"));
        dialog.show();
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                finishWithResult();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shakes the checkbox and returns false when consent is missing. Nothing else is checked here,
     * so an empty password still goes ahead to the bind request.
     */
    private boolean checkAgreement() {
        boolean ret = true;
        Animation animation = AnimationUtils.loadAnimation(activity,ResourceIds.getAnimId(activity, "com_prinevia_paysdk_shake"));
        if (!agreeCheckBox.isChecked()) {
            agreeCheckBox.startAnimation(animation);
            ret = false;
        }
        return ret;
    }

    private void bindViews(View view) {
        pwdInput = (EditText) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_pwd"));
        forgotPwdView = (TextView) view
                .findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_forgot_pwd"));
        pwdInput.setOnFocusChangeListener(focusListener);
        needPwdGroup = (RadioGroup) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_need_pwd"));
        agreeCheckBox = (CheckBox) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_agree"));
        submitButton = (Button) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_submit"));
        agreeLink = view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_cc_agree"));
        agreeLink.setOnClickListener(agreeListener);
        submitButton.setOnClickListener(bindListener);
        forgotPwdView.setOnClickListener(forgotPwdListener);

        // Only the user name is filled, and only when one is stored. Amount and currency in the
        // host header are set to empty strings.
        String username = SdkPreferences.getInstance(activity).getUserName();
        if (!TextUtils.isEmpty(username)) {
            cardActivity.setUserName(username);
        }
        cardActivity.setAmount("");
        cardActivity.setCurrency("");
    }


    /**
     * Looks up the user's saved cards under the stored user id, or the device id when none is
     * stored, and returns the first card with code 3. An empty list or a request error shows the
     * card-list error toast. A null first entry or a missing listener sends nothing.
     */
    private void openForgotPwd() {
        BrainTreeCardsRequest request = new BrainTreeCardsRequest();
        String cyUserId = SdkPreferences.getInstance(activity).getUserId();
        if (TextUtils.isEmpty(cyUserId)) {
            request.setCyUserId(Utils.getDeviceId(activity));
        } else {
            request.setCyUserId(cyUserId);
        }
        new HttpGetTask(activity) {
            @Override
            protected void onStart() {
                super.onStart();
                // The loading indicator can't be cancelled, so the user waits for the card list.
                showLoadingCancelable(false);
            }

            @Override
            protected void onSuccess(CardListResponse s) {
                super.onSuccess(s);
                cancelLoading();
                ArrayList<CardInfo> cardsList = s.getCards();
                if (cardsList.size() <= 0) {
                    //绑卡错误
                    showBindCardError();
                } else {
                    CardInfo cardInfo = cardsList.get(0);
                    if (null != cardInfo && null != resultListener) {
                        Intent data = new Intent();
                        data.putExtra("card", cardInfo);
                        resultListener.onActivityResult(3, data);
                    }
                }
            }

            @Override
            protected void onError(ApiException e) {
                super.onError(e);
                cancelLoading();
                showBindCardError();
            }
        }.execute(request);
    }

    private void showBindCardError() {
        ToastUtil.makeToastFromRes(activity, ResourceIds.getStringId(activity, "com_prinevia_paysdk_request_bounds_card_err"), Toast.LENGTH_LONG).show();
    }

    /**
     * Back opens the give-up dialog and consumes the event only while the fragment is resumed.
     * Otherwise it returns false and the host handles back.
     */
    @Override
    public boolean onBackPressed() {
        if (isResumed()) {
            showGiveUpDialog();
            return true;
        }
        return false;
    }

    /**
     * Returns null when password encryption throws, after logging the exception message as event
     * 110. The "card_info" argument is passed through unchanged, and the user id falls back to the
     * device id as in openForgotPwd.
     */
    private BindCardRequest buildBindCardBean() {
        BindCardRequest request = new BindCardRequest();
        request.setCardInfo(getArguments().getString("card_info"));
        String cyUserId = SdkPreferences.getInstance(activity).getUserId();
        if (TextUtils.isEmpty(cyUserId)) {
            request.setCyUserId(Utils.getDeviceId(activity));
        } else {
            request.setCyUserId(cyUserId);
        }
        String pwdStr;
        try {
            // An empty password is encrypted too. RsaUtils is given preorderData's service URL
            // along with the text.
            pwdStr = RsaUtils.rsaEncrypt(pwdInput.getText().toString(), preorderData.getServiceUrl());
        } catch (Exception e) {
            EventLog eventLog = new EventLog(110);
            eventLog.putParam(EventKey.ExceptionMsg, "buildBindCardBean security exception:" + e.getMessage());
            EventTracker.getInstance().track(eventLog);
            e.printStackTrace();
            return null;
        }
        request.setPassword(pwdStr);
        // Maps the prompt policy to card type: never is 1, thirty_min is 2 and everytime is 3.
        // With nothing checked, getCheckedRadioButtonId returns -1, which matches none of these,
        // so the default 3 stays.
        int type = needPwdGroup.getCheckedRadioButtonId();
        int cardType = 3;
        if (type == ResourceIds.getViewId(activity, "com_prinevia_paysdk_never")) {
            cardType = 1;
        } else if (type == ResourceIds.getViewId(activity, "com_prinevia_paysdk_thirty_min")) {
            cardType = 2;
        } else if (type == ResourceIds.getViewId(activity, "com_prinevia_paysdk_everytime")) {
            cardType = 3;
        }
        request.setCardType(cardType);
        return request;
    }

    @Override
    protected void onBindSuccess(CardBindResponse s) {
        // The response body is not used. Only the stored PaymentResult is returned.
        finishWithResult();
    }

    @Override
    protected void onBindFailure(CardBindResponse s) {
        // Shows the server's message when there is a response, and the bind-failure string when
        // called with null from bindListener.
        if(s != null){
            ToastUtil.makeToast(activity, s.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            ToastUtil.makeToastFromRes(activity, ResourceIds.getStringId(activity, "com_prinevia_paysdk_bind_card_fail"), Toast.LENGTH_LONG).show();
        }
    }
}
