/*
 * Parses the JSON reply of the channels call into amounts, a currency and a PriceDetail. The
 * PriceDetail holds groups of payment channels, filled in by the constructor through parse.
 * Getters only read the fields set during parsing; nothing is fetched later.
 */
package com.prinevia.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelResponse implements Serializable {

	private PriceDetail channelContainer;
	private double receivableAmount;
	private double cyd;
	private String currency;
	private int code;
	private String msg;

	/**
	 * Starts at 0.0 and stays there when parse returns early for a nonzero code.
	 */
	private double cyTokenAmount = 0.0;


	public PriceDetail getChannelContainer() {
		return channelContainer;
	}

	public double getReceivableAmount() {
		return receivableAmount;
	}

	public double getCyd() {
		return cyd;
	}

	public String getCurrency() {
		return currency;
	}

	public double getCyTokenAmount() {
		return cyTokenAmount;
	}


	public ChannelResponse(String content) throws JSONException {
		parse(content);
	}

	private void parse(String content) throws JSONException{
		JSONObject remoteResponse = new JSONObject(content);
		code = remoteResponse.optInt("code");
		msg = remoteResponse.optString("msg");

		// Any nonzero code stops parsing, leaving channelContainer and currency null and the
		// amounts at zero, so callers should check for that before reading them.
		if (code != 0) {
			return;
		}

		JSONObject data = remoteResponse.optJSONObject("data");

		// optDouble yields NaN when the key is missing, so a missing amount shows up as NaN rather
		// than 0.
		receivableAmount = data.optDouble("receivableAmount");
		this.cyd			 = data.optDouble("CYD");
		this.cyTokenAmount   = data.optDouble("cyTokenAmount");
		this.currency		 = data.optString("currency");

		channelContainer = new PriceDetail(); 
		JSONObject channelDetail = data.optJSONObject("channelContainer");
		channelContainer.setCountry(channelDetail.optString("country"));
		channelContainer.setCountryStyle(channelDetail.optInt("countryStyle"));
		channelContainer.setCurrency(channelDetail.optString("currency"));
		channelContainer.setAmount(channelDetail.optDouble("price"));
		
		// The JSON keys "categorys", "categorId" and, below, "priceChage" are spelled as the
		// parser expects them; changing the spelling would make those values read as defaults.
		JSONArray categories = channelDetail.optJSONArray("categorys");
		List<ChannelGroup> groups = new ArrayList<ChannelGroup>();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject categoryJson = categories.optJSONObject(i);
			ChannelGroup group = new ChannelGroup();
			group.setCategoryId(categoryJson.optInt("categorId"));
			group.setName(categoryJson.optString("categoryName"));
			group.setCategorySort(categoryJson.optInt("categorySort"));
			group.setCategoryType(categoryJson.optInt("categoryType"));
			// Only categories whose type is 2 become groups; any other category, and its channels,
			// is dropped, so the group list can be shorter than the JSON array.
			if (group.getCategoryType() == 2) {
				JSONArray channelsJson = categoryJson.optJSONArray("channels");
				List<ChannelInfo> channels = new ArrayList<ChannelInfo>();
				for (int j = 0; j < channelsJson.length(); j++) {
					JSONObject channelJson = channelsJson.optJSONObject(j);
					ChannelInfo channel = new ChannelInfo();
					channel.setChannelCheckMark(channelJson.optInt("channelCheckMark"));
					// Several JSON keys feed setters with different names: channelDesc to token,
					// channelType to title, other to detail, notifyUrl to subtitle, price to rate,
					// pricePointId to remark, publicKey to extra and isOffline to active.
					channel.setToken(channelJson.optString("channelDesc"));
					channel.setChannelId(channelJson.optString("channelId"));
					channel.setChannelKey(channelJson.optString("channelKey"));
					channel.setChannelMethod(channelJson.optInt("channelMethod"));
					channel.setChannelName(channelJson.optString("channelName"));
					channel.setChannelSort(channelJson.optInt("channelSort"));
					channel.setTitle(channelJson.optString("channelType"));
					channel.setEnvironment(channelJson.optInt("environment"));
					channel.setFailedUrl(channelJson.optString("failedUrl"));
					channel.setFindUrl(channelJson.optString("findUrl"));
					channel.setIsCard(channelJson.optInt("isCard"));
					channel.setLogoUrl(channelJson.optString("logoUrl"));
					channel.setMerchantId(channelJson.optString("merchantId"));
					channel.setDetail(channelJson.optString("other"));
					channel.setPaymentUrl(channelJson.optString("paymentUrl"));
					channel.setSubtitle(channelJson.optString("notifyUrl"));
					channel.setRate(channelJson.optDouble("price"));
					channel.setPriceChange(channelJson.optInt("priceChage"));
					channel.setRemark(channelJson.optString("pricePointId"));
					channel.setPrivateKey(channelJson.optString("privateKey"));
					channel.setExtra(channelJson.optString("publicKey"));
					channel.setRefundUrl(channelJson.optString("refundUrl"));
					channel.setReturnUrl(channelJson.optString("returnUrl"));
					channel.setValidateUrl(channelJson.optString("validateUrl"));
					channel.setActive(channelJson.optInt("isOffline"));
					channel.setTips(channelJson.optString("tips"));
					channel.setCheckType(channelJson.optInt("checkType"));
					channels.add(channel);
				}
				group.setChannels(channels);
				groups.add(group);
			}
		}
		channelContainer.setGroups(groups);
	}
}
