/*
 * Pins down ByteUtils' byte-order conversions and hex formatting with fixed values.
 */
package com.cyroren.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void convertsIntegersBothWays() {
        // The bytes 0x01, 0x02 read as 0x0102 = 258 big-endian and as 0x0201 = 513 little-endian.
        assertEquals(258, ByteUtils.bytesToIntBigEndian(new byte[]{0x01, 0x02}));
        assertEquals(513, ByteUtils.bytesToIntLittleEndian(new byte[]{0x01, 0x02}));
        // Bytes are taken unsigned: (byte) 200 reads as 200, not -56.
        assertEquals(200, ByteUtils.bytesToIntLittleEndian(new byte[]{(byte) 200}));
        // Empty input gives 0.
        assertEquals(0, ByteUtils.bytesToIntBigEndian(new byte[0]));
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, ByteUtils.intToBytesBigEndian(0x12345678));
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, ByteUtils.intToBytesLittleEndian(0x12345678));
        // Reading starts at offset 1, past the 9: the bytes 00 00 80 3F little-endian form
        // 0x3F800000, which is 1.0f.
        assertEquals(1.0f, ByteUtils.readFloatLittleEndian(new byte[]{9, 0, 0, (byte) 0x80, 0x3F}, 1), 0f);
    }

    @Test
    public void writesHexStrings() {
        assertEquals("0AFF", ByteUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", ByteUtils.bytesToHex(null));
        // Every byte, the last included, is followed by a space.
        assertEquals("0A FF ", ByteUtils.bytesToHexWithSpaces(new byte[]{0x0A, (byte) 0xFF}));
    }
}
