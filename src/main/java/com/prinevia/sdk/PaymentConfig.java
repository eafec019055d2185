/*
 * Serializable payment settings: balance, rate and fee, currencies, user details, log level, the
 * int flags tempUser, question and combination, and the polling limits that
 * BasePaymentPage.startPolling reads. realAmount, userType, accountId, cpOrderId and merchantType
 * have only setters, so nothing in this class reads them back.
 */
package com.prinevia.sdk;

import java.io.Serializable;

public class PaymentConfig implements Serializable {
	private double balance;
	private double rate;
	private double fee;
	private double realAmount;
	private double receivableAmount;
	private String currency;
	private String localCurrency;
	private int stateCode;
	/**
	 * BasePaymentPage sends this as the order id when it queries and puts it in its results as
	 * cyOrderId.
	 */
	private String channelName;
	
	/**
	 * The int flags tempUser, question and combination read as true only when exactly 1, so the
	 * default 0 means false.
	 */
	private int tempUser;
	private int userType;
	private String cyUserId;
	private String accountId;
	private String userName;
	
	private int combinationToken;
	private String cpOrderId;
	private String serviceUrl;
	
	/**
	 * Defaults used when no setter runs: 6 polls normally, 3 when startPolling is told of a
	 * timeout, and 3000 ms between one result and the next poll. With these, a timed-out payment
	 * stops after 3 query messages, with about 6 s of waiting spread between them.
	 */
	private int normalRetryCount = 6;
	private int offlineRetryCount = 3;
	/**
	 * In milliseconds; a value of 0 polls again as soon as each result arrives.
	 */
	private long pollIntervalMs = 3000;
	
	/**
	 * Defaults to 3 and is only stored and returned here.
	 */
	private int logLevel = 3;
	private int question = 0;
	
	private int merchantType = 0;
	private int combination = 0;

	public void setNormalRetryCount(int normalRetryCount) {
		this.normalRetryCount = normalRetryCount;
	}

	public int getNormalRetryCount() {
		return normalRetryCount;
	}

	public void setOfflineRetryCount(int offlineRetryCount) {
		this.offlineRetryCount = offlineRetryCount;
	}

	public int getOfflineRetryCount() {
		return offlineRetryCount;
	}

	public long getPollIntervalMs() {
		return pollIntervalMs;
	}

	public void setPollIntervalMs(long pollIntervalMs) {
		this.pollIntervalMs = pollIntervalMs;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public int getCombinationToken() {
		return combinationToken;
	}

	public void setCombinationToken(int combinationToken) {
		this.combinationToken = combinationToken;
	}

	public boolean isCombination() {
		return combination == 1;
	}

	public void setCombination(int combination) {
		this.combination = combination;
	}

	public void setMerchantType(int merchantType) {
		this.merchantType = merchantType;
	}

	public boolean isQuestion() {
		return question == 1;
	}

	public void setQuestion(int question) {
		this.question = question;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return this.userName;
	}

	public boolean isTempUser() {
		return tempUser == 1;
	}

	public void setTempUser(int tempUser) {
		this.tempUser = tempUser;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getLocalCurrency() {
		return localCurrency;
	}

	public void setLocalCurrency(String localCurrency) {
		this.localCurrency = localCurrency;
	}

	public double getReceivableAmount() {
		return receivableAmount;
	}

	public void setReceivableAmount(double receivableAmount) {
		this.receivableAmount = receivableAmount;
	}

	public void setRealAmount(double amount) {
		this.realAmount = amount;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getCyUserId() {
		return cyUserId;
	}

	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
