package com.prinevia.sdk;

import java.util.Arrays;

public class VoucherResponse
{

    private String code = ""; // status code, "00" on success

    private String message = "";

    private String merchantId = "";

    private String merchantAccount = "";

    private String orderCode = "";

    private String cardType = "";

    private String cardSerial = "";

    private String pinCard = "";

    private String refCode = "";

    private String clientName = "";

    private String amount = "";

    private String signature = "";

    private String extra = "";

    public VoucherResponse(String result)
    {
        parse(result);
    }

    // the response is a '|'-separated list of 13 fields; an error reply may end after fewer, and
    // the missing ones are null
    private void parse(String result)
    {
        String[] s = Arrays.copyOf(result.split("\\|", 13), 13);
        code = s[0];

        message = s[1];

        merchantId = s[2];

        merchantAccount = s[3];

        orderCode = s[4];

        cardType = s[5];

        cardSerial = s[6];

        pinCard = s[7];

        refCode = s[8];

        clientName = s[9];

        amount = s[10];

        signature = s[11];

        extra = s[12];

    }

    public String getCode()
    {
        return code;
    }

    public String getAmount()
    {
        return amount;
    }
}
