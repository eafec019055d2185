package com.prinevia.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The top-up channel list: the channels of the container's first category, the token packs of
 * channels that have none of their own, and the country and currency the packs are priced in. A
 * reply whose code is not 0 leaves the group null.
 */
public class RuleContainer implements Serializable {
	private ChannelGroup channelGroup;
	private List<ChannelRule> rules;
	private String currency;
	private String country;

	public RuleContainer(String json) throws JSONException {
		JSONObject response = new JSONObject(json);
		if (response.optInt("code") != 0) {
			return;
		}
		JSONObject data = response.getJSONObject("data");
		country = data.optString("country");
		currency = data.optString("currency");
		rules = parseRules(data);
		JSONObject category = data.getJSONObject("channelContainer").getJSONArray("categorys").getJSONObject(0);
		List<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		JSONArray channelsJson = category.getJSONArray("channels");
		for (int i = 0; i < channelsJson.length(); i++) {
			JSONObject channelJson = channelsJson.getJSONObject(i);
			ChannelInfo channel = new ChannelInfo();
			channel.setChannelId(channelJson.optString("channelId"));
			channel.setTitle(channelJson.optString("channelType"));
			channel.setChannelName(channelJson.optString("channelName"));
			channel.setLogoUrl(channelJson.optString("logoUrl"));
			channel.setIsCard(channelJson.optInt("isCard"));
			for (ChannelRule rule : parseRules(channelJson)) {
				channel.addRule(rule);
			}
			channels.add(channel);
		}
		channelGroup = new ChannelGroup();
		channelGroup.setName(category.optString("categoryName"));
		channelGroup.setChannels(channels);
	}

	private static List<ChannelRule> parseRules(JSONObject json) throws JSONException {
		List<ChannelRule> list = new ArrayList<ChannelRule>();
		JSONArray rulesJson = json.optJSONArray("rules");
		for (int i = 0; rulesJson != null && i < rulesJson.length(); i++) {
			JSONObject ruleJson = rulesJson.getJSONObject(i);
			ChannelRule rule = new ChannelRule();
			rule.tokenCount = ruleJson.optInt("tokenCount");
			rule.price = ruleJson.optDouble("price");
			rule.tokenSetId = ruleJson.optInt("tokenSetId");
			list.add(rule);
		}
		return list;
	}

	public ChannelGroup getChannelGroup() {
		return channelGroup;
	}

	public List<ChannelRule> getRules() {
		return rules;
	}

	public String getCurrency() {
		return currency;
	}

	public String getCountry() {
		return country;
	}

	/**
	 * One token pack: how many tokens it gives, what it costs and the server's id for it.
	 */
	public static class ChannelRule implements Serializable {
		private int tokenCount;
		private double price;
		private int tokenSetId;

		public int getTokenCount() {
			return tokenCount;
		}

		public double getPrice() {
			return price;
		}

		public int getTokenSetId() {
			return tokenSetId;
		}
	}
}
