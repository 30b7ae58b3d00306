/*
 * Checks that Id compares by byte content and that ExtId packs its offsets into one long and its
 * day and hour into one int.
 */
package com.gardedor.fdbc;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.*;

class IdTest {

    @Test
    void keepsAPersistedId() {
        Id a = new Id(4);
        a.set(ByteBuffer.wrap(new byte[] {1, 2, 3, 4}));
        Id b = new Id(4);
        b.set(new byte[] {1, 2, 3, 4});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, a.get());
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // A 3-byte array leaves the 4-byte Id unchanged, while a 4-byte array with different
        // content breaks equality.
        b.set(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, b.get());
        b.set(new byte[] {1, 2, 3, 5});
        assertNotEquals(a, b);
    }

    @Test
    void readsWritesAndUpdatesAnExtId() {
        // eoff 5, boff 4096, day 3 and hour 14.
        byte[] image = ByteBuffer.allocate(ExtId.SIZE).putLong(0x0000500000001000L).putInt(3 << 5 | 14).array();
        // The long splits at bit 44: the 5 above it is eoff and 0x1000 = 4096 below it is boff.
        // The int 3 << 5 | 14 = 110 keeps hour in its low five bits and day above them.
        ExtId e = new ExtId(ByteBuffer.wrap(image));
        assertEquals(4096, e.getBoff());
        assertEquals(5, e.getEoff());
        assertEquals(3, e.getDay());
        assertEquals(14, e.getHour());
        assertArrayEquals(image, e.get());
        ExtId same = new ExtId(ByteBuffer.wrap(image));
        assertEquals(e, same);
        assertEquals(e.hashCode(), same.hashCode());
        assertEquals("ExtId: BOFF=4096 EOFF=5", e.toString());

        // update rewrites boff, day and hour but keeps eoff; 2^40 still fits below bit 44.
        e.update(1L << 40, 200, 23);
        assertEquals(1L << 40, e.getBoff());
        assertEquals(5, e.getEoff());
        assertEquals(200, e.getDay());
        assertEquals(23, e.getHour());
        assertNotEquals(same, e);
        assertEquals(e, new ExtId(ByteBuffer.wrap(e.get())));
    }
}
