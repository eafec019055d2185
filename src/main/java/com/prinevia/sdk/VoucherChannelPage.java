/*
 * Lets the user pay with a prepaid voucher. Four card images are shown; tapping one selects it and
 * opens the serial and PIN form, and the pay button posts the card to the gateway with a
 * VoucherTask. The gateway reply decides what amount and status are reported to the notify URL.
 * queryStatus repeats that report through pollHandler until the server answers code 0 or the retry
 * budget from preorderData runs out. amount, statusCode, pollMessage, pollCount and maxPollCount
 * carry this state between the task callbacks and the handler, and each new submit overwrites
 * them.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherChannelPage extends BasePaymentPage implements View.OnClickListener
{

    // view ids of the channel images: 4658 VIETTEL, 4659 VNP, 4660 VMS, 4662 GATE
    private int selectedChannelId = 4658;
    /**
     * Field initializers run after the base constructor returns, so activity must already be set
     * there.
     */
    Animation shakeAnimation = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId(activity, "com_prinevia_paysdk_shake"));
    private String amount;
    private String statusCode;
    private int maxPollCount = 0;
    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that builds the
     * page. Every message, whatever its what code, triggers one status report.
     */
    private Handler pollHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            queryStatus();
        }
    };
    /**
     * The what code for poll messages: 0 after a "00" gateway reply, -1 otherwise. removeMessages
     * uses it to clear pending retries.
     */
    private int pollMessage = -1;
    private int pollCount = 0;

    @SuppressLint("NewApi")
    public VoucherChannelPage(Activity activity, View rootView, Bundle params)
    {
        super(activity, rootView, params);
    }

    @Override
    protected void initView()
    {
        container.setVisibility(View.VISIBLE);
        embedView.setVisibility(View.GONE);

        // The list is inflated only while the container is empty, so a second initView adds no
        // duplicate images. notifyListener empties the container, which allows a rebuild.
        if (container.getChildCount() <= 0)
        {
            View rootView = LayoutInflater.from(activity).inflate(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_channel_list"), container);

            LinearLayout layout = (LinearLayout) rootView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_channels_1"));
            rootView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_category_info")).setVisibility(View.GONE);

            layout.addView(createChannelView("com_prinevia_paysdk_nv_1", 4658));
            layout.addView(createChannelView("com_prinevia_paysdk_nv_2", 4659));
            layout.addView(createChannelView("com_prinevia_paysdk_nv_3", 4660));
            layout.addView(createChannelView("com_prinevia_paysdk_nv_5", 4662));
            payButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the selection made in onClick. If no image was tapped, the default
                    // 4658 sends VIETTEL.
                    switch (selectedChannelId)
                    {
                        case 4658:
                            submitVoucher("VIETTEL");
                            break;
                        case 4659:
                            submitVoucher("VNP");
                            break;
                        case 4660:
                            submitVoucher("VMS");
                            break;
                        case 4662:
                            submitVoucher("GATE");
                            break;
                    }
                }

            });
        }
    }

    private ImageView createChannelView(String channelName, int channelId)
    {
        ImageView channelView = (ImageView) LayoutInflater.from(activity).inflate(
                ResourceIds.getLayoutId(activity, "com_prinevia_dialog_imageview_channel"), null);

        // The view id is the channel id itself, which lets onClick switch on v.getId().
        channelView.setId(channelId);
        channelView.setClickable(true);
        channelView.setOnClickListener(this);

        channelView.setImageResource(ResourceIds.getDrawableId(activity, channelName));
        channelView.setBackgroundResource(ResourceIds.getDrawableId(activity, "com_mobogenie_paysdk_bg_pressed"));

        return channelView;
    }

    @Override
    protected boolean checkReady()
    {
        return true;
    }

    @Override
    protected void notifyListener()
    {
        super.notifyListener();
        embedView.setVisibility(View.GONE);
        container.removeAllViews();
        channelsInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        // Any tapped channel image swaps the list for the input form, before its id is matched
        // below. An id outside the four cases leaves the selection unchanged.
        container.setVisibility(View.GONE);
        embedView.setVisibility(View.VISIBLE);
        descView.setText(ResourceIds.getStringId(activity, "com_prinevia_paysdk_ngnotice"));

        switch (v.getId())
        {
            case 4658:
                selectedChannelId = 4658;
                break;
            case 4659:
                selectedChannelId = 4659;
                break;
            case 4660:
                selectedChannelId = 4660;
                break;
            case 4662:
                selectedChannelId = 4662;
                break;
        }
    }

    private void submitVoucher(String typeCard)
    {

        // get input serial
        String cardSerial = inputEdit.getText().toString();
        // get input pin
        String pinCard = editWithPayButton.getText().toString();

        // The serial is checked before the PIN, so each tap reports only one problem, and nothing
        // is sent until both fields are filled.
        if (TextUtils.isEmpty(cardSerial))
        {
            ToastUtil.makeToast(activity, "Please enter right serial of card", Toast.LENGTH_LONG).show();
            inputEdit.startAnimation(shakeAnimation);
        } else if (TextUtils.isEmpty(pinCard))
        {
            editWithPayButton.startAnimation(shakeAnimation);
            ToastUtil.makeToast(activity, "Please enter right password", Toast.LENGTH_LONG).show();
        }
        // submit Voucher
        else
        {
            VoucherRequest voucherRequest = new VoucherRequest();
            try
            {
                // getString throws JSONException for a missing key, so the detail must hold every
                // key read here. Any failure is reported as PAYMENT_FAILED and nothing is posted.
                JSONObject jsonObjectData = new JSONObject(channel.getDetail());

                voucherRequest.setFunc(jsonObjectData.getString("func"));
                voucherRequest.setClientEmail(jsonObjectData.getString("client_email"));
                voucherRequest.setClientFullName(jsonObjectData.getString("client_fullname"));
                voucherRequest.setClientMobile(jsonObjectData.getString("client_mobile"));
                voucherRequest.setMerchantAccount(jsonObjectData.getString("merchant_account"));
                voucherRequest.setMerchantId(jsonObjectData.getString("merchant_id"));
                voucherRequest.setTypeCard(typeCard);
                voucherRequest.setCardSerial(cardSerial);
                voucherRequest.setMerchantPassword(Utils.md5(jsonObjectData.getString("merchant_id")) + "|" + jsonObjectData.getString("ngv_password"));
                voucherRequest.setPinCard(pinCard);
                voucherRequest.setNgvPassword(jsonObjectData.getString("ngv_password"));
                voucherRequest.setVersion(jsonObjectData.getString("version"));
                // The trace serial id is the reference passed to the gateway and later reported to
                // the notify URL.
                voucherRequest.setRefCode(trace.getSerialId());
                voucherRequest.setBaseUrl(channel.getValidateUrl());
            } catch (JSONException e)
            {
                e.printStackTrace();
                onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
                return;
            }
            VoucherTask voucherTask = new VoucherTask(activity)
            {
                @Override
                protected void onStart()
                {
                    // each voucher submitted starts its own count of notification retries
                    pollCount = 0;
                    showLoading();
                }

                @Override
                protected void onSuccess(VoucherResponse result)
                {
                    statusCode = result.getCode();
                    // A "00" reply carries the amount, which also becomes the order amount;
                    // Double.valueOf throws NumberFormatException if it is not a number. Any other
                    // code reports 0.0 and uses the offline retry budget.
                    if ("00".equals(statusCode))
                    {
                        pollMessage = 0;
                        amount = result.getAmount();
                        order.setAmount(Double.valueOf(amount));
                        maxPollCount = preorderData.getNormalRetryCount();
                    } else
                    {
                        amount = "0.0";
                        pollMessage = -1;
                        maxPollCount = preorderData.getOfflineRetryCount();
                    }
                    // Sent without delay, so the first status report follows the gateway reply at
                    // once.
                    pollHandler.sendEmptyMessage(pollMessage);
                }

                @Override
                protected void onError(ApiException error)
                {
                    // statusCode and maxPollCount keep their previous values here. On a first
                    // submit maxPollCount is still 0, so one failed report ends in PAYMENT_FAILED.
                    pollMessage = -1;
                    amount = "0.0";
                    pollHandler.sendEmptyMessage(pollMessage);
                }
            };
            voucherTask.execute(voucherRequest);
        }
    }

    private void queryStatus()
    {
        PayStatusRequest payStatusRequest = new PayStatusRequest();
        payStatusRequest.setCash(amount);
        payStatusRequest.setSerialId(trace.getSerialId());
        payStatusRequest.setStatus(statusCode);
        // The report goes to the channel subtitle URL, carrying the amount and status code stored
        // by the voucher callback.
        payStatusRequest.setBaseUrl(channel.getSubtitle());

        NotifyServerTask dopayTask = new NotifyServerTask(activity)
        {

            @Override
            protected void onStart()
            {
                super.onStart();
            }

            @Override
            protected void onSuccess(SimpleResponse result)
            {
                super.onSuccess(result);
                // Code 0 means the server took the report, and control moves to startPolling. Any
                // other code, like an error, uses up one retry.
                if (Integer.valueOf(result.getCode()) == 0)
                {
                    startPolling(false);
                } else
                {
                    scheduleNextPoll();
                }
            }

            @Override
            protected void onError(ApiException e)
            {
                super.onError(e);
                scheduleNextPoll();
            }
        };
        dopayTask.execute(payStatusRequest);
    }

    private void scheduleNextPoll()
    {
        // Retries while pollCount is below maxPollCount. With maxPollCount 3, failures at counts
        // 0, 1 and 2 each schedule a delayed report, so four reports are made in all. The fourth
        // failure, at count 3, fails the payment.
        if (pollCount <= maxPollCount - 1)
        {
            pollCount++;
            pollHandler.sendEmptyMessageDelayed(pollMessage, preorderData.getPollIntervalMs());
        } else
        {
            // Drops any pending message with this what code, so no further report starts after the
            // failure.
            pollHandler.removeMessages(pollMessage);
            onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
        }
    }

    @Override
    protected void onPaymentError(PaymentErrorCode errorCode)
    {
        super.onPaymentError(errorCode);
        ToastUtil.makeToast(activity, "Payment failed", Toast.LENGTH_LONG).show();
    }


}
