package com.scandit.datacapture.barcode.data;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * the kinds of code, each with the name that a person reads.
 */
public enum Symbology {
    EAN13_UPCA("EAN-13/UPC-A"),
    EAN8("EAN-8"),
    UPCE("UPC-E"),
    QR("QR"),
    DATA_MATRIX("Data Matrix"),
    CODE39("Code 39"),
    CODE128("Code 128"),
    INTERLEAVED_TWO_OF_FIVE("Interleaved 2 of 5");

    final String readableName;

    Symbology(String readableName) {
        this.readableName = readableName;
    }
}
