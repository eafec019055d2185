/*
 * Parses the JSON reply of a card-bind request into a numeric code and a message. Only code 0
 * counts as success.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class CardBindResponse {
    /**
     * Stays -1 when the reply is not valid JSON. A JSON object without "code" gives 0 through
     * optInt, which reads as success.
     */
    private int code = -1;
    private String message = "";

    public CardBindResponse(String responseJson) {
        super();
        parseResponse(responseJson);
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getMessage() {
        return message;
    }

    private void parseResponse(String responseJson) {
        try {
            JSONObject rootObj = new JSONObject(responseJson);
            code = rootObj.optInt("code");
            message = rootObj.optString("msg");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
