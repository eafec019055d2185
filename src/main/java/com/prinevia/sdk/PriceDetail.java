package com.prinevia.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * Currency, product name, amount, country style and channel groups for a price. groups is null
 * until set, and countryStyle has only a setter.
 */
public class PriceDetail implements Serializable {
	private String country;
	private String currency;
	private String productName;
	private double amount;
	private int countryStyle;
	private List<ChannelGroup> groups;
	
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCurrency() {
		return currency;
	}

	public void setGroups(List<ChannelGroup> groups) {
		this.groups = groups;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setCountryStyle(int countryStyle) {
		this.countryStyle = countryStyle;
	}

	public List<ChannelGroup> getGroups() {
		return groups;
	}
}
