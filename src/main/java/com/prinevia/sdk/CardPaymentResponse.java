/*
 * Parses a card payment reply. The numeric "reason_code" becomes the code, and the amount, serial,
 * PIN and other transaction fields are read only when that code is 0. Parse errors are printed and
 * swallowed, so the constructor never throws.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPaymentResponse
{
    private int code = 999; // stays when the reply is not JSON or has no "reason_code"
    private String amount = "0";
    private String serialNo;
    private String pinNo;
    private String mrefId;
    private String merchantId;
    private String orderId;
    private String channel;
    private String transDateTime;
    private String cusId;
    private String gameId;
    private String signature;
    private String cardNo;

    public CardPaymentResponse(String result)
    {
        parse(result);
    }

    public int getCode()
    {
        return code;
    }

    public void parse(String result)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(result);
            // getString throws when "reason_code" is missing, so control jumps to the catch and
            // the code keeps its earlier value.
            String reasonCode = jsonObject.getString("reason_code");
            // Reset before parsing, so a non-numeric reason code such as "E1" leaves 999 even when
            // parse runs again on the same object.
            code = 999;
            try
            {
                code = Integer.parseInt(reasonCode);
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            // A missing key in a code 0 reply throws partway through. The fields read before it
            // stay set, the later ones keep their defaults, and the code stays 0.
            if (code == 0)
            {
                amount = jsonObject.getString("amount");
                serialNo = jsonObject.getString("serial_no");
                pinNo = jsonObject.getString("pin_no");
                mrefId = jsonObject.getString("mref_id");
                merchantId = jsonObject.getString("merchantid");
                orderId = jsonObject.getString("orderid");
                channel = jsonObject.getString("channel");
                transDateTime = jsonObject.getString("transdatetime");
                cusId = jsonObject.getString("cus_id");
                gameId = jsonObject.getString("gameid");
                signature = jsonObject.getString("signature");
                cardNo = jsonObject.getString("cardno");
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
