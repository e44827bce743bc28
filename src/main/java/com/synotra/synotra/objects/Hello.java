package com.synotra.synotra.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The hello payload: the app's description, the SHA-256 of the API key, its hmac and the device.
 */
public class Hello {

    @SerializedName("app_info")
    private AppInfo appInfo;
    @SerializedName("api_key")
    private String apiKey;
    private String hmac;
    @SerializedName("device_id")
    private String deviceId;
    private String latitude;
    private String longitude;
    private String msgtoken;

    public Hello(AppInfo appInfo, String apiKey, String hmac, String deviceId, String latitude, String longitude, String msgtoken) {
        this.appInfo = appInfo;
        this.apiKey = apiKey;
        this.hmac = hmac;
        this.deviceId = deviceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.msgtoken = msgtoken;
    }
}
