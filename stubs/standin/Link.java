package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The device side of a PPPP session (stand-in, see DeviceHost): frames [channel][length][bytes].
 * One reader (the device's session thread) takes whole frames; writes may come from several threads.
 */
public class Link {
	final DataInputStream in;
	final DataOutputStream out;
	private final byte[][] pending = new byte[8][];
	private final int[] pendingLen = new int[8];

	Link(DataInputStream in, DataOutputStream out) {
		this.in = in;
		this.out = out;
		for (int i = 0; i < 8; i++) {
			pending[i] = new byte[0];
		}
	}

	/** The next frame, whatever its channel: [0] is the channel, the rest the bytes. */
	public byte[] frame() throws IOException {
		int ch = in.readUnsignedByte();
		byte[] data = new byte[in.readInt() + 1];
		in.readFully(data, 1, data.length - 1);
		data[0] = (byte) ch;
		return data;
	}

	/** Exactly n bytes of one channel (the app may split or join its writes); frames of other channels wait. */
	public byte[] read(int channel, int n) throws IOException {
		while (pendingLen[channel] < n) {
			byte[] f = frame();
			int ch = f[0] & 7;
			if (pendingLen[ch] + f.length - 1 > pending[ch].length) {
				byte[] b = new byte[Math.max(pending[ch].length * 2, pendingLen[ch] + f.length)];
				System.arraycopy(pending[ch], 0, b, 0, pendingLen[ch]);
				pending[ch] = b;
			}
			System.arraycopy(f, 1, pending[ch], pendingLen[ch], f.length - 1);
			pendingLen[ch] += f.length - 1;
		}
		byte[] result = new byte[n];
		System.arraycopy(pending[channel], 0, result, 0, n);
		System.arraycopy(pending[channel], n, pending[channel], 0, pendingLen[channel] - n);
		pendingLen[channel] -= n;
		return result;
	}

	public void write(int channel, byte[] data, int off, int len) throws IOException {
		synchronized (out) {
			out.writeByte(channel);
			out.writeInt(len);
			out.write(data, off, len);
			out.flush();
		}
	}

	public void write(int channel, byte[] data) throws IOException {
		write(channel, data, 0, data.length);
	}
}
