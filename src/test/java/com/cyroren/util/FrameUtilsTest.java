/*
 * Checks FrameUtils.checksum against the standard check value of CRC-16/CCITT-FALSE, its byte
 * order through toBytes, the prefix form used on received frames, and the empty case.
 */
package com.cyroren.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FrameUtilsTest {

    @Test
    public void checkCodeIsCrc16CcittFalseSentHighByteFirst() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x29B1 is the standard check value over the nine ASCII digits.
        assertEquals(0x29B1, FrameUtils.checksum(check));
        assertArrayEquals(new byte[]{0x29, (byte) 0xB1}, FrameUtils.toBytes(FrameUtils.checksum(check), 2));
        // Over a prefix: a received frame is checked on all but its two trailing bytes.
        byte[] framed = FrameUtils.concat(check, new byte[]{0x29, (byte) 0xB1});
        assertEquals(0x29B1, FrameUtils.checksum(framed, framed.length - 2));
        // With no input, the initial value 0xFFFF is returned unchanged.
        assertEquals(0xFFFF, FrameUtils.checksum(new byte[0]));
    }
}
