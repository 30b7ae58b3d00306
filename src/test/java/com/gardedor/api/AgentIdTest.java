/*
 * Pins down AgentId's observable rules. A name plus an agent type gives a 64-byte binary image, an
 * identifier string and a numeric id. An image read back from a byte array or a ByteBuffer gives
 * the same name, type and id. Ids sort naturally by name, and the constructors refuse certain
 * names, types and images.
 */
package com.gardedor.api;

import com.gardedor.api.AgentId.AgentType;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AgentIdTest {

    @Test
    void namesAnAgent() {
        AgentId a = new AgentId("app1");
        assertEquals(AgentType.JVM_AGENT, a.getType());
        assertEquals("2app1", a.getIdentifier());
        // Expected image for "app1" with the default type: type byte 2 first, then the four ASCII
        // name bytes, then zeros up to 64 bytes.
        byte[] image = new byte[64];
        image[0] = 2;
        System.arraycopy("app1".getBytes(), 0, image, 1, 4);
        assertArrayEquals(image, a.getBinary());
        assertEquals(a.getId(), new AgentId("app1").getId());
        // The type byte is hashed too.
        assertNotEquals(a.getId(), new AgentId("app1", AgentType.FREE_AGENT).getId());
    }

    @Test
    void readsBackFromItsImage() {
        AgentId a = new AgentId("web-01.eu_x", AgentType.FREE_AGENT);
        for (AgentId b : new AgentId[] {new AgentId(a.getBinary().clone()),
                new AgentId(ByteBuffer.wrap(a.getBinary().clone()))}) {
            assertEquals(a.getName(), b.getName());
            assertEquals(a.getType(), b.getType());
            assertEquals(a.getId(), b.getId());
        }
    }

    @Test
    void sortsByName() {
        List<AgentId> ids = new ArrayList<>();
        for (String n : new String[] {"b", "c", "a"}) {
            ids.add(new AgentId(n));
        }
        // A null comparator sorts by AgentId's natural order, which puts these names
        // alphabetically.
        ids.sort(null);
        assertEquals("abc", ids.get(0).getName() + ids.get(1).getName() + ids.get(2).getName());
    }

    @Test
    void refusesBadNamesAndImages() {
        assertThrows(IllegalArgumentException.class, () -> new AgentId(" "));
        assertThrows(IllegalArgumentException.class, () -> new AgentId("app 1"));
        assertThrows(IllegalArgumentException.class, () -> new AgentId("caf\u00e9"));
        // 62 name characters are accepted and 63 are refused, so the longest name is two bytes
        // shorter than the 64-byte image.
        assertThrows(IllegalArgumentException.class, () -> new AgentId("a".repeat(63)));
        new AgentId("a".repeat(62));
        assertThrows(IllegalArgumentException.class, () -> new AgentId("app1", AgentType.UNSPECIFIED_AGENT));
        byte[] image = new AgentId("app1").getBinary();
        // A 63-byte image and an image whose type byte is 9 are both refused.
        assertThrows(IllegalArgumentException.class, () -> new AgentId(Arrays.copyOf(image, 63)));
        byte[] unknown = image.clone();
        unknown[0] = 9;
        assertThrows(IllegalArgumentException.class, () -> new AgentId(unknown));
    }
}
