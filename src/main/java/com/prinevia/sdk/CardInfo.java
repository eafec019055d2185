/*
 * A Serializable record of a card token, card number and bind state, so it can travel as an Intent
 * extra, as BindCardFragment sends it under "card".
 */
package com.prinevia.sdk;

import java.io.Serializable;

public class CardInfo implements Serializable {
    private String cardToken;
    private String cardNumber;
    /**
     * Stays -1 until setBindState is called, and only the value 1 makes isBound true.
     */
    private int bindState = -1;

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * 是否绑卡成功
     */
    public boolean isBound() {
        return bindState == 1;
    }

    public void setBindState(int bindState) {
        this.bindState = bindState;
    }

}
