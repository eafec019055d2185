package com.prinevia.paysdk;

import com.prinevia.bean.Price;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Passed between activities as an Intent extra and saved in Bundles, so it must stay Serializable.
 */
public class Order implements Serializable {
    private String orderID;
    private String currency;
    private double amount;
    private String productName;
    private ArrayList<Price> priceList = new ArrayList<Price>();
    private String cpOrderTime;
    private String cpUserId;
    private String country;
    /**
     * Defaults to empty, so toString shows an empty detail rather than null when it was never set.
     */
    private String productDetail = "";
    private String cpUserName;
    /**
     * Stored as 1 or 0 by setIsCpDeal, and 0 when it was never set.
     */
    private int isCpDeal;
    private String appSecret;

    public static final String EXTRA_ORDER_ID = "orderID";
    public static final String EXTRA_ORDER_CURRENCY = "currency";
    public static final String EXTRA_ORDER_AMOUNT = "amount";
    public static final String EXTRA_ORDER_PRODUCT_NAME = "productName";
    public static final String EXTRA_ORDER_ORDER_TIME = "cpOrderTime";
    public static final String EXTRA_ORDER_USER_ID = "cpUserId";
    public static final String EXTRA_ORDER_COUNTRY = "country";
    public static final String EXTRA_ORDER_PRODUCT_DETAIL = "productDetail";
    public static final String EXTRA_ORDER_USER_NAME = "cpUserName";
    public static final String EXTRA_ORDER_APP_SERCRET = "appSecret";
    /**
     * Defaults to true, so getPartPay returns 1 unless setPartPay(false) has been called.
     */
    private boolean partPay = true;

    public void addPrice(Price price) {
        priceList.add(price);
    }

    /**
     * Returns the live list, so a caller's changes alter this order's prices.
     */
    public ArrayList<Price> getPriceList() {
        return priceList;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(EXTRA_ORDER_ID + ":" + orderID + ",");
        sb.append(EXTRA_ORDER_CURRENCY + ":" + currency + ",");
        sb.append(EXTRA_ORDER_AMOUNT + ":" + amount + ",");
        sb.append(EXTRA_ORDER_PRODUCT_NAME + ":" + productName + ",");
        sb.append(EXTRA_ORDER_COUNTRY + ":" + country + ",");
        sb.append(EXTRA_ORDER_USER_ID + ":" + cpUserId + ",");
        sb.append("isCpDeal" + ":" + isCpDeal + ",");
        sb.append(EXTRA_ORDER_ORDER_TIME + ":" + cpOrderTime + ",");
        sb.append(EXTRA_ORDER_APP_SERCRET + ":" + appSecret + ",");
        sb.append("partPay" + ":" + partPay + ",");
        sb.append(EXTRA_ORDER_PRODUCT_DETAIL + ":" + productDetail);
        return sb.toString();
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getOrderID() {
        return orderID;
    }


    public void setOrderID(String orderID) {
        this.orderID = orderID;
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


    public String getCpOrderTime() {
        return cpOrderTime;
    }


    public void setCpOrderTime(String cpOrderTime) {
        this.cpOrderTime = cpOrderTime;
    }


    public String getCpUserId() {
        return cpUserId;
    }

    public void setCpUserId(String cpUserId) {
        this.cpUserId = cpUserId;
    }



    /**
     * The raw stored flag, which is 1 or 0.
     */
    public int getIsCpDealValue() {
        return isCpDeal;
    }

    /**
     * True only when the stored value is exactly 1.
     */
    public boolean getIsCpDeal() {
        return (isCpDeal == 1 ? true : false);
    }

    public void setIsCpDeal(boolean isCpDeal) {
        this.isCpDeal = (isCpDeal ? 1 : 0);
    }

    public String getCountry() {
        return country;
    }


    public void setCountry(String country) {
        this.country = country;
    }

    public String getProductDetail() {
        return productDetail;
    }

    public void setProductDetail(String productDetail) {
        this.productDetail = productDetail;
    }

    public void setPartPay(boolean partPay) {
        this.partPay = partPay;
    }

    /**
     * Reported as 1 or 0 rather than as a boolean.
     */
    public int getPartPay() {
        return partPay ? 1 : 0;
    }

    public String getCpUserName() {
        return cpUserName;
    }


    public void setCpUserName(String cpUserName) {
        this.cpUserName = cpUserName;
    }

}
