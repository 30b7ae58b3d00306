package com.gardedor.core;

import java.nio.ByteBuffer;

/**
 * Simple interfaces representing encodable JVM GC
 */
public interface GC {
    public String getName();
    public long getCollectionTime();
    public long getCollectionCount();
    /**
     * Implementations write their encoded form into the buffer the caller supplies.
     */
    public void encode(ByteBuffer bb);
}
