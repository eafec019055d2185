/*
 * Shows the input form for a card channel whose numeric code maps to one of four card names,
 * checks the entered PIN and serial, and sends them through a PaymentTask. The constructor reads
 * the endpoint, merchant id and back URL from the channel, plus extra fields from its JSON detail.
 * initView then resolves the card name into channelId, which decides which inputs are shown, which
 * are required and which are sent. A response code of 0 hands over to startPolling; any other
 * code, or a request error, goes to onPaymentError.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.DebugUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelCardPage extends BasePaymentPage
{
    private static final String logTag = ChannelCardPage.class.getName();
    /**
     * Keys are the channel codes held as the channel title. Values are sent as the channel
     * parameter and select the per-card input rules below.
     */
    public static final HashMap<Integer, String> channelNames = new HashMap<Integer, String>()
    {
        {
            put(40, "12call");
            put(41, "truemoney");
            put(42, "molpoint");
            put(43, "zest");
        }
    };

    private String verifyUrl = "https://payment.molthailand.com/web-test/index.php";
    private String merchantId;
    private String backUrl;
    private String gameId;
    private String refCode;
    private String checkCode;

    private String channelId;

    public ChannelCardPage(Activity activity, View rootView, Bundle params)
    {
        super(activity, rootView, params);

        // The default verifyUrl is replaced unconditionally, so the channel's validate URL is what
        // requests use.
        verifyUrl = channel.getValidateUrl();
        merchantId = channel.getMerchantId();
        // The channel subtitle becomes the back_url of every request.
        backUrl = channel.getSubtitle();

        String extra = channel.getDetail();
        // optString returns an empty string for a missing key. If the detail is not valid JSON,
        // the exception is only printed and gameId, checkCode and refCode stay null.
        try
        {
            JSONObject jsonObject = new JSONObject(extra);
            gameId = jsonObject.optString("gameid");
            checkCode = jsonObject.optString("c");
            refCode = jsonObject.optString("r");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        DebugUtils.v(logTag, "oVerifyURL=" + verifyUrl);
        DebugUtils.v(logTag, "oMechantId=" + merchantId);
        DebugUtils.v(logTag, "oGameId=" + gameId);
        DebugUtils.v(logTag, "oR=" + refCode);
        DebugUtils.v(logTag, "oC=" + checkCode);
        DebugUtils.v(logTag, "oBackUrl=" + backUrl);
        DebugUtils.v(logTag, "channelId=" + channelId);
    }

    @Override
    protected void initView()
    {
        // channelId must be set here before any submit, because submitPayment and the request
        // rules all branch on it.
        channelId = cardName();

        descView.setVisibility(View.GONE);
        inputEdit.setHint(ResourceIds.getStringId(activity, "com_prinevia_paysdk_channels_mol_serial_no"));
        editWithPayButton.setHint(ResourceIds.getStringId(activity, "com_prinevia_paysdk_channels_mol_pin_no"));
        // 12call and truemoney take only a PIN, so the serial field is cleared and hidden; zest
        // and molpoint need both fields. Any other name leaves visibility as the layout had it.
        if (channelId.equals("12call") || channelId.equals("truemoney"))
        {
            inputEdit.setText("");
            inputEdit.setVisibility(View.GONE);
            editWithPayButton.setVisibility(View.VISIBLE);
        }
        else if (channelId.equals("zest") || channelId.equals("molpoint"))
        {
            inputEdit.setVisibility(View.VISIBLE);
            editWithPayButton.setVisibility(View.VISIBLE);
        }

        payButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                hideKeyboard();
                submitPayment();
            }
        });
    }

    /**
     * The card name sent as "channel": the MOL name of the channel code.
     */
    protected String cardName()
    {
        // The title must be a decimal code. A non-numeric one makes parseInt throw
        // NumberFormatException, and a code missing from channelNames yields null.
        return channelNames.get(Integer.parseInt(channel.getTitle()));
    }

    @Override
    protected boolean checkReady()
    {
        // This page adds no readiness condition of its own.
        return true;
    }

    @Override
    protected void notifyListener()
    {
        // After the base notification, the channel info is shown again and the embedded form is
        // hidden.
        super.notifyListener();
        channelsInfo.setVisibility(View.VISIBLE);
        embedView.setVisibility(View.GONE);
    }

    @Override
    protected void onPaymentError(PaymentErrorCode errorCode)
    {
        super.onPaymentError(errorCode);
        ToastUtil.makeToastFromRes(activity, ResourceIds.getStringId(activity, "com_prinevia_paysdk_mimopay_error_code_tip"), Toast.LENGTH_LONG).show();
    }

    private void submitPayment()
    {
        String serialNo = inputEdit.getText().toString();
        String pinNo = editWithPayButton.getText().toString();

        // The PIN is checked first, for every channel. An empty field shakes and stops the submit
        // before anything is sent.
        if (TextUtils.isEmpty(pinNo))
        {
            Animation shake = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId(activity, "com_prinevia_paysdk_shake"));
            editWithPayButton.startAnimation(shake);
            return;
        }

        // Only zest and molpoint also require the serial.
        if ((channelId.equals("zest") || channelId.equals("molpoint")) && TextUtils.isEmpty(serialNo))
        {
            Animation shake = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId(activity, "com_prinevia_paysdk_shake"));
            inputEdit.startAnimation(shake);
            return;
        }

        CardPaymentRequest request = new CardPaymentRequest(verifyUrl);
        request.setSecret(channel.getSecret());
        request.setMerchantId(merchantId);
        // The parameter name comes from the "r" detail value and its value from "c", so both are
        // used as configured, with no fixed key.
        request.setExtraParam(refCode, checkCode);
        // The trace serial id is the merchant reference; together with merchantId and the secret
        // it also feeds the request signature.
        request.setRefId(trace.getSerialId());
        request.setGameId(gameId);
        request.setCusId(order.getProductName());
        request.setChannel(channelId);
        // Other channels never set a serial, so CardPaymentRequest omits serial_no for them.
        if (channelId.equals("zest") || channelId.equals("molpoint"))
        {
            request.setSerialNo(serialNo);
        }
        request.setCardOrPin(pinNo);
        request.setBackUrl(backUrl);

        PaymentTask paymentTask = new PaymentTask(activity)
        {
            @Override
            protected void onStart()
            {
                super.onStart();
                showLoading();
            }

            @Override
            protected void onSuccess(CardPaymentResponse response)
            {
                super.onSuccess(response);
                DebugUtils.v(logTag, "onPostRun result=" + response);
                hideLoading();

                // For a truemoney response with code 0, ExtraMsg reads "truemoney,resp:0".
                StringBuffer msg = new StringBuffer();
                msg.append(channelId + ",")
                        .append("resp:" + response.getCode());

                EventLog event = new EventLog(104);
                event.putParam(EventKey.ChannelType, channel.getTitle());
                event.putParam(EventKey.SerialNumber, trace.getSerialId());
                event.putParam(EventKey.ExtraMsg, msg.toString());

                EventTracker.getInstance().track(event);

                // Only code 0 counts as accepted and moves on to polling; every other code is
                // reported as PAYMENT_FAILED.
                if (response.getCode() == 0)
                {
                    startPolling(false);
                } else
                {
                    onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
                }
            }

            @Override
            protected void onError(ApiException e)
            {
                // Loading is hidden before the error is reported, as on the success path.
                super.onError(e);
                hideLoading();
                DebugUtils.v(logTag, "onFailedRun");
                onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
            }
        };

        paymentTask.execute(request);
    }
}
