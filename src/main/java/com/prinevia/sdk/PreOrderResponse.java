/*
 * Turns the pre-order JSON reply into a PaymentConfig with account, amount and polling settings
 * and a PriceDetail with country, price and channel groups. The constructor hands the text to
 * parseJson, which sets code and msg and then, for code 0, builds the two objects from the
 * top-level keys data and channelContainer. Categories are filtered while they are parsed, so the
 * resulting group list holds only one category type.
 */
package com.prinevia.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pre-order result holding user settings and the channel list. Both are filled only when code is 0.
 */
public class PreOrderResponse implements Serializable {

    /**
     * Also 0 when the reply has no code key, which sends parsing into the code 0 branch.
     */
    private int code;
    private String msg;
    private PaymentConfig userInfo;
	private PriceDetail channelContainer;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public PaymentConfig getUserInfo() {
        return userInfo;
    }

	public PriceDetail getChannelContainer(){
		return channelContainer;
	}

    /**
     * Throws if the text is not a JSON object at all. Absent keys fall back to 0, "" or NaN, and
     * an absent category array to an empty list; but a code 0 reply without "data" or
     * "channelContainer" throws a NullPointerException, which fails the pre-order task.
     */
    public PreOrderResponse(String json) throws JSONException {
        parseJson(json);
    }

    /**
     * Leaves code at 0 and every other field null; nothing is parsed.
     */
    public PreOrderResponse() {

    }

    private void parseJson(String json) throws JSONException {
        JSONObject jso = new JSONObject(json);

        code = jso.optInt("code");
        msg = jso.optString("msg");

        if (code == 0) {
            JSONObject data = jso.optJSONObject("data");

            // JSON keys and setters do not always share a name: orderId goes to setChannelName,
            // cyToken to setFee and publicKey to setServiceUrl. This mapping is the only place
            // that records which key feeds which setting.
            userInfo = new PaymentConfig();
            userInfo.setAccountId(data.optString("accountId"));
            userInfo.setCpOrderId(data.optString("cpOrderId"));
            userInfo.setCyUserId(data.optString("cyUserId"));
            userInfo.setChannelName(data.optString("orderId"));
            // optDouble yields NaN for an absent key, so a missing amount or localAmount appears
            // as NaN, not 0.
            userInfo.setReceivableAmount(data.optDouble("amount"));
            userInfo.setRealAmount(data.optDouble("localAmount"));
            userInfo.setCurrency(data.optString("currency"));
            userInfo.setLocalCurrency(data.optString("localCurency"));
            userInfo.setFee(data.optDouble("cyToken"));
            userInfo.setRate(data.optDouble("CYD"));
            userInfo.setStateCode(data.optInt("appType"));
            userInfo.setLogLevel(data.optInt("sdk_log_level"));
            userInfo.setNormalRetryCount(data.optInt("sdk_success_query_times"));
            userInfo.setOfflineRetryCount(data.optInt("sdk_fail_query_times"));
            // Read with optLong, so an absent key gives 0.
            userInfo.setPollIntervalMs(data.optLong("sdk_query_time_period"));
            userInfo.setUserType(data.optInt("userType"));
            userInfo.setTempUser(data.optInt("isTemp"));
            userInfo.setUserName(data.optString("userName"));
            userInfo.setServiceUrl(data.optString("publicKey"));
            userInfo.setQuestion(data.optInt("isQuestion"));
            userInfo.setMerchantType(data.optInt("merchantType"));
            userInfo.setBalance(data.optDouble("cyTokenAmount"));
            userInfo.setCombination(data.optInt("isCombination"));
            userInfo.setCombinationToken(data.optInt("combinationToken"));

	        channelContainer = new PriceDetail();
	        // Read from the top level of the reply, beside data rather than inside it.
	        JSONObject channelData = jso.optJSONObject("channelContainer");
	        channelContainer.setCountry(channelData.optString("country"));
	        channelContainer.setCountryStyle(channelData.optInt("countryStyle"));
	        channelContainer.setCurrency(channelData.optString("currency"));
	        channelContainer.setAmount(channelData.optDouble("price"));

	        JSONArray categorys = channelData.optJSONArray("categorys");
	        // With no categorys array the loop runs zero times and the group list ends up empty.
	        if (categorys == null)
		        categorys = new JSONArray();
	        List<ChannelGroup> categoryList = new ArrayList<ChannelGroup>();
	        for (int i = 0; i < categorys.length(); i++) {
		        // optJSONObject returns null for an element that is not an object, and the reads
		        // that follow would then throw.
		        JSONObject categoryJo = categorys.optJSONObject(i);
		        ChannelGroup category = new ChannelGroup();

		        category.setCategoryId(categoryJo.optInt("categorId"));
		        category.setName(categoryJo.optString("categoryName"));
		        category.setCategorySort(categoryJo.optInt("categorySort"));
		        category.setCategoryType(categoryJo.optInt("categoryType"));

		        // Only categoryType 2 is kept, and other categories are parsed and then dropped.
		        // Example: types 2, 1, 2 give a list of two groups in reply order.
		        if (category.getCategoryType() == 2) {
			        // A type 2 category without a channels array throws below, because channels is
			        // then null.
			        JSONArray channels = categoryJo.optJSONArray("channels");
			        List<ChannelInfo> channelList = new ArrayList<ChannelInfo>();
			        for (int j = 0; j < channels.length(); j++) {
				        JSONObject channelJo = channels.optJSONObject(j);
				        ChannelInfo channel = new ChannelInfo();

                        channel.setChannelCheckMark(channelJo.optInt("channelCheckMark"));
				        // Several channel keys go to setters with different names: channelDesc to
				        // setToken, channelType to setTitle, other to setDetail, notifyUrl to
				        // setSubtitle, pricePointId to setRemark and publicKey to setExtra.
				        channel.setToken(channelJo.optString("channelDesc"));
				        channel.setChannelId(channelJo.optString("channelId"));
				        channel.setChannelKey(channelJo.optString("channelKey"));
				        channel.setChannelMethod(channelJo.optInt("channelMethod"));
				        channel.setChannelName(channelJo.optString("channelName"));
				        channel.setChannelSort(channelJo.optInt("channelSort"));
				        channel.setTitle(channelJo.optString("channelType"));
				        channel.setEnvironment(channelJo.optInt("environment"));
				        channel.setFailedUrl(channelJo.optString("failedUrl"));
				        channel.setFindUrl(channelJo.optString("findUrl"));
				        channel.setIsCard(channelJo.optInt("isCard"));
				        channel.setLogoUrl(channelJo.optString("logoUrl"));
				        channel.setMerchantId(channelJo.optString("merchantId"));
				        channel.setDetail(channelJo.optString("other"));
				        channel.setPaymentUrl(channelJo.optString("paymentUrl"));
				        channel.setSubtitle(channelJo.optString("notifyUrl"));
				        channel.setRate(channelJo.optDouble("price"));
				        channel.setPriceChange(channelJo.optInt("priceChage"));
				        channel.setRemark(channelJo.optString("pricePointId"));
				        channel.setPrivateKey(channelJo.optString("privateKey"));
				        channel.setExtra(channelJo.optString("publicKey"));
				        channel.setRefundUrl(channelJo.optString("refundUrl"));
				        channel.setReturnUrl(channelJo.optString("returnUrl"));
				        channel.setValidateUrl(channelJo.optString("validateUrl"));
				        // isOffline is passed to setActive as it is, with no inversion.
				        channel.setActive(channelJo.optInt("isOffline"));
				        channel.setTips(channelJo.optString("tips"));
				        channel.setCheckType(channelJo.optInt("checkType"));

				        channelList.add(channel);
			        }
			        category.setChannels(channelList);

			        categoryList.add(category);
		        }
	        }
	        // Set even when no group is kept, so for code 0 the groups are an empty list, not
	        // null.
	        channelContainer.setGroups(categoryList);
        }
    }
}
