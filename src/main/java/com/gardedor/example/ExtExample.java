package com.gardedor.example;

import com.gardedor.api.AgentId;
import com.gardedor.core.contrib.CRC32;
import com.gardedor.fdbc.ExtId;
import com.gardedor.fdbc.storage.CallsStorage;
import com.gardedor.fdbc.storage.Ext;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import net.jpountz.lz4.LZ4Factory;

/**
 * Example: writes two extension blocks for an agent, one LZ4-compressed and one stored raw, then
 * reads each back through {@link Ext}. Writing blocks belongs to the program that this library
 * serves; the example does only as much of it as the reading needs.
 */
public final class ExtExample {
    private ExtExample() {
    }

    /**
     * Builds an extension record: 2B index, 2B flags, 2B size of what follows, then the exception
     * (flag 8) and the parameter (flag 2), each with its 2B length.
     * @param index the record's index
     * @param param the parameter
     * @param exception the exception, or null for none
     * @return the record's bytes
     */
    public static byte[] record(int index, String param, String exception) {
        byte[] prm = param.getBytes();
        byte[] exc = exception == null ? null : exception.getBytes();
        int size = 2 + prm.length + (exc == null ? 0 : 2 + exc.length);
        ByteBuffer bb = ByteBuffer.allocate(6 + size);
        bb.putShort((short) index).putShort((short) (exc == null ? 2 : 10)).putShort((short) size);
        if (exc != null) {
            bb.putShort((short) exc.length).put(exc);
        }
        bb.putShort((short) prm.length).put(prm);
        return bb.array();
    }

    /**
     * Appends a block to a file: the header (original size, stored size, CRC of the header with its
     * CRC field zeroed), then the data, LZ4-compressed when asked.
     * @param file the file to append to
     * @param data the block's data
     * @param compress whether to store the data LZ4-compressed
     * @return the offset of the block in the file
     * @throws IOException when the file cannot be written
     */
    public static long writeBlock(RandomAccessFile file, byte[] data, boolean compress) throws IOException {
        byte[] stored = compress ? LZ4Factory.fastestInstance().fastCompressor().compress(data) : data;
        ByteBuffer header = ByteBuffer.allocate(12);
        header.putInt(data.length).putInt(stored.length).putInt(0);
        header.putInt(8, CRC32.crc32_8(header.rewind(), 0));
        long boff = file.length();
        file.seek(boff);
        file.write(header.array());
        file.write(stored);
        return boff;
    }

    /**
     * Writes the two blocks into the extension file under the given directory and prints what
     * reading them back gives.
     * @param args the data directory
     * @throws IOException when the file cannot be written
     */
    public static void main(String[] args) throws IOException {
        String dataPath = args[0];
        AgentId agent = new AgentId("app1");
        ExtId compressed = new ExtId(ByteBuffer.allocate(ExtId.SIZE));
        ExtId raw = new ExtId(ByteBuffer.allocate(ExtId.SIZE));
        // Both blocks go to the file of day 3, hour 14; each ExtId then gets its block's offset.
        compressed.update(0, 3, 14);
        Files.createDirectories(Paths.get(dataPath));
        String file = CallsStorage.getCallsExtFile(dataPath, agent.getId(), compressed);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(0);
            String query = "SELECT id FROM calls WHERE id IN (" + "?, ".repeat(40) + "?)";
            compressed.update(writeBlock(raf, record(1, query, null), true), 3, 14);
            raw.update(writeBlock(raf, record(2, "user=alice", "java.io.IOException: closed"), false), 3, 14);
        }
        Pattern pattern = Pattern.compile("calls");
        for (ExtId extId : new ExtId[] {compressed, raw}) {
            ByteBuffer ext = Ext.readExtension(dataPath, agent.getId(), extId);
            boolean matches = Ext.extPatternMatches(ext.duplicate(), pattern, false);
            AtomicReference<String> params = new AtomicReference<>();
            AtomicReference<String> exception = new AtomicReference<>();
            Ext.extensionsRead(ext, params, exception);
            System.out.printf("%s params=%s exception=%s matches /%s/: %b%n",
                    extId, params.get(), exception.get(), pattern, matches);
        }
    }
}
