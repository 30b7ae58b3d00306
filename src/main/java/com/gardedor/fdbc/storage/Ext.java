package com.gardedor.fdbc.storage;

import com.gardedor.core.contrib.CRC32;
import com.gardedor.core.contrib.LZ4Compression;
import com.gardedor.fdbc.Commons;
import com.gardedor.fdbc.ExtId;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class Ext {
    /**
     * Method used to read a single extension from a file.
     * @param dataPath The base path to search for call data and extensions.
     * @param agentId
     * @param extId
     * @return a buffer containing the extension represented by the given {@code ExtId}
     */
    public static ByteBuffer readExtension(String dataPath, long agentId, ExtId extId) {
        // A missing file yields null rather than an exception.
        String extFile = CallsStorage.getCallsExtFile(dataPath, agentId, extId);
        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile(extFile, "r");
        } catch (FileNotFoundException e) {
            return null;
        }
        try {
            return readExtension(extId, raf);
        } finally {
            try {
                // A close failure is ignored because the block has already been read into memory.
                raf.close();
            } catch (IOException ignored) {
                //the extension has already been read into memory
            }
        }
    }
    
    /**
     * Reads an extension data block, decompresses it when needed and returns a ByteBuffer positioned in the place
     * where the extension data are.
     * @param extId The {@link ExtId} used to retrieve the extension whose offset is within a block.
     * @param extFile the block representation in a file.
     * @return a buffer positioned at the extension data, or null on failure.
     */
    public static ByteBuffer readExtension(ExtId extId, RandomAccessFile extFile) {
        return readExtension(0l, extId, extFile);
    }
    
    /**
     * Reads an extension data block, decompresses it when needed and returns a ByteBuffer positioned in the place
     * where the extension data are. The block offset is taken relative to the given offset.
     * @param gextOffset The offset from the beginning the specified file
     * @param extId The {@link ExtId} used to retrieve the extension whose offset is within a block.
     * @param extFile the block representation in a file.
     * @return a buffer positioned at the extension data, or null on failure.
     */
    public static ByteBuffer readExtension(long gextOffset, ExtId extId, RandomAccessFile extFile) {
        long blkOffset = gextOffset + extId.getBoff();
        // Block header: original size, stored size and CRC, each a big-endian 4-byte int. The
        // stored data follows.
        ByteBuffer header = ByteBuffer.allocate(12);
        header.order(ByteOrder.BIG_ENDIAN);
        int osize = 0, csize = 0;
        try {
            extFile.seek(blkOffset);
            extFile.read(header.array());
            osize = header.getInt();
            csize = header.getInt();
            int crc = header.getInt();
            //calculates the crc32 using the entire block where the crc byte field is zeroed out
            header.rewind();
            // The CRC field is zeroed before the value is recomputed for comparison.
            header.position(8);
            header.putInt(0);
            header.rewind();
            int crc2 = CRC32.crc32_8(header, 0);
            if(crc2 != crc) {
                Commons.getLog().severe("Extension data block corrupted at: " + blkOffset);
                return null;
            } 
            ByteBuffer ext = ByteBuffer.allocate(csize);
            ext.order(ByteOrder.BIG_ENDIAN);
            // The file pointer now sits just past the header. A short read of the stored data
            // yields null.
            if(csize != extFile.read(ext.array())) {
                Commons.getLog().severe("Incomplete extension data read.");
                return null;
            }
            // A stored size below the original size marks LZ4 data. Equal sizes mean the block was
            // stored raw.
            if(csize < osize) {   //extension data are compressed. Need to decompress.
                LZ4Compression lz4 = new LZ4Compression();
                ByteBuffer raw = ByteBuffer.allocate(osize);
                raw.order(ByteOrder.BIG_ENDIAN);
                int os = lz4.decompress(ext.array(), csize, raw.array(), osize);
                // Decompression must produce exactly osize bytes.
                if(os != osize) {
                    Commons.getLog().severe("Extension data decompression failure: " + os);
                    return null;
                } 
                ext = raw;
            }
            // An eoff past the block's end throws, and the catch below turns that into null.
            ext.position(extId.getEoff());
            return ext;
        } catch(Throwable e) {
            Commons.getLog().fine(String.format("BLKOFF=%d SIZES=%d/%d ExtId %s", blkOffset, csize, osize, extId));
            Commons.error(e);
            return null;
        }   
    }
    
    /**
     * Record: 2B index, 2B flags, 2B size. Flag 8 adds an exception and flag 2 a parameter, each
     * with a 2B length, and the exception comes first. A null or empty buffer leaves both
     * references untouched. exception may be null, and then it is skipped.
     */
    public static void extensionsRead(ByteBuffer extData, AtomicReference<String> params, AtomicReference<String> exception) {
        if(extData==null || !extData.hasRemaining()) {
            return;
        }
        params.set(null);
        if(exception!=null) {
            exception.set(null);
        }
        int cidx = extData.getShort() & 0xFFFF;         //2B current index
        short flags = extData.getShort();               //2B  extension flags   
        int size = extData.getShort() & 0xFFFF;         //2B exception + parameter size
        if((flags & 8)!=0) {                            //an exception is present
            int len =  extData.getShort() & 0xFFFF;
            if(exception!=null) {
                byte[] exc = new byte[len];
                extData.get(exc);
                // Decodes using the platform default charset.
                exception.set(new String(exc));
            } else {
                extData.position(extData.position()+len);
            }
        }  
        if((flags & 2)!=0) {                            //a string parameter is present 
            int len = extData.getShort() & 0xFFFF;          //get the length of the parameter
            byte[] prm = new byte[len];
            extData.get(prm);
            params.set(new String(prm));
        }
    }
    
    /**
     * invert inverts the result: false returns whether pattern finds a match, true returns whether it
     * does not. A record without a parameter returns invert. Reading advances extData.
     */
    public static boolean extPatternMatches(ByteBuffer extData, Pattern pattern, boolean invert) {
        if(extData == null && pattern == null) {
            return true;
        } else if(extData == null) {
            return false;
        } else if(pattern == null) {
            return true;
        }
        int cidx = extData.getShort() & 0xFFFF;         //2B current index
        short flags = extData.getShort();               //2B  extension flags   
        int size = extData.getShort() & 0xFFFF;         //2B exception + parameter size
        if((flags & 2)==0) {                            //no string parameter is present 
            return invert;
        }
        if((flags & 8)!=0) {                            //skip the exception
            int len =  extData.getShort() & 0xFFFF;
            extData.position(extData.position()+len);
        }    
        int len = extData.getShort() & 0xFFFF;          //get the length of the parameter
        byte[] prm = new byte[len];
        extData.get(prm);
        String parameter = new String(prm);
              
        return !invert == pattern.matcher(parameter).find();
    }

}
