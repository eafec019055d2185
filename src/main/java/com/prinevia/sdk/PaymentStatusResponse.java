/*
 * Wraps the payment endpoint's JSON reply. The constructor keeps the raw text and, when it is
 * non-empty, reads top-level "code" and "msg" plus status, user and consume fields from "data".
 * Callers use getCode, getMessage and isPaymentSuccess, which maps status through
 * PaymentStates.stateMap.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.PaymentState;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStatusResponse {
    /**
     userName	String
     consumeStatus	int
     status	int	支付状态
     cyUserId	String	Cy账号
     */
    private int code = -1;
    /**
     * code stays -1 for a null or empty reply, and for text that fails to parse; parsed JSON
     * without "code" gives 0.
     */
    private String userName;
    private String cyUserId;
    private int status;
    private int consumeStatus;
    private String message;
    private String rawResponse;

    public PaymentStatusResponse(String json) {
        this.rawResponse = json;
        if (!TextUtils.isEmpty(json)) {
            parseResponse(json);
        }
    }

    public String getCyUserId() {
        // The literal text "null" counts as absent, so both it and empty give "".
        if (TextUtils.isEmpty(cyUserId) || cyUserId.equals("null"))
            return "";
        return cyUserId;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public PaymentState getPaymentState() {
        // A status missing from stateMap gives null, which isPaymentSuccess treats as failure.
        return PaymentStates.stateMap.get(status);
    }

    public boolean isPaymentSuccess() {
        PaymentState state = getPaymentState();
        // Only the excess, full and part states count as success.
        return state == PaymentState.STATUS_EXCESS ||
                state == PaymentState.STATUS_FULL ||
                state == PaymentState.STATUS_PART;
    }

    private void parseResponse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            code = jsonObject.optInt("code");
            JSONObject data = jsonObject.optJSONObject("data");
            // A missing or non-object "data" becomes empty, so status and consumeStatus read 0 and
            // the names read "".
            if (data == null)
                data = new JSONObject();
            status = data.optInt("status");
            userName = data.optString("userName");
            cyUserId = data.optString("cyUserId");
            consumeStatus = data.optInt("consumeStatus");
            // msg is read from the top level, not from "data"; when absent it is "".
            message = jsonObject.optString("msg");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
