package com.prinevia.paysdk;

/**
 * The state of a paid or pending order, as the server reports it (see PaymentStates).
 */
public enum PaymentState {
	STATUS_PROCESSING, STATUS_PART, STATUS_FULL, STATUS_EXCESS, STATUS_REFUND, STATUS_CHARGE_BACK
}
