package com.synotra.synotra.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The charge payload: the amount to add to the voucher with that VSTID and its new comment.
 */
public class Charge {

    @SerializedName("device_id")
    private String deviceId;
    private String latitude;
    private String longitude;
    private String msgtoken;
    private String vstid;
    private String charge;
    private String comment;

    public Charge(String deviceId, String latitude, String longitude, String msgtoken, String vstid, String charge, String comment) {
        this.deviceId = deviceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.msgtoken = msgtoken;
        this.vstid = vstid;
        this.charge = charge;
        this.comment = comment;
    }
}
