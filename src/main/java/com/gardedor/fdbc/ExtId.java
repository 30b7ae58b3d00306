package com.gardedor.fdbc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class presenting an Id for a RootCall work containing values for the offset,
 * data block offset and offset within the block.
 * WARNING: NOT THREAD SAFE
 */
public class ExtId extends Id {
    /**
     * Layout: an 8-byte long with eoff in the top 20 bits and boff in the low 44 bits, followed by
     * a 4-byte loc. 2^44 bytes is 16 TiB.
     */
    public final static int SIZE = 12;    //12b ExtId limits storage to 16 terabytes

    private final static int LOC_HOUR_MASK = 0x1F;
    private final static long BOFF_MASK = 0x00000FFFFFFFFFFFl;
    private final static int EOFF_MASK = 0x000FFFFF;
    private final static int BOFF_BITS = 44;
    
    private long boff;
    private int eoff;   
    private int loc; 
    
    /**
     * Reads the packed block offset, in-block offset and location from the buffer.
     * @param bb 
     */
    public ExtId(ByteBuffer bb) {
        super(SIZE);
        
        long v = bb.getLong();
        boff = v & BOFF_MASK;
        // Example: v = 0x0000500000001000 gives eoff = 5 and boff = 4096.
        eoff = (int) ((v & ~BOFF_MASK) >>> BOFF_BITS) & EOFF_MASK;
        loc = bb.getInt();
    }
    
    /**
     * @return Root ExtId as a byte array compatible with that used in {@link #ExtId(java.nio.ByteBuffer)}
     */
    @Override
    public byte[] get() {
        //ExtId stored in big endian mode.
        ByteBuffer bb = ByteBuffer.wrap(super.get());
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.rewind();
        
        // boff must stay below 2^44, or its high bits land in the eoff field.
        long v = (((long)eoff) << BOFF_BITS) | boff;
        bb.putLong(v);
        
        bb.putInt(loc);
        return bb.array();
    }
    
    /**
     * @return the offset to the data file where this element is stored.
     */
    public long getBoff() {
        return boff;
    }
    
    /**
     * @return the offset inside the uncompressed or decompressed block where the actual record is stored
     */
    public int getEoff() {
        return eoff;
    }


    public void update(long boff, long day, long hour) {
        this.boff = boff;
        // The hour sits in the low 5 bits and the day above it. Example: day 3, hour 14 gives
        // 3<<5|14 = 110. An hour of 32 or more spills into the day.
        this.loc = (int) (day<<5 | hour);
    }
    
    public long getDay() {
        return (loc & ~LOC_HOUR_MASK)>>>5;
    }
    
    public long getHour() {
        return loc & LOC_HOUR_MASK;
    }
  
    /**
     * @return a hash code of the instance mostly to be used in collections.
     */
    @Override
    public int hashCode() {
        int h = 0;
        // Calls get() so the sum covers the current field values.
        for(byte b : get()) {
            h += b;
        }
        return h;
    }
    
    /**
     * @param obj an object to compare the current ExtId against.
     * @return true/false depending on equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ExtId)) {
            return false;
        }
        
        ExtId extId = (ExtId)obj;
        // Compares fields directly rather than the encoded bytes.
        return extId.boff == this.boff && extId.eoff == this.eoff && extId.loc == this.loc;
    }
    
    @Override
    public String toString() {
        return String.format("ExtId: BOFF=%d EOFF=%d", this.boff, this.eoff);
    }
}
