package com.synotra.synotra.objects;

import java.io.Serializable;

/**
 * Every POST reply of the server. ERR 0 means done and 1 refused, TXT says why, and DATA is the
 * encrypted payload.
 */
public class Responce implements Serializable {

    private int ERR;
    private String TXT;
    private String DATA;

    public int getERR() {
        return ERR;
    }

    public String getTXT() {
        return TXT;
    }

    public String getDATA() {
        return DATA;
    }
}
