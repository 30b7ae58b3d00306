package com.gardedor.core.contrib;

import java.nio.ByteBuffer;

/**
 * Standard CRC-32 checksums, handed on to {@link java.util.zip.CRC32}.
 */
public final class CRC32 {
    private CRC32() {
    }

    /**
     * Computes the CRC-32 of the buffer's bytes from the given index up to its limit. The buffer's
     * position is left unchanged.
     * @param bb the buffer to check
     * @param offset the index of the first byte to include
     * @return the CRC-32 as an int
     */
    public static int crc32_8(ByteBuffer bb, int offset) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(bb.duplicate().position(offset));
        return (int) crc.getValue();
    }
}
