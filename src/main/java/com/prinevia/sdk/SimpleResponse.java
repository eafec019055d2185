/*
 * Reads code, msg and data as strings with getString, which throws on an absent key; the catch
 * then stops parsing, leaving that field and every one after it null.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleResponse {
    private String code;
    private String msg;
    private String data;

    public SimpleResponse(String json) {
        try {
            JSONObject baseOrderResponseObj = new JSONObject(json);
            code = baseOrderResponseObj.getString("code");
            msg = baseOrderResponseObj.getString("msg");
            data = baseOrderResponseObj.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCode() {
        return code;
    }
}
