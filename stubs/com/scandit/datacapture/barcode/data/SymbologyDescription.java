package com.scandit.datacapture.barcode.data;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * what is known of a symbology.
 */
public class SymbologyDescription {

    private final Symbology symbology;

    private SymbologyDescription(Symbology symbology) {
        this.symbology = symbology;
    }

    public static SymbologyDescription create(Symbology symbology) {
        return new SymbologyDescription(symbology);
    }

    public String getReadableName() {
        return symbology.readableName;
    }
}
