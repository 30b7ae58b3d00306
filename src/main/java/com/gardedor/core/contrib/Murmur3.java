package com.gardedor.core.contrib;

import org.apache.commons.codec.digest.MurmurHash3;

/**
 * 64-bit Murmur3 hashing, handed on to commons-codec.
 */
public final class Murmur3 {
    private Murmur3() {
    }

    /**
     * @param data the bytes to hash
     * @return the first half of the x64 128-bit MurmurHash3 of the data, with seed 0
     */
    public static long hash64(byte[] data) {
        return MurmurHash3.hash128x64(data)[0];
    }
}
