package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;

/**
 * Data of the video/audio/speaker start and stop and manual record requests (IOCtrl 1, 2, 3, 4,
 * 19, 20, 41, 42), 8 bytes: 0..3 camera index, little-endian int; 4..7 reserved (0).
 */
public class Ex_IOCTRLAVStream {
	public static final int LEN_HEAD = 8;

	int camIndex;

	public Ex_IOCTRLAVStream(int camIndex) {
		this.camIndex = camIndex;
	}

	public byte[] getBytes() {
		byte[] result = new byte[LEN_HEAD];
		Arrays.fill(result, (byte) 0);
		// Only bytes 0..3 are written, so 4..7 stay 0 as the reserved field.
		System.arraycopy(Packet.intToByteArray_Little(camIndex), 0, result, 0, 4);
		return result;
	}
}
