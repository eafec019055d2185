/*
 * Describes one saved-card payment call. Setters collect the card, password, channel, serial
 * number, amount and currency, getBaseUrl names the endpoint under apiHost, and getHttpParams
 * turns the fields into form pairs. PaymentStatusTask reads both methods and posts the pairs, so
 * every setter a caller needs must run before the task executes.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreditCardPayRequest extends BaseApi {
    private int type;
    private String cardId;
    private String cardInfo;
    private String password;
    private String channelId;
    private String serialId;
    private double amount;
    private String currency;
    /**
     * Only stored here and read back through getCardSelected; getHttpParams never sends it.
     */
    private boolean cardSelected = false;


    public void setCardSelected(boolean cardSelected) {
        this.cardSelected = cardSelected;
    }

    public boolean getCardSelected() {
        return cardSelected;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String getBaseUrl() {
        return apiHost + "/api/creditCard/brainTreePay.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // type, channelId, serialId, amount, currency and language are added even when null.
        // cardInfo, password and cardId are dropped when null or empty, so a password set to ""
        // sends no "password" key at all.
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(type)));
        if (!TextUtils.isEmpty(cardInfo))
            nameValuePairs.add(new BasicNameValuePair("cardInfo", cardInfo));
        if (!TextUtils.isEmpty(password))
            nameValuePairs.add(new BasicNameValuePair("password", password));
        if (!TextUtils.isEmpty(cardId))
            nameValuePairs.add(new BasicNameValuePair("cardId", cardId));
        nameValuePairs.add(new BasicNameValuePair("channelId", channelId));
        nameValuePairs.add(new BasicNameValuePair("serialId", serialId));
        // String.valueOf(double) formats the amount, so 12.5 is sent as "12.5" and 10 as "10.0".
        nameValuePairs.add(new BasicNameValuePair("amount", String.valueOf(amount)));
        nameValuePairs.add(new BasicNameValuePair("currency", currency));
        // The language comes from Utils at the moment the pairs are built, not from a field.
        nameValuePairs.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return nameValuePairs;
    }
}
