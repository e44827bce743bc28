/*
 * Produces random strings of a fixed length from a symbol set. With the no-argument constructor,
 * each call to nextString gives 13 characters drawn from the 62 letters and digits through
 * SecureRandom.
 */
package com.synotra.synotra.Utils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

class StringGenerator {

    private static final String digits="0123456789";
    private static final String upper="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Locale.US keeps the lower-case letters plain a to z whatever the device locale is.
     */
    private static final String lower = upper.toLowerCase(Locale.US);

    private static final String alphanum = upper + lower + digits;

    private final Random random;

    private final char[] symbols;

    private final char[] buf;

    /**
     * The buffer is refilled on every call. new String copies it, so strings returned earlier do
     * not change.
     */
    String nextString() {
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
    }

    private StringGenerator(int length, Random random, String symbols) {

        // The length must be at least 1 and the symbol set must hold at least two characters,
        // otherwise IllegalArgumentException is thrown.
        if (length < 1)throw new IllegalArgumentException();
            if (symbols.length() < 2) throw new IllegalArgumentException();

        this.random = Objects.requireNonNull(random);

        this.symbols = symbols.toCharArray();

        this.buf = new char[length];
    }

    private StringGenerator(int length, Random random) {
        this(length, random, alphanum);
    }

    private StringGenerator(int length) {
        this(length, new SecureRandom());
    }

    StringGenerator() {
        this(13);
    }

}
