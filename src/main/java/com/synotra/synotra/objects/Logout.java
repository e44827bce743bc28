package com.synotra.synotra.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device, its location and the current message token: the logout, ping and unclear payload,
 * and the part that every other request payload starts with.
 */
public class Logout {

    private String deviceId;
    private String latitude;
    private String longitude;
    private String msgtoken;

    public Logout(String deviceId, String latitude, String longitude, String msgtoken) {
        this.deviceId = deviceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.msgtoken = msgtoken;
    }

    public String toJson() throws JSONException {
        return toJsonObject().toString();
    }

    protected JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("device_id", deviceId);
        jsonObject.put("latitude", latitude);
        jsonObject.put("longitude", longitude);
        jsonObject.put("msgtoken", msgtoken);
        return jsonObject;
    }
}
