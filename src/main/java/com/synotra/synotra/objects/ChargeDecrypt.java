package com.synotra.synotra.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The charge reply: the voucher's totals after the charge, beside the next message token.
 */
public class ChargeDecrypt extends LoginDecrypted {

    @SerializedName("VSTID")
    private String vSTID;
    private float Value;
    private float Charges;
    private String Comments;

    public String getvSTID() {
        return vSTID;
    }

    public float getValue() {
        return Value;
    }

    public float getCharges() {
        return Charges;
    }

    public String getComments() {
        return Comments;
    }
}
