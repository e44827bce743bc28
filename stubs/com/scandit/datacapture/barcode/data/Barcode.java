package com.scandit.datacapture.barcode.data;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * one recognized code.
 */
public class Barcode {

    private final Symbology symbology;
    private final String data;

    public Barcode(Symbology symbology, String data) {
        this.symbology = symbology;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public Symbology getSymbology() {
        return symbology;
    }
}
