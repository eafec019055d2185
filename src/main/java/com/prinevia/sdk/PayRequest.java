/*
 * Holds the fields of a payment request and turns them into HTTP parameters; unlike the other
 * request classes, its endpoint is not built from apiHost but supplied by the caller.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PayRequest extends BaseApi {
    private String serialId;
    private String channelId;
    private String countryCode;
    private String amount;
    /**
     * mnc and mcc start empty, so those parameters are present even when their setters are never
     * called; the other fields stay null until set.
     */
    private String mnc = "";
    private String mcc = "";
    private String baseUrl;

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    @Override
    public String getBaseUrl() {
        // Returns null until setBaseUrl is called, so the caller must set it for the endpoint to
        // be known.
        return baseUrl;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // Parameters are added in a fixed order, channelId through serialId, with the current
        // language appended last.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("channelId", channelId));
        params.add(new BasicNameValuePair("countryCode", countryCode));
        params.add(new BasicNameValuePair("amount", amount));
        params.add(new BasicNameValuePair("mnc", mnc));
        params.add(new BasicNameValuePair("mcc", mcc));
        params.add(new BasicNameValuePair("serialId", serialId));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
