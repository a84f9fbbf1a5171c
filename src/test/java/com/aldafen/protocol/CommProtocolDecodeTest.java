/*
 * Checks that CommProtocol.decode rebuilds whole frames from arbitrary TCP chunks. Each test
 * encodes frames with encode_data, feeds decode split, joined, corrupted or padded with noise, and
 * collects every frame the handler receives, in order, in got.
 */
package com.aldafen.protocol;

import com.aldafen.protocol.protocol.CommProtocol;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** CommProtocol.decode against the byte streams TCP hands it. */
public class CommProtocolDecodeTest {
    /**
     * Every frame the decoder hands over, copied to its reported length.
     */
    private final List<byte[]> got = new ArrayList<>();
    private final CommProtocol protocol = new CommProtocol();

    {
        // An instance initializer, so each test gets its own protocol and list, with the handler
        // already set.
        protocol.setExcuteCmdHandler(new CommProtocol.excuteCmdHandler() {
            @Override
            public void handler(byte[] data, int len) {
                got.add(Arrays.copyOf(data, len));
            }
        });
    }

    /**
     * Body ints are cast to bytes; the receiver is always 1.
     */
    private static byte[] frame(int cmdId, int... body) {
        CommProtocol.cmdFrame f = new CommProtocol.cmdFrame();
        f.cmd_id = cmdId;
        f.id_receiver = 1;
        f.body = new byte[body.length];
        for (int i = 0; i < body.length; i++) f.body[i] = (byte) body[i];
        return CommProtocol.encode_data(f);
    }

    private static byte[] join(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] all = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    @Test
    public void framesSplitOrJoinedAcrossReadsComeOutWhole() {
        // Frame a arrives in pieces of 1 and 5 bytes; no frame may come out until it is whole.
        byte[] a = frame(0x11, 1, 0x0D), b = frame(0x04), c = frame(0x16, 1, 50);
        protocol.decode(Arrays.copyOfRange(a, 0, 1));
        protocol.decode(Arrays.copyOfRange(a, 1, 6));
        assertEquals(0, got.size());
        // One chunk carries the end of a, all of b and the start of c, so decode must emit two
        // frames and keep the remainder.
        byte[] rest = join(Arrays.copyOfRange(a, 6, a.length), b, Arrays.copyOfRange(c, 0, 4));
        protocol.decode(rest);
        protocol.decode(Arrays.copyOfRange(c, 4, c.length));
        assertEquals(3, got.size());
        assertArrayEquals(a, got.get(0));
        assertArrayEquals(b, got.get(1));
        assertArrayEquals(c, got.get(2));
    }

    @Test
    public void corruptedFrameAndNoiseAreDropped() {
        byte[] a = frame(0x11, 0, 1, 2), bad = frame(0x11, 0, 1, 1), c = frame(0x14);
        // Flips one bit of byte 6 of a frame that is otherwise like a, so only the integrity check
        // can reject it.
        bad[6] ^= 0x40;
        // Leading noise, a good frame, the bad frame and a good frame in one chunk; only the two
        // good frames must come out.
        protocol.decode(join(new byte[]{0x13, (byte) 0xA5, 3}, a, bad, c));
        assertEquals(2, got.size());
        assertArrayEquals(a, got.get(0));
        assertArrayEquals(c, got.get(1));
    }

    @Test
    public void noiseRightAfterAFrameEndingAtTheBufferEndIsDropped() {
        // 584 frames of 7 bytes and one of 8 end exactly at the end of the 4096-byte receive buffer.
        byte[][] parts = new byte[587][];
        // join copies each part, so one shared array in many slots is fine.
        Arrays.fill(parts, 0, 584, frame(0x04));
        parts[584] = frame(0x04, 0);
        parts[585] = new byte[]{0x13};
        parts[586] = frame(0x14);
        protocol.decode(join(parts));
        // 584 + 1 + 1 frames; the single noise byte is dropped.
        assertEquals(586, got.size());
        // The frame after the noise still arrives intact and last.
        assertArrayEquals(parts[586], got.get(585));
    }
}
