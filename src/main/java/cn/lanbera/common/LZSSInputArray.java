package cn.lanbera.common;

import java.io.IOException;

/**
 * LZSS decoder with a 4096-byte ring window and matches of 3 to 18 bytes.
 */
public class LZSSInputArray {
	
	
    private static LZSSInputArray s_instance;
    private int N = 4096; // 缓冲区大小
    private int F = 18; // 编码数据的长度
    private int THRESHOLD = 2; 
    byte[] text_buf;

    int flags; // Reading bit buffer.
    private int pendPos, pendLen = -1, pendR; // Back-reference and write position kept between calls.

    /**
     * @param mode 0 starts a fresh decode, 2 first copies the pending back-reference
     * @param input_buf compressed data
     * @param input_size number of compressed bytes to read
     * @param utcByte output buffer
     * @param outPos first write position in utcByte
     * @param remaining number of bytes still wanted
     * @return number of decoded bytes, or -1 if none
     */
    public int decode(int mode,byte[] input_buf, int input_size,
            byte[] utcByte, int outPos, int remaining) throws IOException {
        int result;
        int r; // Where we will write code.
        int ibuf_p; // Next read byte position.
        int pos; // Start of the back-reference in text_buf.
        int i; // Length of the back-reference.

        // Null input returns 0, while a call that decodes nothing returns -1.
        if (input_buf == null) return 0;

        // The window is rebuilt on a fresh decode and kept otherwise, so matches can reach data from a previous call.
        // The first N - F slots start as spaces.
        if (mode == 0 || text_buf == null) {
            text_buf = new byte[N + F - 1];
            for (int k = 0; k < N - F; k++) {
                text_buf[k] = ' '; // We set all place to space.
            }
        }
        if (mode == 0) {

            // Fresh decodes write from 4078, so early back-references read the space padding.
            r = N - F;
            flags = 0;
            ibuf_p = 0;
            pos = 0;
            i = -1;
            result = 0;
        } else {
            ibuf_p = 0;
            pos = pendPos;
            i = pendLen;
            r = pendR;
            result = 0;
        }
        // Do decode job, loop until we have enough work or
        // no more input from compress data.
        while (remaining > 0) {

			
            if (mode == 2) {
                int k = 0;
                for (; k <= i && remaining > 0; k++) {
                    // Masking with N - 1 wraps the window, which needs N to be a power of two.
                    // Here + binds tighter than &.
                    byte c = utcByte[outPos] = text_buf[pos + k & N - 1];
                    text_buf[r] = c;
                    r = r + 1 & N - 1;
                    remaining--;
                    result++;
                    outPos++;
                }
                pos += k;
                i -= k;
                if (remaining == 0) break;
             }
            flags = flags >>> 1;

            // Fetch a new flag byte once the previous eight flags are used up.
            if ((flags & 256) == 0) {
                if (ibuf_p >= input_size) break;
                int c = input_buf[ibuf_p];
                if (c < 0) {
                    // Adds 256 to a negative byte: -1 becomes 255 and -128 becomes 128.
                    c = c + 255;
                    c++;
                }
                ibuf_p++;
                flags = c | 65280;
                flags &= 65535;
            }
            if ((flags & 1) == 1) {
				// Literal byte.
				if (ibuf_p >= input_size)
					break;
				int c = input_buf[ibuf_p];
				if (c < 0) {
					c = c + 255;
					c++;
				}
				ibuf_p++;
                text_buf[r] = (byte) c;
                r = r + 1 & N - 1;
                utcByte[outPos] = (byte) c;
                result++;
                remaining--;
                outPos++;
				// Clearing mode 2 stops the previous back-reference from being copied again.
				mode = 1;
            } else {
				// Back-reference: position and length.
				if (ibuf_p >= input_size) {
					break;
				}
				int c1 = input_buf[ibuf_p];
				if (c1 < 0) {
					c1 = c1 + 255;
					c1++;
				}
				
				if (++ibuf_p >= input_size) {
					break;
				}
				i = input_buf[ibuf_p];
				if (i < 0) {
					i = i + 255;
					i++;
				}
				ibuf_p++;
				// Bytes 0x34, 0x5A give position 0x534 and length field 10. Adding THRESHOLD makes
				// 12, and the k <= i loop copies 13 bytes.
				int z = (i & 240) << 4;
				int d = c1;
				pos = z | d;
				i = (i & 15) + THRESHOLD;
				// The copy happens at the top of the next pass, before the flags shift.
				mode = 2;
            }
        }
        pendPos = pos;
        pendLen = i;
        pendR = r;
        System.out.println("size-->"+result);        
        if (result == 0) {
        	return -1;
        } else {
        	return result;
        }        
    }
}
