package com.prinevia.errorcode;

import com.prinevia.sdk.InternalErrorCode;

public enum PaymentErrorCode {
    USER_CANCELED, //用户取消
    OFFER_WALL_PAYMENT,
    PRE_PLACE_ORDER_FAILED, //预下单失败
    PAYMENT_FAILED, //支付失败
    PAYMENT_SERVER_ERROR, //支付服务器错误
    PAYMENT_UNCONSUMED,
    CHECK_ORDER_FAILED, // 检验订单失败
    CONNECTION_ERROR// 连接出错
    ;

    /**
     * Enum constants are shared single instances, so a value set here is seen by every holder of
     * this constant until it is set again.
     */
    private InternalErrorCode ierr;

    public PaymentErrorCode setIERR(InternalErrorCode ierr) {
        this.ierr = ierr;
        return this;
    }

    public InternalErrorCode getIERR() {
        return ierr;
    }

}
