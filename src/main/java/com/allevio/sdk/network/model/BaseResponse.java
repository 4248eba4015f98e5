/*
 * Parses a server reply from a JSON string into a status code and an error message, and decides
 * from those two values whether the call succeeded.
 */
package com.allevio.sdk.network.model;

import android.text.TextUtils;

import com.allevio.sdk.util.Logger;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse {

    private int statusCode;
    private String errorMessage;

    public BaseResponse() {
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusMessage(String statusMessage) {
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        // Success needs both HTTP 200 and no error text. {"statusCode":200} passes; a 200 carrying
        // a non-empty errorMessage fails, and so does any other code.
        return statusCode == HttpURLConnection.HTTP_OK && TextUtils.isEmpty(this.errorMessage);
    }

    /**
     * Returns null for input that is not valid JSON. A missing statusCode reads as 0, so isSuccess
     * is false. A missing errorMessage reads as an empty string, which does not block success.
     */
    public static BaseResponse fromJson(String string) {
        BaseResponse response = null;
        try {
            JSONObject jsonObject = new JSONObject(string);
            response = new BaseResponse();
            response.setStatusCode(jsonObject.optInt("statusCode"));
            response.setStatusMessage(jsonObject.optString("statusMessage"));
            response.setErrorMessage(jsonObject.optString("errorMessage"));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("BaseResponse", e);
        }
        return response;
    }
}
