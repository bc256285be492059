/*
 * Feeds raw payloads to UdpMessageHandler and records what reaches each callback of
 * UdpMessageTool.OnCallBack in one queue. A leading flag byte of 0, 1 or 2 marks the head, middle
 * and tail of a fragmented text. Plain text with no flag passes straight through, and a 0x11 flag
 * routes the rest of the bytes to messageByte.
 */
package com.ralroza.lyricmusic.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class UdpMessageHandlerTest {
    /**
     * Holds both Strings and byte arrays in arrival order, so one queue checks both callbacks.
     */
    private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final UdpMessageHandler handler = new UdpMessageHandler(new UdpMessageTool.OnCallBack() {
        @Override public void message(String message) { received.add(message); }
        @Override public void messageByte(byte[] data) { received.add(data); }
    });

    /**
     * Prefixes the UTF-8 text with one flag byte. For example, frame(2, "五") is 4 bytes: the flag
     * 2, then the three UTF-8 bytes of the character.
     */
    private static byte[] frame(int flag, String text) {
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] out = new byte[body.length + 1];
        out[0] = (byte) flag;
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }

    /**
     * Waits up to two seconds, so a delivery made off the calling thread is still seen. It returns
     * null if nothing arrives.
     */
    private Object next() throws InterruptedException {
        return received.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void fragmentsArriveAsOneString() throws Exception {
        handler.handleReceivedData(frame(0, "lyric:一二"));
        handler.handleReceivedData(frame(1, "三四"));
        handler.handleReceivedData(frame(2, "五"));
        assertEquals("lyric:一二三四五", next());
    }

    @Test
    public void midOrTailWithoutHeadIsDropped() throws Exception {
        // Neither fragment is preceded by a head. Getting "style:3" as the very next item proves
        // that nothing from them was queued.
        handler.handleReceivedData(frame(1, "lost"));
        handler.handleReceivedData(frame(2, "lost"));
        handler.handleReceivedData("style:3".getBytes());
        assertEquals("style:3", next());
    }

    @Test
    public void byteMessageArrivesAtMessageByte() throws Exception {
        // The 0x11 flag is stripped, and only 5, 6, 7 reach messageByte.
        handler.handleReceivedData(new byte[] {0x11, 5, 6, 7});
        assertArrayEquals(new byte[] {5, 6, 7}, (byte[]) next());
    }
}
