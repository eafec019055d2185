/*
 * Holds the fields of one card or PIN payment and turns them into the query parameters for the
 * verify URL given at construction. Callers fill it through the setters, and then BaseApi code
 * reads getBaseUrl and getHttpParams. setChannel must be called first, because getHttpParams
 * compares the channel name. merchantId, refId and secret together form the signature.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CardPaymentRequest extends BaseApi
{
    /**
     * Fixed at construction; no setter changes it.
     */
    private String baseUrl;

    // request params
    private String fieldName;
    private String fieldValue;
    private String merchantId;
    private String refId;
    private String gameId;
    private String cusId;
    private String channel;
    private String serialNo;
    private String cardOrPin;
    private String backUrl;

    private String secret;

    public CardPaymentRequest(String verifyUrl)
    {
        baseUrl = verifyUrl;
    }

    @Override
    public String getBaseUrl()
    {
        return baseUrl;
    }

    @Override
    public List<NameValuePair> getHttpParams()
    {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();

        httpParams.add(new BasicNameValuePair(fieldName, fieldValue));
        httpParams.add(new BasicNameValuePair("merchantid", merchantId));
        httpParams.add(new BasicNameValuePair("mref_id", refId));
        httpParams.add(new BasicNameValuePair("gameid", gameId));
        httpParams.add(new BasicNameValuePair("cus_id", cusId));
        httpParams.add(new BasicNameValuePair("channel", channel));
        httpParams.add(new BasicNameValuePair("language", Utils.getLanguage()));
        // serial_no is optional: a null or empty serial leaves the pair out entirely.
        if (!TextUtils.isEmpty(serialNo))
        {
            httpParams.add(new BasicNameValuePair("serial_no", serialNo));
        }
        // Only the "12call" channel sends the entered value as cardno; every other channel sends
        // the same value as pin_no. A null channel makes this call throw NullPointerException.
        if (channel.equals("12call"))
        {
            httpParams.add(new BasicNameValuePair("cardno", cardOrPin));
        } else
        {
            httpParams.add(new BasicNameValuePair("pin_no", cardOrPin));
        }
        httpParams.add(new BasicNameValuePair("back_url", backUrl));

        // The signature input is a plain concatenation with no separators. For example, merchantId
        // "M1", refId "R7" and secret "k" give Utils.md5("M1R7k"), and a null field is joined as
        // the text "null". The secret is used only here and is never sent as a parameter.
        String message = merchantId + refId + secret;
        String signature = Utils.md5(message);
        httpParams.add(new BasicNameValuePair("signature", signature));

        return httpParams;
    }

    public void setMerchantId(String merchantId)
    {
        this.merchantId = merchantId;
    }

    public void setRefId(String tradeId)
    {
        this.refId = tradeId;
    }

    public void setGameId(String gameId)
    {
        this.gameId = gameId;
    }

    public void setCusId(String cusId)
    {
        this.cusId = cusId;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public void setSerialNo(String serialNo)
    {
        this.serialNo = serialNo;
    }

    public void setCardOrPin(String cardOrPin)
    {
        this.cardOrPin = cardOrPin;
    }

    public void setBackUrl(String backUrl)
    {
        this.backUrl = backUrl;
    }

    public void setExtraParam(String key, String value)
    {
        this.fieldName = key;
        this.fieldValue = value;
    }

    public void setSecret(String secret)
    {
        this.secret = secret;
    }
}
