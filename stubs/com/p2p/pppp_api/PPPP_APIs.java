package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the PPPP peer-to-peer library: sessions to devices by DID, each with 8 channels of
 * ordered bytes. Here a session is a TCP connection to the device host named by the setting
 * pppp.server (host:port), which hands it to the device with that DID (stubs/standin). On the wire:
 * the DID (writeUTF), the host's answer (an int: 0 or an error code below), then frames
 * [channel byte][length int][bytes] both ways. The init string is passed through, not read.
 */
public class PPPP_APIs {
	public static final int ERROR_PPPP_SUCCESSFUL = 0;
	public static final int ERROR_PPPP_TIME_OUT = -3;
	public static final int ERROR_PPPP_INVALID_ID = -4;
	public static final int ERROR_PPPP_DEVICE_NOT_ONLINE = -6;
	public static final int ERROR_PPPP_INVALID_SESSION_HANDLE = -11;
	public static final int ERROR_PPPP_SESSION_CLOSED_REMOTE = -12;
	public static final int ERROR_PPPP_SESSION_CLOSED_CALLED = -14;

	public static int ms_verAPI = 0x03050000;

	private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private static final Map<Socket, Boolean> connecting = new HashMap<Socket, Boolean>();
	private static int nextHandle = 1;

	/** One session: the connection and what each channel has received and not yet read. */
	static class Session extends Thread {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		final byte[][] buf = new byte[8][];
		final int[] len = new int[8];
		volatile int closed = 0;

		Session(Socket s) throws IOException {
			socket = s;
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			for (int i = 0; i < 8; i++) {
				buf[i] = new byte[4096];
			}
			setDaemon(true);
		}

		public void run() {
			try {
				for (;;) {
					int ch = in.readUnsignedByte() & 7;
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					synchronized (this) {
						if (len[ch] + data.length > buf[ch].length) {
							byte[] b = new byte[Math.max(buf[ch].length * 2, len[ch] + data.length)];
							System.arraycopy(buf[ch], 0, b, 0, len[ch]);
							buf[ch] = b;
						}
						System.arraycopy(data, 0, buf[ch], len[ch], data.length);
						len[ch] += data.length;
						notifyAll();
					}
				}
			} catch (IOException e) {
				synchronized (this) {
					if (closed == 0) {
						closed = ERROR_PPPP_SESSION_CLOSED_REMOTE;
					}
					notifyAll();
				}
			}
		}
	}

	public static int PPPP_Initialize(byte[] initString) {
		return ERROR_PPPP_SUCCESSFUL;
	}

	public static int PPPP_DeInitialize() {
		synchronized (sessions) {
			for (Session s : sessions.values()) {
				close(s, ERROR_PPPP_SESSION_CLOSED_CALLED);
			}
			sessions.clear();
		}
		return ERROR_PPPP_SUCCESSFUL;
	}

	/** Gives a session handle (>= 0) or an error: -6 when no device has that DID, -3 when the host can't be reached. */
	public static int PPPP_Connect(String did, byte bEnableLanSearch, int udpPort) {
		if (did == null || did.length() == 0) {
			return ERROR_PPPP_INVALID_ID;
		}
		String server = System.getProperty("pppp.server", "127.0.0.1:32100");
		int colon = server.lastIndexOf(':');
		Socket socket = new Socket();
		synchronized (connecting) {
			connecting.put(socket, Boolean.TRUE);
		}
		try {
			socket.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 5000);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(10000);
			Session s = new Session(socket);
			s.out.writeUTF(did);
			s.out.flush();
			int answer = s.in.readInt();
			if (answer != ERROR_PPPP_SUCCESSFUL) {
				socket.close();
				return answer;
			}
			socket.setSoTimeout(0);
			s.start();
			synchronized (sessions) {
				sessions.put(nextHandle, s);
				return nextHandle++;
			}
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			return ERROR_PPPP_TIME_OUT;
		} finally {
			synchronized (connecting) {
				connecting.remove(socket);
			}
		}
	}

	/** Breaks off the connects under way. */
	public static int PPPP_Connect_Break() {
		synchronized (connecting) {
			for (Socket s : connecting.keySet()) {
				try {
					s.close();
				} catch (IOException ignored) {
				}
			}
		}
		return ERROR_PPPP_SUCCESSFUL;
	}

	public static int PPPP_Check(int session, st_PPPP_Session info) {
		Session s = get(session);
		if (s == null) {
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		}
		if (s.closed != 0) {
			return s.closed;
		}
		info.mode = 0;
		info.remoteAddress = s.socket.getInetAddress().getHostAddress();
		return ERROR_PPPP_SUCCESSFUL;
	}

	/** The bytes waiting to be read on a channel (nothing waits to be written: writes go straight out). */
	public static int PPPP_Check_Buffer(int session, byte channel, int[] writeSize, int[] readSize) {
		Session s = get(session);
		if (s == null) {
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		}
		synchronized (s) {
			if (writeSize != null) {
				writeSize[0] = 0;
			}
			if (readSize != null) {
				readSize[0] = s.len[channel & 7];
			}
			return s.closed != 0 && s.len[channel & 7] == 0 ? s.closed : ERROR_PPPP_SUCCESSFUL;
		}
	}

	/**
	 * Reads size[0] bytes of a channel, waiting at most timeoutMs. Gives 0; or -3 when the time ran
	 * out, with the bytes read so far (size[0] says how many); or the session's close reason.
	 */
	public static int PPPP_Read(int session, byte channel, byte[] data, int[] size, int timeoutMs) {
		Session s = get(session);
		if (s == null) {
			size[0] = 0;
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		}
		int ch = channel & 7;
		int want = size[0];
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (s) {
			while (s.len[ch] < want && s.closed == 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				try {
					s.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			int n = Math.min(want, s.len[ch]);
			System.arraycopy(s.buf[ch], 0, data, 0, n);
			System.arraycopy(s.buf[ch], n, s.buf[ch], 0, s.len[ch] - n);
			s.len[ch] -= n;
			size[0] = n;
			if (n == want) {
				return ERROR_PPPP_SUCCESSFUL;
			}
			return s.closed != 0 ? s.closed : ERROR_PPPP_TIME_OUT;
		}
	}

	/** Sends size bytes on a channel; gives the number sent or an error. */
	public static int PPPP_Write(int session, byte channel, byte[] data, int size) {
		Session s = get(session);
		if (s == null) {
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		}
		if (s.closed != 0) {
			return s.closed;
		}
		try {
			synchronized (s.out) {
				s.out.writeByte(channel & 7);
				s.out.writeInt(size);
				s.out.write(data, 0, size);
				s.out.flush();
			}
			return size;
		} catch (IOException e) {
			close(s, ERROR_PPPP_SESSION_CLOSED_REMOTE);
			return ERROR_PPPP_SESSION_CLOSED_REMOTE;
		}
	}

	public static int PPPP_Close(int session) {
		Session s;
		synchronized (sessions) {
			s = sessions.remove(session);
		}
		if (s == null) {
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		}
		close(s, ERROR_PPPP_SESSION_CLOSED_CALLED);
		return ERROR_PPPP_SUCCESSFUL;
	}

	public static int PPPP_ForceClose(int session) {
		return PPPP_Close(session);
	}

	private static Session get(int session) {
		synchronized (sessions) {
			return sessions.get(session);
		}
	}

	private static void close(Session s, int reason) {
		synchronized (s) {
			if (s.closed == 0) {
				s.closed = reason;
			}
			s.notifyAll();
		}
		try {
			s.socket.close();
		} catch (IOException ignored) {
		}
	}
}
