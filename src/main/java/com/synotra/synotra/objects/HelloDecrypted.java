package com.synotra.synotra.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The hello reply, decrypted with the API key: the first message token and the session key
 * (Base64 of an AES key) that every later payload is encrypted with.
 */
public class HelloDecrypted {

    private String msgtoken;
    @SerializedName("api_session_key")
    private String apiSessionKey;

    public String getMsgtoken() {
        return msgtoken;
    }

    public String getApiSessionKey() {
        return apiSessionKey;
    }
}
