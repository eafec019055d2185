package com.prinevia.sdk;

import com.prinevia.paysdk.PaymentState;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's order status codes (OrderInfo and PaymentStatusResponse "status") and the payment
 * states they stand for. A code with no entry means the order is not final yet.
 */
public final class PaymentStates {
	public static final Map<Integer, PaymentState> stateMap = new HashMap<Integer, PaymentState>();

	static {
		stateMap.put(0, PaymentState.STATUS_PROCESSING);
		stateMap.put(1, PaymentState.STATUS_PART);
		stateMap.put(2, PaymentState.STATUS_FULL);
		stateMap.put(3, PaymentState.STATUS_EXCESS);
		stateMap.put(4, PaymentState.STATUS_REFUND);
		stateMap.put(5, PaymentState.STATUS_CHARGE_BACK);
	}
}
