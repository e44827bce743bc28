/*
 * Holds the _4tix value that Hello sends as app_info.
 */
package com.synotra.synotra.objects;

public class AppInfo {

    private _4tix _4tix;

    public AppInfo(_4tix _4tix) {
        this._4tix = _4tix;
    }
}
