/*
 * Carries the fields of one voucher card submission and turns them into the parameter list for the
 * base URL set by the caller. Every field is filled through a setter before BaseApi code reads
 * getBaseUrl and getHttpParams. Nothing is checked or defaulted, so unset fields become pairs with
 * null values. The pairs always follow the same order, and the merchant password is derived inside
 * getHttpParams.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VoucherRequest extends BaseApi
{
    private String baseUrl;

    private String func;
    private String version;
    private String merchantId;
    private String merchantAccount;
    private String merchantPassword;
    private String pinCard;
    private String cardSerial;
    private String typeCard;
    private String refCode;
    private String clientFullName;
    private String clientEmail;
    private String clientMobile;
    /**
     * Never sent itself; used only as input to the merchant password.
     */
    private String ngvPassword;

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public void setNgvPassword(String ngvPassword)
    {
        this.ngvPassword = ngvPassword;
    }

    public void setFunc(String func)
    {
        this.func = func;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setMerchantId(String merchantId)
    {
        this.merchantId = merchantId;
    }

    public void setMerchantAccount(String merchantAccount)
    {
        this.merchantAccount = merchantAccount;
    }

    public void setMerchantPassword(String merchantPassword)
    {
        this.merchantPassword = merchantPassword;
    }

    public void setPinCard(String pinCard)
    {
        this.pinCard = pinCard;
    }

    public void setCardSerial(String cardSerial)
    {
        this.cardSerial = cardSerial;
    }

    public void setTypeCard(String typeCard)
    {
        this.typeCard = typeCard;
    }

    public void setRefCode(String refCode)
    {
        this.refCode = refCode;
    }

    public void setClientFullName(String clientFullName)
    {
        this.clientFullName = clientFullName;
    }

    public void setClientEmail(String clientEmail)
    {
        this.clientEmail = clientEmail;
    }

    public void setClientMobile(String clientMobile)
    {
        this.clientMobile = clientMobile;
    }

    @Override
    public String getBaseUrl()
    {
        return baseUrl;
    }

    @Override
    public List<NameValuePair> getHttpParams()
    {
        // Pairs are added in a fixed order, and the list is returned in that order.
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("func", func));
        httpParams.add(new BasicNameValuePair("version", version));
        httpParams.add(new BasicNameValuePair("merchant_id", merchantId));
        httpParams.add(new BasicNameValuePair("merchant_account", merchantAccount));
        // Recomputed on every call as Utils.md5 of merchantId, '|' and ngvPassword; for example,
        // "M1" and "pw" give Utils.md5("M1|pw"). The result is stored in merchantPassword before
        // it is sent, replacing whatever setMerchantPassword held.
        merchantPassword = Utils.md5(merchantId + "|" + ngvPassword);
        httpParams.add(new BasicNameValuePair("merchant_password", merchantPassword));
        // The PIN and serial are sent as entered, with no trimming.
        httpParams.add(new BasicNameValuePair("pin_card", pinCard));
        httpParams.add(new BasicNameValuePair("card_serial", cardSerial));
        httpParams.add(new BasicNameValuePair("type_card", typeCard));
        httpParams.add(new BasicNameValuePair("ref_code", refCode));
        httpParams.add(new BasicNameValuePair("client_fullname", clientFullName));
        httpParams.add(new BasicNameValuePair("client_email", clientEmail));
        httpParams.add(new BasicNameValuePair("client_mobile", clientMobile));
        return httpParams;
    }
}
