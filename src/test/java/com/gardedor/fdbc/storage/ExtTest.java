/*
 * Exercises Ext against blocks and records built by ExtExample. It covers finding a block's file
 * by agent, day and hour, reading raw and LZ4 blocks, and decoding a record's parameter and
 * exception. It also covers regex filtering on the parameter and null results for absent or
 * damaged data. decode's "old" defaults show whether extensionsRead set each reference.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.fdbc.ExtId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import static com.gardedor.example.ExtExample.record;
import static com.gardedor.example.ExtExample.writeBlock;
import static org.junit.jupiter.api.Assertions.*;

class ExtTest {
    private static final Pattern CALLS = Pattern.compile("calls");

    /** An ExtId of day 3, hour 14 for the given offsets. */
    private static ExtId extId(long boff, int eoff) {
        // eoff goes above bit 44 and boff below it; flip returns to position 0 so ExtId reads the
        // 12 bytes just written.
        return new ExtId(ByteBuffer.allocate(ExtId.SIZE).putLong((long) eoff << 44 | boff).putInt(3 << 5 | 14).flip());
    }

    /** Decodes a record into its parameter and exception. */
    private static String[] decode(ByteBuffer ext) {
        AtomicReference<String> params = new AtomicReference<>("old");
        AtomicReference<String> exception = new AtomicReference<>("old");
        Ext.extensionsRead(ext, params, exception);
        return new String[] {params.get(), exception.get()};
    }

    @Test
    void readsCompressedAndRawBlocksThroughTheDataPath(@TempDir Path dir) throws IOException {
        String dataPath = dir.toString();
        String param = "SELECT * FROM calls WHERE id IN (" + "?, ".repeat(100) + "?)";
        assertTrue(param.length() > 300);
        ExtId compressed, raw;
        // extId(0, 0) only supplies day 3 and hour 14 for the file name; agent 7 matches the id
        // later passed to readExtension.
        try (RandomAccessFile raf = new RandomAccessFile(CallsStorage.getCallsExtFile(dataPath, 7, extId(0, 0)), "rw")) {
            compressed = extId(writeBlock(raf, record(1, param, "boom"), true), 0);
            raw = extId(writeBlock(raf, record(2, "user=alice", null), false), 0);
            // Both headers plus the stored data take fewer bytes than the parameter alone, so the
            // repetitive query was stored compressed.
            assertTrue(raf.length() < 2 * 12 + param.length());
        }
        assertArrayEquals(new String[] {param, "boom"}, decode(Ext.readExtension(dataPath, 7, compressed)));
        assertArrayEquals(new String[] {"user=alice", null}, decode(Ext.readExtension(dataPath, 7, raw)));
    }

    @Test
    void readsBlocksAtAGlobalOffsetInAnOpenFile(@TempDir Path dir) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("blocks").toFile(), "rw")) {
            raf.write(new byte[100]);
            byte[] first = record(1, "a=1", null);
            byte[] two = ByteBuffer.allocate(first.length + 9).put(first).put(record(2, "b", null)).array();
            // The 100 leading zero bytes are the base offset, so each boff is stored relative to
            // it and readExtension is given 100 to add back.
            ExtId one = extId(writeBlock(raf, record(3, "c=" + "x".repeat(50), null), true) - 100, 0);
            // record(2, "b", null) is 6 + 2 + 1 = 9 bytes, so eoff = first.length points at the
            // second record inside the raw block.
            ExtId second = extId(writeBlock(raf, two, false) - 100, first.length);
            assertEquals("c=" + "x".repeat(50), decode(Ext.readExtension(100, one, raf))[0]);
            assertEquals("b", decode(Ext.readExtension(100, second, raf))[0]);
        }
    }

    @Test
    void decodesRecords() {
        assertArrayEquals(new String[] {"p=1", null}, decode(ByteBuffer.wrap(record(0, "p=1", null))));
        assertArrayEquals(new String[] {"p=1", "boom"}, decode(ByteBuffer.wrap(record(0, "p=1", "boom"))));
        AtomicReference<String> params = new AtomicReference<>();
        // A null exception reference is accepted and the parameter is still set.
        Ext.extensionsRead(ByteBuffer.wrap(record(0, "p=1", "boom")), params, null);
        assertEquals("p=1", params.get());
        assertArrayEquals(new String[] {"old", "old"}, decode(ByteBuffer.allocate(0)));
    }

    @Test
    void filtersByParameter() {
        byte[] rec = record(0, "select from calls", "boom");
        assertTrue(Ext.extPatternMatches(ByteBuffer.wrap(rec), CALLS, false));
        assertFalse(Ext.extPatternMatches(ByteBuffer.wrap(rec), CALLS, true));
        assertFalse(Ext.extPatternMatches(ByteBuffer.wrap(record(0, "user=alice", null)), CALLS, false));
        // A record with no parameter gives the invert flag back.
        byte[] noParam = {0, 0, 0, 0, 0, 0};
        assertFalse(Ext.extPatternMatches(ByteBuffer.wrap(noParam), CALLS, false));
        assertTrue(Ext.extPatternMatches(ByteBuffer.wrap(noParam), CALLS, true));
    }

    @Test
    void givesNullForMissingOrBrokenBlocks(@TempDir Path dir) throws IOException {
        // No file exists yet for agent 7, day 3, hour 14, so the lookup yields null instead of
        // throwing.
        assertNull(Ext.readExtension(dir.toString(), 7, extId(0, 0)));
        try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("blocks").toFile(), "rw")) {
            byte[] rec = record(1, "p=" + "x".repeat(50), null);
            long badCrc = writeBlock(raf, rec, false);
            long badData = writeBlock(raf, rec, true);
            long shortEoff = writeBlock(raf, rec, false);
            long shortData = writeBlock(raf, rec, false);
            // The damage is done in three steps. First, the low bit of badCrc's header CRC at
            // offset 8 is flipped. Next, badData's compressed bytes are overwritten with 0xFF for
            // the stored length read at header offset 4. Last, the file's final byte, which lies
            // inside shortData's data, is cut off.
            raf.seek(badCrc + 8);
            int crc = raf.readInt();
            raf.seek(badCrc + 8);
            raf.writeInt(crc ^ 1);
            raf.seek(badData + 4);
            byte[] junk = new byte[raf.readInt()];
            Arrays.fill(junk, (byte) -1);
            raf.seek(badData + 12);
            raf.write(junk);
            raf.setLength(raf.length() - 1);

            // The record is 6 + 2 + 52 = 60 bytes; an eoff equal to that length still reads, and
            // one past it gives null.
            assertNotNull(Ext.readExtension(extId(shortEoff, rec.length), raf));
            assertNull(Ext.readExtension(extId(badCrc, 0), raf));
            assertNull(Ext.readExtension(extId(badData, 0), raf));
            assertNull(Ext.readExtension(extId(shortEoff, rec.length + 1), raf));
            assertNull(Ext.readExtension(extId(shortData, 0), raf));
        }
    }
}
