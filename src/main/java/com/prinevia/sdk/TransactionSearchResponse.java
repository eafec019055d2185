package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TransactionSearchResponse extends ApiResponse {
	private List<TransactionOrder> orders;

	/**
	 * orders stays null when data has no "list" or an empty one, which the caller shows as "no
	 * records".
	 */
	public TransactionSearchResponse(String raw) throws JSONException {
		super(raw);
		JSONArray list = data.optJSONArray("list");
		if (list != null && list.length() > 0) {
			orders = new ArrayList<TransactionOrder>();
			for (int i = 0; i < list.length(); i++) {
				orders.add(new TransactionOrder(list.getJSONObject(i)));
			}
		}
	}

	public List<TransactionOrder> getOrders() {
		return orders;
	}
}
