package com.fenbevel.ceres.whs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.p2p.pppp_api.PPPP_APIs;

/**
 * One gateway's PPPP session. Packets go both ways on channel 0: a 4-byte little-endian header
 * (packet type in the top byte, payload length below it), then the payload. Types: 0x10 log-in
 * (the password, AES; the reply's one byte is 1 when it is accepted), 0x11 JSON command (AES, as
 * AESUtils makes it; the reply is AES JSON), 0x12 device tree (no payload; AES JSON reply), 0x13
 * notification from the gateway (AES JSON), 0x14 firmware data (plain bytes; once the announced
 * size is in, the gateway replies with AES JSON).
 * Handler messages: 0 toast, 6 connected / 5 connect failed (arg1 the PPPP error), 8 / 9 log-in
 * accepted / refused, 2 link lost, 10 / 101 notifications, 81 AES key reply, 83 upgrade reply,
 * 84 / 85 firmware transferred / failed.
 */
public class P2PGateway {
	private static final byte CHANNEL = 0;
	private static final int TYPE_LOGIN = 0x10;
	private static final int TYPE_COMMAND = 0x11;
	private static final int TYPE_NOTIFY = 0x13;
	private static final int TYPE_FIRMWARE = 0x14;
	private static final int REPLY_TIMEOUT = 10000;
	private static final int FIRMWARE_CHUNK = 32768;

	public String mGatewayDID;
	public String mGatewayPassword;
	public volatile boolean isConnected = false;
	public volatile boolean isAuth = false;

	private Handler mHandler;
	private volatile int mSession = -1;
	private int mGeneration = 0;
	private final Object mRequestLock = new Object();
	private final Object mReplyLock = new Object();
	private int mWaitType = -1;
	private byte[] mReply = null;

	public P2PGateway(Handler handler, String initString, String did, String password) {
		mHandler = handler;
		mGatewayDID = did;
		mGatewayPassword = password;
	}

	/** Connects in the background: 6 with the DID, or 5 with the PPPP error in arg1. */
	public void start_to_connect() {
		post(WHS.MSG_LOG, 0, "Connecting_to_gateway");
		final String did = mGatewayDID;
		final int generation;
		synchronized (this) {
			// Each connect or disconnect bumps the generation, so a connect thread that finishes
			// late can tell it has been superseded.
			generation = ++mGeneration;
		}
		new Thread() {
			public void run() {
				int ret = PPPP_APIs.PPPP_Connect(did, (byte) 1, 0);
				log("connect " + did + ": " + ret);
				synchronized (P2PGateway.this) {
					// A disconnect or a newer connect happened while PPPP_Connect blocked: a
					// session it opened is closed here instead of installed, and nothing is
					// posted.
					if (generation != mGeneration) {
						if (ret >= 0) {
							PPPP_APIs.PPPP_Close(ret);
						}
						return;
					}
					if (ret >= 0) {
						mSession = ret;
						isConnected = true;
					}
				}
				post(ret >= 0 ? WHS.MSG_CONNECT_SUCCEED : WHS.MSG_CONNECT_FAILED, ret, did);
			}
		}.start();
	}

	/** Logs in with the password as it is now (8 or 9), then keeps reading the session until it ends. */
	public void do_loop() {
		// The thread keeps this handle even if mSession changes; close(session) does nothing once
		// another session is current.
		final int session = mSession;
		if (session < 0) {
			return;
		}
		new Thread() {
			public void run() {
				post(WHS.MSG_LOG, 0, "send_login_password");
				byte[] pw = AESUtils.encryptAES(mGatewayPassword);
				int[] type = new int[1];
				byte[] reply = null;
				// When encryption gives null, an empty log-in payload is still sent.
				type[0] = write(session, TYPE_LOGIN, pw == null ? new byte[0] : pw, pw == null ? 0 : pw.length);
				if (type[0] >= 0) {
					reply = readPacket(session, type);
				}
				if (reply != null && type[0] == TYPE_LOGIN && reply.length > 0 && reply[0] == 1) {
					isAuth = true;
					post(WHS.MSG_AUTH_OK, 0, mGatewayDID);
				} else {
					// Read before close(), which sets mSession to -1.
					boolean mine = mSession == session;
					close(session);
					if (mine) {
						// A write or read that failed on the link posts 2. A refusal, a reply of
						// another type, or a close made on this side posts 9.
						post(type[0] < 0 && linkLost(type[0]) ? WHS.MSG_DISCONNECT_FROM : WHS.MSG_AUTH_NOTOK, 0, mGatewayDID);
					}
					return;
				}
				for (;;) {
					reply = readPacket(session, type);
					if (reply == null) {
						// Checked before close() for the same reason. A close made on this side
						// ends the loop without a message.
						boolean lost = mSession == session && linkLost(type[0]);
						close(session);
						if (lost) {
							post(WHS.MSG_DISCONNECT_FROM, 0, mGatewayDID);
						}
						return;
					}
					if (type[0] == TYPE_NOTIFY) {
						String json = AESUtils.delTailString(AESUtils.decryptAES(reply));
						log("notification: " + json);
						if (json != null) {
							// A notification with a "NextAction" key goes to CMD_NEXTACTION and
							// any other to CMD_ITEMSTATUS. Text that does not decrypt is dropped.
							post(json.contains("\"NextAction\"") ? WHS.CMD_NEXTACTION : WHS.CMD_ITEMSTATUS, 0, json);
						}
					} else {
						synchronized (mReplyLock) {
							// A reply whose type no request waits for is dropped. mRequestLock
							// keeps the waiter to one.
							if (type[0] == mWaitType) {
								mReply = reply;
								mReplyLock.notifyAll();
							}
						}
					}
				}
			}
		}.start();
	}

	/** Ends the session on purpose: nothing is posted. */
	public void disconnect() {
		int session;
		synchronized (this) {
			mGeneration++;
			session = mSession;
		}
		close(session);
	}

	/** Sends array()[0..len) (header and payload as WHS builds them); gives the reply's payload, or null. */
	public byte[] sendAndWaitReply(ByteBuffer buf, int len) {
		// Byte 3 of the little-endian header is the int's top byte, the type: 0x11 with 32 bytes
		// is 20 00 00 11.
		return request(buf.array()[3] & 0xFF, buf.array(), len);
	}

	/** The same for the further pages of a paged reply. */
	public byte[] loopWaitReply(ByteBuffer buf, int len) {
		return sendAndWaitReply(buf, len);
	}

	/** Sends the saveAESKey command; its reply goes to 81. */
	public void sendUserAesKey(final String json) {
		new Thread() {
			public void run() {
				post(WHS.MSG_LOG, 0, "send_aes_key");
				String reply = command(json);
				post(WHS.MSG_GATEWAY_SAVE_AESKEY_RSP, 0, reply != null ? reply : "{}");
			}
		}.start();
	}

	/** Asks the gateway to take a firmware of this size and MD5; its reply ({"upgrade":"accept"|"reject"}) goes to 83. */
	public void sendUpgradeRequest(final long size, final String md5, final String version) {
		new Thread() {
			public void run() {
				post(WHS.MSG_LOG, 0, "send_upgrade_request");
				String reply = command("{\"callid\":\"" + System.currentTimeMillis() + "\",\"method\":\"upgradeRequest\",\"param\":{\"size\":"
						+ size + ",\"md5\":\"" + md5 + "\",\"version\":\"" + version + "\"},\"option\":{}}");
				post(WHS.MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP, 0, reply != null ? reply : "{}");
			}
		}.start();
	}

	/** Sends the firmware file (on the caller's thread): 84 when the gateway has it whole and intact, else 85. */
	public void sendUpgradeFirmware(String path) {
		String reply = null;
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(path));
			// The whole file is held in memory, and its length must fit an int.
			byte[] data = new byte[(int) new File(path).length()];
			in.readFully(data);
			in.close();
			// Holding the lock for every chunk keeps command packets from falling between firmware
			// chunks. request() takes the same lock again, which Java allows on one thread.
			synchronized (mRequestLock) {
				for (int off = 0; off < data.length; off += FIRMWARE_CHUNK) {
					int len = Math.min(FIRMWARE_CHUNK, data.length - off);
					byte[] packet = packet(TYPE_FIRMWARE, data, off, len);
					// Only the last chunk waits for the reply. For example, 100000 bytes go as
					// 32768, 32768, 32768, then 1696 through request().
					if (off + len < data.length) {
						if (!isAuth || write(mSession, packet, packet.length) < 0) {
							break;
						}
					} else {
						reply = AESUtils.delTailString(AESUtils.decryptAES(request(TYPE_FIRMWARE, packet, packet.length)));
					}
				}
			}
		} catch (IOException e) {
			log("firmware: " + e);
		}
		log("firmware reply: " + reply);
		// Only a decrypted reply containing "ok" in quotes counts. A failed chunk, a time-out or
		// an IOException posts 85.
		post(reply != null && reply.contains("\"ok\"") ? WHS.MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE : WHS.MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR, 0, reply);
	}

	/** Tells the gateway to install the firmware it holds ("yes") or to drop it ("no"). */
	public void sendStartUpgradeCmd(final String answer) {
		new Thread() {
			public void run() {
				command("{\"callid\":\"" + System.currentTimeMillis() + "\",\"method\":\"startUpgrade\",\"param\":{\"start\":\""
						+ answer + "\"},\"option\":{}}");
			}
		}.start();
	}

	/** A JSON command in AESUtils' scheme; the decrypted reply, or null. */
	private String command(String json) {
		byte[] enc = AESUtils.encryptAES(json);
		byte[] packet = packet(TYPE_COMMAND, enc, 0, enc.length);
		byte[] reply = request(TYPE_COMMAND, packet, packet.length);
		// A reply that is not whole AES blocks is treated as no reply and is not decrypted.
		return reply == null || reply.length % AESUtils.AES_BLOCK_SIZE != 0 ? null : AESUtils.delTailString(AESUtils.decryptAES(reply));
	}

	/** One request at a time: sends the packet and waits for the reply of the same type. */
	private byte[] request(int type, byte[] packet, int len) {
		synchronized (mRequestLock) {
			int session = mSession;
			if (!isAuth || session < 0) {
				return null;
			}
			synchronized (mReplyLock) {
				// Set before the write, so a reply that arrives at once is not dropped by the
				// reader thread.
				mWaitType = type;
				mReply = null;
			}
			if (write(session, packet, len) < 0) {
				return null;
			}
			synchronized (mReplyLock) {
				long end = System.currentTimeMillis() + REPLY_TIMEOUT;
				long left;
				// The wait ends on a reply, on close() (which changes mSession and notifies), or
				// after 10 s. Early wake-ups recompute the time left.
				while (mReply == null && mSession == session && (left = end - System.currentTimeMillis()) > 0) {
					try {
						mReplyLock.wait(left);
					} catch (InterruptedException e) {
						break;
					}
				}
				byte[] reply = mReply;
				// Cleared so that a late reply to this request cannot be taken for the next one.
				mWaitType = -1;
				mReply = null;
				return reply;
			}
		}
	}

	private static byte[] packet(int type, byte[] payload, int off, int len) {
		ByteBuffer b = ByteBuffer.allocate(4 + len).order(ByteOrder.LITTLE_ENDIAN);
		// The type sits in the top 8 bits and len in the low 24, so len must stay below 2^24. Type
		// 0x14 with 32768 gives 0x14008000, sent as 00 80 00 14.
		b.putInt((type << 24) | len);
		b.put(payload, off, len);
		return b.array();
	}

	private static int write(int session, int type, byte[] payload, int len) {
		byte[] p = packet(type, payload, 0, len);
		return write(session, p, p.length);
	}

	private static int write(int session, byte[] packet, int len) {
		return PPPP_APIs.PPPP_Write(session, CHANNEL, packet, len);
	}

	/** The next packet's payload (its type in type[0]), or null with the PPPP error in type[0]. */
	private static byte[] readPacket(int session, int[] type) {
		byte[] head = new byte[4];
		int ret = readFully(session, head);
		if (ret == 0) {
			int h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
			// The low 24 bits give the payload length, at most 16777215.
			byte[] payload = new byte[h & 0xFFFFFF];
			ret = readFully(session, payload);
			if (ret == 0) {
				// The unsigned shift keeps the type in 0..255, never negative.
				type[0] = h >>> 24;
				return payload;
			}
		}
		type[0] = ret;
		return null;
	}

	/** Fills b, waiting as long as the session lasts; 0 or the PPPP error. */
	private static int readFully(int session, byte[] b) {
		byte[] part = new byte[b.length];
		int[] size = new int[1];
		int got = 0;
		while (got < b.length) {
			size[0] = b.length - got;
			// size[0] goes in as the bytes wanted and comes back as the bytes read. Each call
			// waits at most 1000 ms, and time-outs only loop again.
			int ret = PPPP_APIs.PPPP_Read(session, CHANNEL, part, size, 1000);
			// Bytes that arrived before a time-out or an error are kept, so partial reads add up.
			System.arraycopy(part, 0, b, got, size[0]);
			got += size[0];
			if (ret != PPPP_APIs.ERROR_PPPP_SUCCESSFUL && ret != PPPP_APIs.ERROR_PPPP_TIME_OUT) {
				return ret;
			}
		}
		return 0;
	}

	/** An error of the link, not a close made on this side. */
	private static boolean linkLost(int error) {
		// These two codes come from closing the session on this side, so no link loss is posted
		// for them.
		return error != PPPP_APIs.ERROR_PPPP_SESSION_CLOSED_CALLED && error != PPPP_APIs.ERROR_PPPP_INVALID_SESSION_HANDLE;
	}

	private void close(int session) {
		synchronized (this) {
			// Only the current session is closed. A second close of the same or an older handle
			// does nothing.
			if (session < 0 || session != mSession) {
				return;
			}
			mSession = -1;
			isConnected = false;
			isAuth = false;
		}
		PPPP_APIs.PPPP_Close(session);
		synchronized (mReplyLock) {
			// Wakes a request() waiting on this session so it returns null now rather than after
			// the time-out.
			mReplyLock.notifyAll();
		}
	}

	private void post(int what, int arg1, Object obj) {
		Message msg = mHandler.obtainMessage(what, arg1, 0, obj);
		mHandler.sendMessage(msg);
	}

	private static void log(String msg) {
		Log.v("P2PGateway", msg);
	}
}
