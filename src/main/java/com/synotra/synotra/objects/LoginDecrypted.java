package com.synotra.synotra.objects;

/**
 * A reply that carries only the next message token and the server's time
 * (yyyy-MM-ddTHH:mm:ss...).
 */
public class LoginDecrypted {

    private String msgtoken;
    private String msgtimestamp;

    public String getMsgtoken() {
        return msgtoken;
    }

    public String getMsgtimestamp() {
        return msgtimestamp;
    }
}
