package com.p2p.extend;

/**
 * Head of a video, audio or file frame (stream IO types 2, 3, 5), 16 bytes, little-endian:
 * 0..1 codec id (AUTH_AV_IO_Proto.CODECID_*); 2 bits 0..6 number of viewers online, bit 7 set
 * while the device records; 3 flag (video: AUTH_AV_IO_Proto.VFRAME_FLAG_*, 0 = I-frame);
 * 4 XOR key of the data; 5 ADPCM step index (audio); 6..7 ADPCM predicted sample, signed (audio);
 * 8..11 size of the data after the head; 12..15 timestamp in ms, unsigned.
 * With AES on, the 16 head bytes travel AES-128 encrypted with the session key and each data byte
 * is XORed with the key byte.
 */
public class AVFrameHead {
	public static final int LEN_HEAD = 16;

	int nCodecID = 0;
	int nOnlineNum = 0;
	int nRemoteRecording = 0;
	int nFlag = 0;
	byte bytXorKey = 0;
	int nAdpcmAudioIndex = 0;
	short nAdpcmPreSample = 0;
	int nDataSize = 0;
	long nTimeStamp = 0;

	private void reset() {
		nCodecID = 0;
		nOnlineNum = 0;
		nRemoteRecording = 0;
		nFlag = 0;
		bytXorKey = 0;
		nAdpcmAudioIndex = 0;
		nAdpcmPreSample = 0;
		nDataSize = 0;
		nTimeStamp = 0;
	}

	/**
	 * beginPos is where the 16-byte head starts in byts.
	 */
	public void setData(final byte[] byts, int beginPos) {
		// A short or null buffer zeroes every field, so no value from the previous frame is left.
		if (null == byts || byts.length < beginPos + LEN_HEAD) {
			reset();
			return;
		}
		int nPos = beginPos;
		nCodecID = ((0xFF & byts[nPos + 1]) << 8) | (0xFF & byts[nPos + 0]);
		// Byte 2 carries two values: bits 0..6 the viewer count (0..127), bit 7 the recording
		// flag.
		nOnlineNum = 0x7F & byts[nPos + 2];
		nRemoteRecording = (0x80 & byts[nPos + 2]) != 0 ? 1 : 0;
		nFlag = 0xFF & byts[nPos + 3];
		bytXorKey = byts[nPos + 4];
		nAdpcmAudioIndex = 0xFF & byts[nPos + 5];
		// The cast keeps the sign: bytes 00 FF give 0xFF00, which is -256.
		nAdpcmPreSample = (short) (((0xFF & byts[nPos + 7]) << 8) | (0xFF & byts[nPos + 6]));
		// An int, so a byte 11 of 0x80 or more gives a negative size.
		nDataSize = ((0xFF & byts[nPos + 11]) << 24)
				| ((0xFF & byts[nPos + 10]) << 16)
				| ((0xFF & byts[nPos + 9]) << 8)
				| (0xFF & byts[nPos + 8]);
		// The mask keeps it unsigned: FF FF FF FF gives 4294967295, not -1.
		nTimeStamp = (((0xFF & byts[nPos + 15]) << 24)
				| ((0xFF & byts[nPos + 14]) << 16)
				| ((0xFF & byts[nPos + 13]) << 8)
				| (0xFF & byts[nPos + 12])) & 0xFFFFFFFFL;
	}

	public int getCodecID() {
		return nCodecID;
	}

	public int getOnlineNum() {
		return nOnlineNum;
	}

	/**
	 * 1 while the device records, else 0.
	 */
	public int isRemoteRecording() {
		return nRemoteRecording;
	}

	public int getFlag() {
		return nFlag;
	}

	public byte getXorKey() {
		return bytXorKey;
	}

	public int getAdpcmAudioIndex() {
		return nAdpcmAudioIndex;
	}

	public short getAdpcmPreSample() {
		return nAdpcmPreSample;
	}

	public int getDataSize() {
		return nDataSize;
	}

	public long getTimeStamp() {
		return nTimeStamp;
	}
}
