package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ScatterBuffersTest {

    private static ByteBuffer text(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static String read(ByteBuffer b, int from, int to) {
        return new String(b.array(), from, to - from, StandardCharsets.US_ASCII);
    }

    @Test
    void gathersIntoOneAndRestores() {
        ByteBuffer[] sources = { text("zz"), text("abc"), text("de") };
        ByteBuffer target = ByteBuffer.allocate(4);
        ScatterBuffers gather = new ScatterBuffers(sources, 1, 2, target);
        assertEquals(5, gather.getRemaining());
        gather.drainInto(4);

        assertEquals("abcd", read(target, 0, 4));
        assertEquals(4, gather.getTransferred());
        assertEquals(4, gather.countTransferred());
        assertEquals(0, sources[0].position());
        gather.restoreLimits();
        gather.restorePositions();
        assertEquals(2, sources[2].limit());
        assertEquals(0, sources[1].position());
        assertEquals(0, target.position());
    }

    @Test
    void scattersOneIntoSeveral() {
        ByteBuffer[] targets = { ByteBuffer.allocate(2), ByteBuffer.allocate(3), ByteBuffer.allocate(3) };
        ByteBuffer source = text("abcde");
        ScatterBuffers scatter = new ScatterBuffers(source, targets, 1, 2);
        scatter.fillFrom(source);

        assertEquals("abc", read(targets[1], 0, 3));
        assertEquals("de", read(targets[2], 0, 2));
        assertEquals(0, targets[0].position());
        assertEquals(5, scatter.countTransferred());
        assertEquals(5, scatter.getTransferred());
        scatter.restorePositions();
        assertArrayEquals(new int[] { 0, 0 }, new int[] { targets[1].position(), source.position() });
    }

    @Test
    void refusesNullsBadIndexesAndReadOnlyBuffers() {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        ByteBuffer[] buffers = { ByteBuffer.allocate(2), null };
        assertThrows(IllegalArgumentException.class, () -> new ScatterBuffers(buffers, 0, 1, null));
        assertThrows(IllegalArgumentException.class, () -> new ScatterBuffers(null, 0, 0, buffer));
        assertThrows(IllegalArgumentException.class, () -> new ScatterBuffers(buffers, 0, 2, buffer));
        assertThrows(IndexOutOfBoundsException.class, () -> new ScatterBuffers(buffers, 1, 2, buffer));
        assertThrows(IndexOutOfBoundsException.class, () -> new ScatterBuffers(buffers, -1, 1, buffer));
        assertThrows(ReadOnlyBufferException.class,
                () -> new ScatterBuffers(buffers, 0, 1, buffer.asReadOnlyBuffer()));
        ByteBuffer[] readOnly = { buffer.asReadOnlyBuffer() };
        assertThrows(ReadOnlyBufferException.class, () -> new ScatterBuffers(buffer, readOnly, 0, 1));
    }
}
