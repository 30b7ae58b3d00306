package com.gardedor.core.contrib;

import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

/**
 * LZ4 block format decompression, handed on to lz4-java.
 */
public class LZ4Compression {
    private final LZ4SafeDecompressor decompressor = LZ4Factory.fastestInstance().safeDecompressor();

    /**
     * Decompresses an LZ4 block. Corrupt input throws an LZ4Exception.
     * @param src the compressed data
     * @param srcLen the number of compressed bytes in src
     * @param dest the array to decompress into
     * @param destLen the most bytes to write into dest
     * @return the number of bytes written to dest
     */
    public int decompress(byte[] src, int srcLen, byte[] dest, int destLen) {
        return decompressor.decompress(src, 0, srcLen, dest, 0, destLen);
    }
}
