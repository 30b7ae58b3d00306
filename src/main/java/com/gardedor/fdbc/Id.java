package com.gardedor.fdbc;

import java.nio.ByteBuffer;

/**
 * Simple class that presents an identifier for a persisted entity.
 */
public class Id {
    /**
     * The length is fixed at construction, and every set must match it.
     */
    private final byte[] bytes;
    
    public Id(int size) {
        bytes = new byte[size];
    }
    
    public void set(ByteBuffer bb) {
        // Reads exactly bytes.length bytes and fails if fewer remain.
        bb.get(this.bytes);
    }
    
    public void set(byte[] bid) {
        // An array of the wrong length is logged, and the current contents are left unchanged.
        if(bid==null || bid.length!=bytes.length) {
            Commons.getLog().severe("Invalid Root Call identifier value.");
            return;
        }
        System.arraycopy(bid, 0, bytes, 0, bytes.length);        
    }
    
    /**
     * @return an array containing the RootId as binary data.
     */
    public byte[] get() {
        // Returns the internal array itself.
        return bytes;
    }    
    
    /**
     * @return a hash code of the instance mostly to be used in collections.
     */
    @Override
    public int hashCode() {
        // A byte sum, so equal contents always give equal hashes.
        int h = 0;
        for(byte v : bytes) {
            h += v;
        }        
        return h;
    }
    
    /**
     * @param obj an object to compare the current Id against.
     * @return true/false depending on equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Id)) {
            return false;
        }
        
        Id o = (Id)obj;
        for(int i=0; i<bytes.length; i++) {
            if(o.get()[i]!=bytes[i]) {
                return false;
            }
        }
        return true;
    }
    
}
