package com.prinevia.paysdk;

import com.prinevia.sdk.ChannelInfo;

import java.io.Serializable;

/**
 * The outcome returned to the caller under EXTRA_PAYMENT_RESULT. It must stay Serializable because
 * it travels in Intents.
 */
public class PaymentResult implements Serializable {
    private String operateId;
    private String cyOrderId;
    private Order order;
    private String realCurrency;
    private double realAmount;
    private PaymentState paymentState;
    private double rate;
    private ChannelInfo channel;

    public ChannelInfo getChannel() {
        return channel;
    }

    public void setChannel(ChannelInfo channel) {
        this.channel = channel;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public String getOperateId() {
        return operateId;
    }

    public void setOperateId(String operateId) {
        this.operateId = operateId;
    }

    public String getCyOrderId() {
        return cyOrderId;
    }

    public void setCyOrderId(String cyOrderId) {
        this.cyOrderId = cyOrderId;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getRealCurrency() {
        return realCurrency;
    }

    public void setRealCurrency(String realCurrency) {
        this.realCurrency = realCurrency;
    }

    public double getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(double realAmount) {
        this.realAmount = realAmount;
    }

    public PaymentState getPaymentState() {
        return paymentState;
    }

    public void setPaymentState(PaymentState paymentState) {
        this.paymentState = paymentState;
    }

    /**
     * Text that cannot be parsed leaves the previous amount unchanged, and "12.50" gives 12.5. A
     * null argument throws NullPointerException, which is not caught here.
     */
    public void setRealAmount(String realAmount) {
        try {
            this.realAmount = Double.parseDouble(realAmount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

}
