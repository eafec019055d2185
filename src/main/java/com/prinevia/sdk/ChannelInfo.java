/*
 * Serializable description of one payment channel: ids, display text, URLs, fee, rate, environment
 * and method codes, plus a list of ChannelRule entries. It travels between screens in a Bundle;
 * BasePaymentPage reads it from the "channel" extra. Several fields, such as channelKey,
 * channelSort, priceChange, token, refundUrl, failedUrl, findUrl, returnUrl and channelCheckMark,
 * have only a setter here, so nothing in this class reads them back.
 */
package com.prinevia.sdk;

import com.prinevia.sdk.RuleContainer.ChannelRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChannelInfo implements Serializable {
	private String channelId;
	private String channelName;
	private String channelKey;
	private String title;
	private String remark;
	private int channelSort;
	private int priceChange;
	/**
	 * Int flag read by isActive, which is true only for exactly 1, so the default 0 reads as
	 * inactive; BasePaymentPage treats an active channel as offline payment and uses it to choose
	 * how polling ends.
	 */
	private int active = 0;

	private String logoUrl;
	private String extra;
	private String token;
	private String validateUrl;
	private String paymentUrl;
	private String subtitle;
	private String refundUrl;

	private String failedUrl;
	private String findUrl;
	private String tips;
	private double rate;
	private double fee;
	private int environment;
	private int channelMethod;
	private String detail;
	private String merchantId;
	private String privateKey;
	private String returnUrl;
	private int isCard;
	private int checkType;
	private int channelCheckMark;
	private String channelDesc;

	/**
	 * Starts as an empty list, so addRule can append without a null check; rules keep the order
	 * they were added in and duplicates are kept. getRules returns this same list, so changes made
	 * through it show up here.
	 */
	private List<ChannelRule> rules = new ArrayList<ChannelRule>();

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setChannelKey(String channelKey) {
		this.channelKey = channelKey;
	}

	/**
	 * BasePaymentPage writes the title into its event logs as the channel type.
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setChannelSort(int channelSort) {
		this.channelSort = channelSort;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setPriceChange(int priceChange) {
		this.priceChange = priceChange;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getValidateUrl() {
		return validateUrl;
	}

	public void setValidateUrl(String validateUrl) {
		this.validateUrl = validateUrl;
	}

	public String getPaymentUrl() {
		return paymentUrl;
	}

	public void setPaymentUrl(String paymentUrl) {
		this.paymentUrl = paymentUrl;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setRefundUrl(String refundUrl) {
		this.refundUrl = refundUrl;
	}

	public void setFailedUrl(String failedUrl) {
		this.failedUrl = failedUrl;
	}

	public void setFindUrl(String findUrl) {
		this.findUrl = findUrl;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public int getEnvironment() {
		return environment;
	}

	public void setEnvironment(int environment) {
		this.environment = environment;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	/**
	 * Returns the privateKey field, which is set through setPrivateKey; there is no getter under
	 * the field's own name.
	 */
	public String getSecret() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	public int getChannelMethod() {
		return channelMethod;
	}

	public void setChannelMethod(int channelMethod) {
		this.channelMethod = channelMethod;
	}

	public int getIsCard() {
		return isCard;
	}

	public void setIsCard(int isCard) {
		this.isCard = isCard;
	}

	public void setChannelCheckMark(int channelCheckMark) {
		this.channelCheckMark = channelCheckMark;
	}

	public boolean isActive() {
		return active == 1;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public int getCheckType() {
		return checkType;
	}

	public void setCheckType(int checkType) {
		this.checkType = checkType;
	}

	public void addRule(ChannelRule rule) {
		rules.add(rule);
	}

	public List<ChannelRule> getRules() {
		return rules;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public String getChannelDesc() {
		return channelDesc;
	}

	public void setChannelDesc(String channelDesc) {
		this.channelDesc = channelDesc;
	}
}
