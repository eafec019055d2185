/*
 * A serializable bean of plain getters and setters for one price row. Each string field stays
 * null, and the amount stays 0, until its setter runs.
 */
package com.prinevia.bean;

import java.io.Serializable;

/**
 * One row of an order's price list: the amount and currency asked in one country.
 */
public class Price implements Serializable {
	/**
	 * Fixed serial version, so serialized rows keep matching this class while its fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String country;
	private String currency;
	private double amount;
	private String productName;

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
}
