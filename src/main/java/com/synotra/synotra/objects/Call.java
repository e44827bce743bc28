package com.synotra.synotra.objects;

import java.util.List;

/**
 * Reply of GET api/versions/: DATA names the API versions that the server serves.
 */
public class Call {

    private List<String> DATA;

    public List<String> getDATA() {
        return DATA;
    }
}
