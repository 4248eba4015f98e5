/*
 * Holds one user feedback record (rating, text, app and device details) and converts it between an
 * Android Parcel, a JSONObject and a JSON string. The no-argument constructor fills device model,
 * manufacturer and locale from the running device and sets the event to EVENT_NONE; callers fill
 * in the rest through the setters. writeToParcel and the Parcel constructor must keep the same
 * field order, and toJson and fromJson must use the same key names, or a record will not survive
 * the round trip.
 */
package com.allevio.sdk.network.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.allevio.sdk.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO for the feedback submitted by the user.
 */

public class FeedbackRequest implements Parcelable {

    /**
     * Stays 0 unless setRate is called or a value is read back from a parcel or JSON.
     */
    private float rate;
    private String appName;
    private String feedback;
    private String appVersion;
    private String osVersion;
    private String osType;
    private String deviceType;
    private String deviceModel;
    private String deviceManufacturer;
    private String deviceLocale;
    private String deviceScreenResolution;
    private String userEvent;
    private String userName;

    /**
     * Device fields default to the current device; setters called later override these values.
     */
    public FeedbackRequest() {
        deviceModel = Build.MODEL;
        deviceManufacturer = Build.MANUFACTURER;
        deviceLocale = Locale.getDefault().toString();
        userEvent = "EVENT_NONE";
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceLocale(String deviceLocale) {
        this.deviceLocale = deviceLocale;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceScreenResolution(String deviceScreenResolution) {
        this.deviceScreenResolution = deviceScreenResolution;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setUserEvent(String userEvent) {
        this.userEvent = userEvent;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // This order is the parcel format: appName, rate, feedback, osVersion, appVersion, osType,
        // deviceType, userName, then the four device fields and userEvent. Reordering without also
        // changing the Parcel constructor shifts every later value into the wrong field.
        dest.writeString(appName);
        dest.writeFloat(rate);
        dest.writeString(feedback);
        dest.writeString(osVersion);
        dest.writeString(appVersion);
        dest.writeString(osType);
        dest.writeString(deviceType);
        dest.writeString(userName);
        dest.writeString(deviceModel);
        dest.writeString(deviceManufacturer);
        dest.writeString(deviceLocale);
        dest.writeString(deviceScreenResolution);
        dest.writeString(userEvent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor below.
     */
    public static final Parcelable.Creator<FeedbackRequest> CREATOR = new Parcelable.Creator<FeedbackRequest>() {
        @Override
        public FeedbackRequest createFromParcel(Parcel in) {
            return new FeedbackRequest(in);
        }

        @Override
        public FeedbackRequest[] newArray(int size) {
            return new FeedbackRequest[size];
        }
    };

    public void setRate(float rate) {
        this.rate = rate;
    }

    /**
     * JSONObject.put with a null value removes the key, so unset string fields are absent from the
     * result. If put throws, for example for a NaN rate, the error is logged and the object is
     * returned holding only the keys added before the failure.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appName", appName);
            jsonObject.put("rate", rate);
            jsonObject.put("feedback", feedback);
            jsonObject.put("osVersion", osVersion);
            jsonObject.put("appVersion", appVersion);
            jsonObject.put("osType", osType);
            jsonObject.put("deviceType", deviceType);
            jsonObject.put("userName", userName);
            // Here the JSON keys differ from the field names: deviceModel is sent as deviceName
            // and deviceManufacturer as deviceManufacture. fromJson reads these same keys back.
            jsonObject.put("deviceName", deviceModel);
            jsonObject.put("deviceManufacture", deviceManufacturer);
            jsonObject.put("deviceLocale", deviceLocale);
            jsonObject.put("deviceScreenResolution", deviceScreenResolution);
            jsonObject.put("userEvent", userEvent);
        } catch (JSONException exception) {
            // The string "FeedbackRequest" is passed as the message, not the tag, so it is logged
            // under Logger's configured tag.
            Logger.error("FeedbackRequest", exception);
        }
        return jsonObject;
    }

    /**
     * Returns null when the string is not valid JSON. Missing keys become empty strings through
     * optString, and a missing rate becomes NaN through optDouble.
     */
    public static FeedbackRequest fromJson(String string) {
        FeedbackRequest request = null;
        try {
            JSONObject jsonObject = new JSONObject(string);
            request = new FeedbackRequest();
            request.setAppName(jsonObject.optString("appName"));
            request.setRate((float) jsonObject.optDouble("rate"));
            request.setFeedback(jsonObject.optString("feedback"));
            request.setOsVersion(jsonObject.optString("osVersion"));
            request.setAppVersion(jsonObject.optString("appVersion"));
            request.setOsType(jsonObject.optString("osType"));
            request.setDeviceType(jsonObject.optString("deviceType"));
            request.setUserName(jsonObject.optString("userName"));
            request.setDeviceModel(jsonObject.optString("deviceName"));
            request.setDeviceManufacturer(jsonObject.optString("deviceManufacture"));
            request.setDeviceLocale(jsonObject.optString("deviceLocale"));
            request.setDeviceScreenResolution(jsonObject.optString("deviceScreenResolution"));
            request.setUserEvent(jsonObject.optString("userEvent"));
        } catch (JSONException exception) {
            Logger.error("FeedbackRequest", exception);
        }
        return request;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The device defaults from the
     * no-argument constructor are not applied on this path.
     */
    protected FeedbackRequest(Parcel in) {
        appName = in.readString();
        rate = in.readFloat();
        feedback = in.readString();
        osVersion = in.readString();
        appVersion = in.readString();
        osType = in.readString();
        deviceType = in.readString();
        userName = in.readString();
        deviceModel = in.readString();
        deviceManufacturer = in.readString();
        deviceLocale = in.readString();
        deviceScreenResolution = in.readString();
        userEvent = in.readString();
    }
}
