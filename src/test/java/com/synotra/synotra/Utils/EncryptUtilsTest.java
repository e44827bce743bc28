package com.synotra.synotra.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The app and the server stand-in share these digests, so only standard vectors tell a fault.
 */
public class EncryptUtilsTest {

    @Test
    public void sha256AndHmacMatchTheirStandardVectors() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                EncryptUtils.generateSha256("abc"));
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                EncryptUtils.generateHmac256("what do ya want for nothing?", "Jefe"));
    }
}
