/*
 * Plain holder for an amount and a count, both starting at 0; label starts empty and has no
 * accessors.
 */
package com.prinevia.sdk;

public class Amount {
	private double amount = 0;
	private int count = 0;
	private String label = "";
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	
}
