package com.synotra.synotra.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The check and clear payload: the scanned code beside the device, location and message token.
 */
public class Clear extends Logout {

    private String code;

    public Clear(String code, String deviceId, String latitude, String longitude, String msgtoken) {
        super(deviceId, latitude, longitude, msgtoken);
        this.code = code;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return super.toJsonObject().put("code", code);
    }
}
