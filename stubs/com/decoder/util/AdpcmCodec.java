/*
 * Stand-in for the native audio codec com.decoder.util.AdpcmCodec: IMA ADPCM, 4 bits a sample, low
 * nibble first, to and from 16-bit little-endian mono PCM. One decoder and one encoder state, kept
 * from call to call as a stream goes on.
 */
package com.decoder.util;

public class AdpcmCodec {

	private static final int[] INDEX_TABLE = {
		-1, -1, -1, -1, 2, 4, 6, 8,
		-1, -1, -1, -1, 2, 4, 6, 8
	};

	private static final int[] STEP_TABLE = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
		2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};

	/** [0] predicted sample, [1] step index. */
	private static final int[] sDecState = new int[2];
	private static final int[] sEncState = new int[2];

	public static synchronized void resetDecoder(int preSample, int index) {
		setState(sDecState, preSample, index);
	}

	public static synchronized void resetEncoder(int preSample, int index) {
		setState(sEncState, preSample, index);
	}

	/**
	 * Decodes inLen ADPCM bytes into 4 * inLen bytes of PCM in out; gives the PCM size.
	 */
	public static synchronized int decode(byte[] in, int inLen, byte[] out) {
		int nOut = 0;
		for (int i = 0; i < inLen; i++) {
			for (int n = 0; n < 2; n++) {
				int code = (n == 0) ? (in[i] & 0x0F) : ((in[i] >> 4) & 0x0F);
				int sample = step(sDecState, code);
				out[nOut++] = (byte) sample;
				out[nOut++] = (byte) (sample >> 8);
			}
		}
		return nOut;
	}

	/**
	 * Encodes pcmLen bytes of PCM (a multiple of 4) into pcmLen / 4 ADPCM bytes in out; gives that
	 * size.
	 */
	public static synchronized int encode(byte[] pcm, int pcmLen, byte[] out) {
		int nOut = 0;
		for (int i = 0; i + 3 < pcmLen; i += 4) {
			int lo = encodeSample((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)));
			int hi = encodeSample((short) ((pcm[i + 2] & 0xFF) | (pcm[i + 3] << 8)));
			out[nOut++] = (byte) (lo | (hi << 4));
		}
		return nOut;
	}

	private static int encodeSample(int sample) {
		int stepSize = STEP_TABLE[sEncState[1]];
		int diff = sample - sEncState[0];
		int code = 0;
		if (diff < 0) {
			code = 8;
			diff = -diff;
		}
		if (diff >= stepSize) {
			code |= 4;
			diff -= stepSize;
		}
		if (diff >= stepSize >> 1) {
			code |= 2;
			diff -= stepSize >> 1;
		}
		if (diff >= stepSize >> 2) {
			code |= 1;
		}
		// The encoder follows the decoder's prediction so both stay in step.
		step(sEncState, code);
		return code;
	}

	/** Applies one 4-bit code to the state; gives the new sample. */
	private static int step(int[] state, int code) {
		int stepSize = STEP_TABLE[state[1]];
		int diff = stepSize >> 3;
		if ((code & 4) != 0) diff += stepSize;
		if ((code & 2) != 0) diff += stepSize >> 1;
		if ((code & 1) != 0) diff += stepSize >> 2;
		int sample = ((code & 8) != 0) ? state[0] - diff : state[0] + diff;
		setState(state, sample, state[1] + INDEX_TABLE[code]);
		return state[0];
	}

	private static void setState(int[] state, int sample, int index) {
		state[0] = Math.max(-32768, Math.min(32767, sample));
		state[1] = Math.max(0, Math.min(STEP_TABLE.length - 1, index));
	}
}
