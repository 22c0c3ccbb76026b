package cn.lanbera.lowerServer;

import java.util.Arrays;

/**
 * One frame received from a meter, cut out of a receive buffer by the link's reader
 * (WIFI_LowerServerThread.readSocketThread, the BLE proxy). The layout is described in
 * SPIC_Command: 7B 7B | T | C | L0 L1 | D[L] | S, escaped from index 2, then 7D 7D.
 */
public class ReadMeterSocketOneData {
	/** link type byte T: 0x90 BLE, 0x91 Wi-Fi */
	public byte commType;
	/** command byte C; a reply echoes the command it answers */
	public byte cmd;
	/** payload D; in a reply, para[0] is the status */
	public byte[] para;
	private boolean dataOk = false;

	/**
	 * @param start
	 *            index of the first 7B in buf
	 * @param buf
	 *            receive buffer; it is reused by the reader, so the frame is copied here
	 * @param length
	 *            length of the frame including both 7B 7B and 7D 7D
	 */
	public ReadMeterSocketOneData(int start, byte[] buf, int length) {
		if (buf == null || start < 0 || length < 9 || start + length > buf.length) {
			return;
		}
		int end = start + length - 2;// index of the first 7D of the tail
		if (buf[start] != SPIC_Command.FRAME_HEAD || buf[start + 1] != SPIC_Command.FRAME_HEAD
				|| buf[end] != SPIC_Command.FRAME_TAIL || buf[end + 1] != SPIC_Command.FRAME_TAIL) {
			return;
		}
		// 去掉 7B/7D 后面插入的 0x80
		byte[] body = new byte[length - 4];
		int n = 0;
		for (int i = start + 2; i < end; i++) {
			body[n++] = buf[i];
			if ((buf[i] == SPIC_Command.FRAME_HEAD || buf[i] == SPIC_Command.FRAME_TAIL) && i + 1 < end
					&& buf[i + 1] == (byte) 0x80) {
				i++;
			}
		}
		if (n < 5) {
			return;
		}
		int len = (body[2] & 0xFF) | ((body[3] & 0xFF) << 8);
		if (len != n - 5) {
			return;
		}
		int sum = 0;
		for (int i = 0; i < n - 1; i++) {
			sum += body[i] & 0xFF;
		}
		if ((byte) sum != body[n - 1]) {
			return;
		}
		commType = body[0];
		cmd = body[1];
		para = Arrays.copyOfRange(body, 4, 4 + len);
		dataOk = true;
	}

	public boolean isDataOk() {
		return dataOk;
	}
}
