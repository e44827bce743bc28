package com.synotra.synotra.objects;

/**
 * The app's version and build, and the system it runs on.
 */
public class _4tix {

    private String version;
    private String build;
    private OS os;

    public _4tix(String version, String build, OS os) {
        this.version = version;
        this.build = build;
        this.os = os;
    }
}
