package cn.lanbera.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.lanbera.core.Tool;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

/** The meter flash holds the calibration set packed with LZSS; unpacking must give it back byte for byte. */
public class LZSSTest {

    @Test
    public void noisyCalibrationTableRoundTrips() throws Exception {
        // a count, four dark values of 0, then a noisy K table
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Random random = new Random(8);
        body.write(Tool.intToByte(4005));
        body.write(new byte[16]);
        for (int i = 0; i < 4001; i++) {
            body.write(Tool.floatToByte(1.0e-5f * (1 + 0.05f * (float) random.nextGaussian())));
        }
        byte[] table = body.toByteArray();

        // the packed size of a table without repeats exceeds the table itself
        byte[] packed = new byte[table.length * 2];
        LZSSOutputArray out = new LZSSOutputArray();
        out.pack_write_new(table.length, table, 0, false, packed);
        int n = out.pack_write_new(0, null, 0, true, packed);

        byte[] back = new byte[table.length * 10];
        int m = new LZSSInputArray().decode(0, packed, n, back, 0, back.length);
        assertEquals(table.length, m);
        assertArrayEquals(table, Arrays.copyOf(back, m));
    }
}
