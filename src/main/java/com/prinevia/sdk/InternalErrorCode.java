/*
 * Pairs each internal outcome or failure with a numeric code and a message; only the code has a
 * getter.
 */
package com.prinevia.sdk;

public  enum InternalErrorCode {

	/**
	 * Codes 100 to 102 are the cancel, success and pending outcomes; the failure codes start at
	 * 111.
	 */
	THE_PAYMENT_CANCELD( 100,"The payment Canceld"),
	THE_PAYMENT_FINISHED(101 ,"The payment Succeed"),
	THE_PAYMENT_PENDING(102,"The payment pending"),

	START_MAKE_TRACE_TASK_FAILED(111,"startMakeTraceTask failed due to connection failed"),
	PREPLACEORDERTASK_FAILED( 112,"PrePlaceOrderTask failed due to connection failed"),
	PAYPAL_RESULT_EXTRAS_INVALID(113,"onActivityResult onActivityResult"),
	PAYPAL_VERIFY_PAYMENT_TIME_OUT( 114,"Paypal verify payment time out"),
	VERIFY_ORDER_PRINEVIA_DEAL_PART_PAYMENT(115,"PRINEVIA deal and part payment"),
	/**
	 * Codes do not follow declaration order here: this one is 117, and CONNECTION_FAILED below it
	 * is 116.
	 */
	CHECK_ORDER_FAILED( 117,"check order failed"),
	CONNECTION_FAILED( 116,"no wifi or 2g/3g network connection"),
	BIND_CARD_FAILED(118,"Sing up success but bind card failed"),

	;


	private int code;
	private String message;

	private InternalErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}


}
