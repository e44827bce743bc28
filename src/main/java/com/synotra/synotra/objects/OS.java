/*
 * A system's name and version, sent as os inside _4tix.
 */
package com.synotra.synotra.objects;

public class OS {

    private String name;
    private String version;

    public OS(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
