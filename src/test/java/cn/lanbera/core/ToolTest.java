package cn.lanbera.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The meter's frames carry ints and floats as four bytes, least significant byte first. */
public class ToolTest {

    @Test
    public void intsAndFloatsRoundTripLittleEndian() {
        assertArrayEquals(new byte[] {0x01, 0x02, 0x00, 0x00}, Tool.intToByte(513));
        assertArrayEquals(new byte[] {0x00, 0x00, (byte) 0x80, 0x3F}, Tool.floatToByte(1.0f));
        for (int i : new int[] {0, -2, Integer.MIN_VALUE, Integer.MAX_VALUE, 0x7D7B}) {
            assertEquals(i, Tool.byteToInt(Tool.intToByte(i)));
        }
        for (float f : new float[] {380.0f, 780.0f, -0.5f, 1.0e-6f, 5000.0f}) {
            assertEquals(f, Tool.byteToFloat(Tool.floatToByte(f)), 0f);
        }
    }

    /** A field is read from its first four bytes; one cut short reads as 0. */
    @Test
    public void fieldLongerOrShorterThanFourBytes() {
        assertEquals(513, Tool.byteToInt(new byte[] {0x01, 0x02, 0x00, 0x00, 0x7D, 0x7D}));
        assertEquals(0f, Tool.byteToFloat(new byte[] {0x00, 0x00, (byte) 0x80}), 0f);
        assertEquals(0f, Tool.byteToFloat(null), 0f);
    }
}
