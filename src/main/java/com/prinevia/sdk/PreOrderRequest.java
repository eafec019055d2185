/*
 * Gathers the fields of a pre-order through setters and turns them into form pairs for the
 * preorder endpoint under the inherited apiHost. The sign pair is whatever setSign stored, so
 * callers run buildSign with the secret key and pass its result to setSign before getHttpParams
 * reads that field. buildSign and getHttpParams each read oid from EventTracker when they are
 * called, so that id must stay the same between the two calls or the request carries a sign made
 * over a different oid.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 订单预下单请求
 */
public class PreOrderRequest extends BaseApi {
    /**
     * Defaults to the empty string, so the cpUserId pair is never null when setCpUserId is not
     * called.
     */
    private String cpUserId = "";
    private String appId;
    private String countryCode;
    private String currency;
    private int deviceType;
    /**
     * 0 by default; only the value 1 adds the four token pairs in getHttpParams, and any other
     * value leaves them out.
     */
    private int chargeType = 0;
    private String cpOrderId;
    private double receivableAmount;
    private int partPay;
    private String productName;
    private String deviceDetail;
    private String cpOrderTime;
    private String clientOrderTime;
    private String productDetail;
    private int isCpDeal;
    private String to;
    private String sign;
    private String version;
    private String sdkVersion;
    private String timeZone;

    /**
     * cyToken, isCard and cytokenSetId are sent only when chargeType is 1; otherwise their setters
     * have no effect on the request.
     */
    private int cyToken;
    private int isCard;
    private int cytokenSetId;
    private String phoneNum;
    private String payChannelId;
    /**
     * Sent as text; it is 128 unless setLogoSize changes it.
     */
    private int logoSize = 128;

    public void setChargeType(int chargeType){
        this.chargeType = chargeType;
    }
    public void setCyToken(int cyToken){
        this.cyToken = cyToken;
    }
    public void setIsCard(int isCard){
        this.isCard = isCard;
    }
    public void setCytokenSetId(int cytokenSetId){
        this.cytokenSetId = cytokenSetId;
    }
    public void setPhoneNum(String phoneNum){
        this.phoneNum = phoneNum;
    }

    @Override
    public String getBaseUrl() {
        // The path is appended to the inherited apiHost with no separator, so an apiHost ending in
        // a slash gives a doubled slash.
        return apiHost + "/api/order/preorder.htm";
    }

    public void setCpUserId(String cpUserId) {
        this.cpUserId = cpUserId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setReceivableAmount(double receivableAmount) {
        this.receivableAmount = receivableAmount;
    }

    public void setPartPay(int partPay) {
        this.partPay = partPay;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setDeviceDetail(String deviceDetail) {
        this.deviceDetail = deviceDetail;
    }

    public void setCpOrderTime(String cpOrderTime) {
        this.cpOrderTime = cpOrderTime;
    }

    public void setClientOrderTime(String clientOrderTime) {
        this.clientOrderTime = clientOrderTime;
    }

    public void setPayChannelId(String payChannelId) {
        this.payChannelId = payChannelId;
    }

    public void setProductDetail(String productDetail) {
        this.productDetail = productDetail;
    }

    public void setIsCpDeal(int isCpDeal) {
        this.isCpDeal = isCpDeal;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * The signed text is six key=value pairs in this fixed order joined with "&", with the secret
     * key appended with no separator. Example:
     * "appId=a1&cpOrderId=o9&receivableAmount=9.99&currency=USD&countryCode=US&oid=x" followed by
     * the key, then MD5. Reordering or renaming any pair changes the digest.
     */
    public String buildSign(String cpSecretKey) {
        // An unset String field is appended as the four letters null, and that text is what gets
        // hashed.
        StringBuffer buffer = new StringBuffer();

        buffer.append("appId=").append(this.appId);
        buffer.append("&cpOrderId=").append(this.cpOrderId);
        // Appending a double gives the same text as the receivableAmount pair, so 9.99 becomes
        // 9.99 and 10 becomes 10.0 in both the sign and the sent amount.
        buffer.append("&receivableAmount=").append(this.receivableAmount);
        buffer.append("&currency=").append(this.currency);
        buffer.append("&countryCode=").append(this.countryCode);
        buffer.append("&oid=").append(EventTracker.getInstance().operateId);
        // The secret key goes only into the hashed text, never into the form pairs.
        buffer.append(cpSecretKey);

        return Utils.md5(buffer.toString());
    }

    public void setLogoSize(int logoSize) {
        this.logoSize = logoSize;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("cpUserId", this.cpUserId));
        data.add(new BasicNameValuePair("appId", this.appId));
        data.add(new BasicNameValuePair("countryCode", this.countryCode));
        data.add(new BasicNameValuePair("currency", this.currency));
        // Numeric fields are sent as decimal text, so an unset deviceType is sent as 0 rather than
        // left out.
        data.add(new BasicNameValuePair("deviceType", "" + this.deviceType));
        data.add(new BasicNameValuePair("cpOrderId", this.cpOrderId));
        data.add(new BasicNameValuePair("receivableAmount", "" + this.receivableAmount));
        data.add(new BasicNameValuePair("partPay", "" + this.partPay));
        data.add(new BasicNameValuePair("productName", this.productName));
        data.add(new BasicNameValuePair("deviceDetail", this.deviceDetail));
        data.add(new BasicNameValuePair("cpOrderTime", this.cpOrderTime));
        data.add(new BasicNameValuePair("clientOrderTime", this.clientOrderTime));
        data.add(new BasicNameValuePair("language", Utils.getLanguage()));
        data.add(new BasicNameValuePair("productDetail", this.productDetail));
        data.add(new BasicNameValuePair("isCpDeal", "" + this.isCpDeal));
        data.add(new BasicNameValuePair("to", this.to));
        // oid is read from EventTracker again here, and it matches the signed oid only if nothing
        // changed it after buildSign.
        data.add(new BasicNameValuePair("oid", EventTracker.getInstance().operateId));
        data.add(new BasicNameValuePair("sign", this.sign));
        data.add(new BasicNameValuePair("version", this.version));
        data.add(new BasicNameValuePair("sdkVersion", this.sdkVersion));
        data.add(new BasicNameValuePair("timeZone", this.timeZone));
        data.add(new BasicNameValuePair("logoSize", String.valueOf(this.logoSize)));

        // TextUtils.isEmpty is true for both null and the empty string, so the pair is added only
        // for a non-empty number.
        if (!TextUtils.isEmpty(phoneNum)) {
            data.add(new BasicNameValuePair("phoneNum", phoneNum));
        }
        // Example: chargeType 1 with cyToken 5 adds cyToken=5, chargeType=1, isCard and
        // cytokenSetId, while chargeType 0 sends no chargeType pair at all.
        if(chargeType == 1){
            data.add(new BasicNameValuePair("cyToken", String.valueOf(cyToken)));
            data.add(new BasicNameValuePair("chargeType", String.valueOf(chargeType)));
            data.add(new BasicNameValuePair("isCard", String.valueOf(isCard)));
            data.add(new BasicNameValuePair("cytokenSetId", String.valueOf(cytokenSetId)));
        }
        return data;
    }
}
