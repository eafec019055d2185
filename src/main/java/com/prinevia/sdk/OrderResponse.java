/*
 * Parses a JSON order reply into read-only fields. The constructor reads code and msg, and only
 * when code is 0 copies the order fields from the nested data object; isSuccess is simply code
 * equal to 0.
 */
package com.prinevia.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderResponse implements Serializable {
    /**
     * Starts at -1, so text that is not JSON at all leaves the reply unsuccessful, while a JSON
     * object with no code key reads as 0 instead.
     */
    private int code = -1;
    private String msg;
    private String orderId;
    private String cpOrderId;
    private String serialId;
    private String currency;
    private double amount;

    public OrderResponse(String json) {
        try {
            JSONObject jso = new JSONObject(json);
            code = jso.optInt("code");
            msg = jso.optString("msg");

            // Only JSONException is caught, so a code 0 reply without a data object fails on the
            // null data and that exception leaves the constructor.
            if (code == 0) {
                JSONObject data = jso.optJSONObject("data");
                orderId = data.optString("orderId");
                cpOrderId = data.optString("cpOrderId");
                serialId = data.optString("serialId");
                currency = data.optString("currency");
                amount = data.optDouble("amount");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCurrency() {
        return this.currency;
    }

    public double getAmount() {
        return this.amount;
    }

    public int getCode() {
        return this.code;
    }

    public String getMsg() {
        return this.msg;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getSerialId() {
        return this.serialId;
    }

    public boolean isSuccess() {
        return this.code == 0;
    }
}
