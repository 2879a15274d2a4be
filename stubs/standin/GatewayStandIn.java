package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.decoder.util.AESCodec;

/**
 * Stand-in for a home-security gateway (see DeviceHost). Its state comes from its entry in
 * devices.json (did, password, checksum, version, items, events, network, siren, upgrade
 * "accept"/"reject", aeskey, lan: false for one elsewhere, which the LAN search doesn't reach) and
 * is kept in memory; resetfactory brings the entry back.
 * It answers the LAN search (UDP 12000 "search_gateway:<ip>:<port>" -> a TCP connection to that
 * address carrying "did,checksum,password") and PPPP sessions in P2PGateway's protocol: on channel
 * 0, packets of a 4-byte little-endian header (type << 24 | payload length) and the payload;
 * 0x10 log-in, 0x11 JSON command, 0x12 device tree, 0x13 notification, 0x14 firmware data (see
 * P2PGateway). JSON travels AES-encrypted (AESCodec with the key, AESUtils' tail padding).
 */
public class GatewayStandIn implements DeviceHost.Device {
	static final String DEFAULT_KEY = "0123456789ABCDEF";
	static final String TAIL = "123456789ABCDEF";
	static final int EVENTS_PER_PAGE = 2;

	final String factory;
	JSONObject data;
	final List<Session> sessions = new ArrayList<Session>();

	/** One logged-in session: its link, its AES key, where its event paging is, its firmware upload. */
	static class Session {
		Link link;
		String key;
		boolean auth;
		int eventIndex;
		JSONObject upgrade;
		ByteArrayOutputStream firmware;
		boolean firmwareOk;
	}

	GatewayStandIn(JSONObject data) {
		this.data = data;
		factory = data.toString();
	}

	public String did() {
		return data.optString("did");
	}

	public void serve(Link link) throws IOException {
		Session s = new Session();
		s.link = link;
		synchronized (this) {
			s.key = data.optString("aeskey", DEFAULT_KEY);
		}
		try {
			for (;;) {
				byte[] h = link.read(0, 4);
				int type = h[3] & 0xFF;
				byte[] p = link.read(0, (h[0] & 0xFF) | (h[1] & 0xFF) << 8 | (h[2] & 0xFF) << 16);
				if (type == 0x10) {
					boolean ok;
					synchronized (this) {
						ok = data.optString("password").equals(decrypt(p, s.key));
						if (ok && !s.auth) {
							sessions.add(s);
						}
						s.auth |= ok;
					}
					DeviceHost.log(did() + " log-in " + (ok ? "accepted" : "refused"));
					send(link, 0x10, new byte[] { (byte) (ok ? 1 : 0) });
				} else if (!s.auth) {
					DeviceHost.log(did() + ": packet " + type + " before log-in, dropped");
				} else if (type == 0x11) {
					String reply = command(s, decrypt(p, s.key));
					send(link, 0x11, encrypt(reply, s.key));
					if (reply.contains("\"startUpgrade\"") && reply.contains("\"installed\"")) {
						reboot();
					}
				} else if (type == 0x12) {
					send(link, 0x12, encrypt(reply("0", "devicejsontree", tree()), s.key));
				} else if (type == 0x14 && s.firmware != null) {
					s.firmware.write(p);
					if (s.firmware.size() >= s.upgrade.optLong("size")) {
						s.firmwareOk = md5(s.firmware.toByteArray()).equalsIgnoreCase(s.upgrade.optString("md5"));
						send(link, 0x14, encrypt(reply("0", "upgradeData", s.firmwareOk ? "ok" : "md5 error"), s.key));
					}
				}
			}
		} finally {
			synchronized (this) {
				sessions.remove(s);
			}
		}
	}

	/** A JSON command: the reply {"callid","method","result"} ("result" last: the app cuts event pages at it). */
	String command(Session s, String json) {
		DeviceHost.log(did() + " command " + json);
		try {
			JSONObject cmd = new JSONObject(json);
			String callid = cmd.optString("callid");
			String method = cmd.optString("method");
			JSONObject param = cmd.optJSONObject("param");
			if (param == null) {
				param = new JSONObject();
			}
			synchronized (this) {
				JSONObject items = data.getJSONObject("items");
				if (method.equals("devicejsontree")) {
					return reply(callid, method, tree());
				} else if (method.equals("controlItem")) {
					JSONObject item = items.getJSONObject(param.getString("id"));
					item.put("status", param.getString("value"));
					notifyChange(item);
					return reply(callid, method, new JSONObject().put("id", item.getString("id")).put("value", item.getString("status")));
				} else if (method.equals("removeItem")) {
					Object item = items.remove(param.getString("id"));
					return reply(callid, method, item == null ? "no such item" : item);
				} else if (method.equals("getMultiItemOneStatus")) {
					JSONObject result = new JSONObject();
					JSONArray ids = param.optJSONArray("id");
					for (Iterator<String> i = items.keys(); i.hasNext();) {
						JSONObject item = items.getJSONObject(i.next());
						if (ids == null || ids.toString().contains("\"" + item.getString("id") + "\"")) {
							result.put(item.getString("id"), item.optString("status", "Off"));
						}
					}
					return reply(callid, method, result);
				} else if (method.equals("getIpValue")) {
					return reply(callid, method, data.optJSONObject("network"));
				} else if (method.equals("getGatewaySiren")) {
					return reply(callid, method, new JSONObject().put("gatewaySiren", data.optBoolean("siren")));
				} else if (method.equals("getEventListMix")) {
					JSONArray events = data.optJSONArray("events");
					JSONArray page = new JSONArray();
					for (; events != null && s.eventIndex < events.length() && page.length() < EVENTS_PER_PAGE; s.eventIndex++) {
						page.put(events.get(s.eventIndex));
					}
					if (page.length() == 0) {
						s.eventIndex = 0;
					}
					return reply(callid, method, page);
				} else if (method.equals("resetfactory")) {
					data = new JSONObject(factory);
					return reply(callid, method, new JSONObject().put("result", "success"));
				} else if (method.equals("saveAESKey")) {
					String key = param.optString("aeskey");
					boolean ok = key.length() == 16;
					if (ok) {
						data.put("aeskey", key);
					}
					return reply(callid, method, new JSONObject().put("saved", ok ? "yes" : "no").put("aeskey", key));
				} else if (method.equals("upgradeRequest")) {
					String answer = data.optString("upgrade", "accept");
					s.upgrade = param;
					s.firmware = answer.equals("accept") ? new ByteArrayOutputStream() : null;
					s.firmwareOk = false;
					return new JSONObject().put("callid", callid).put("method", method).put("upgrade", answer).toString();
				} else if (method.equals("startUpgrade")) {
					boolean install = param.optString("start").equals("yes") && s.firmwareOk;
					if (install) {
						data.put("version", s.upgrade.optString("version"));
					}
					s.firmware = null;
					s.firmwareOk = false;
					return reply(callid, method, install ? "installed" : "dropped");
				}
				return reply(callid, method, "unknown method");
			}
		} catch (Exception e) {
			return "{\"result\":\"error: " + e.getMessage() + "\"}";
		}
	}

	/** The device tree: the gateway's did and version, and its items. */
	JSONObject tree() {
		try {
			JSONObject gateway = new JSONObject().put("did", did()).put("gateway_app_version", data.optString("version"));
			return new JSONObject().put("gateway", gateway).put("item", data.getJSONObject("items"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String reply(String callid, String method, Object result) {
		try {
			return new JSONObject().put("callid", callid).put("method", method).put("result", result).toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Tells every logged-in session of the item's new status (and its next action when it has one and turns on). */
	void notifyChange(JSONObject item) throws Exception {
		JSONObject source = new JSONObject().put("id", item.getString("id")).put("name", item.optString("name"))
				.put("value", item.getString("status"));
		List<String> notes = new ArrayList<String>();
		notes.add(new JSONObject().put("status", "ItemStatus").put("source", source).toString());
		if (item.has("next") && item.getString("status").equals("On")) {
			notes.add(new JSONObject().put("status", "NextAction").put("source", source).put("next", item.get("next")).toString());
		}
		for (Session s : sessions) {
			for (String n : notes) {
				try {
					send(s.link, 0x13, encrypt(n, s.key));
				} catch (IOException e) {
					DeviceHost.log(did() + ": notification lost: " + e);
				}
			}
		}
	}

	/** After installing a firmware the gateway restarts: its sessions end. */
	void reboot() {
		List<Session> all;
		synchronized (this) {
			all = new ArrayList<Session>(sessions);
		}
		DeviceHost.log(did() + " restarts with version " + data.optString("version"));
		for (Session s : all) {
			try {
				s.link.out.close();
			} catch (IOException ignored) {
			}
		}
	}

	static void send(Link link, int type, byte[] payload) throws IOException {
		byte[] p = new byte[4 + payload.length];
		int h = type << 24 | payload.length;
		for (int i = 0; i < 4; i++) {
			p[i] = (byte) (h >> (8 * i));
		}
		System.arraycopy(payload, 0, p, 4, payload.length);
		link.write(0, p);
	}

	static byte[] encrypt(String text, String key) {
		try {
			byte[] b = text.getBytes("UTF-8");
			int pad = (16 - b.length % 16) % 16;
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(b);
			for (int i = 0; i < pad; i++) {
				all.write(TAIL.charAt(pad - 1));
			}
			byte[] plain = all.toByteArray();
			byte[] k = key.getBytes("UTF-8");
			byte[] out = new byte[plain.length];
			AESCodec.AES_Encrypt(128, plain, plain.length, k, k.length, out);
			return out;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The text without its tail, or null when it can't be decrypted. */
	static String decrypt(byte[] data, String key) {
		try {
			byte[] k = key.getBytes("UTF-8");
			byte[] out = new byte[data.length];
			if (AESCodec.AES_Decrypt(128, data, data.length, k, k.length, out) < 0) {
				return null;
			}
			String text = new String(out, "UTF-8");
			for (int n = 1; n < 16; n++) {
				String tail = new String(new char[n]).replace('\0', TAIL.charAt(n - 1));
				if (text.endsWith(tail)) {
					return text.substring(0, text.length() - n);
				}
			}
			return text;
		} catch (IOException e) {
			return null;
		}
	}

	static String md5(byte[] data) {
		StringBuilder sb = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xFF));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/** The LAN search: each gateway answers on TCP at the address the broadcast names. */
	static void startSearchAnswers(final List<DeviceHost.Device> devices) throws IOException {
		final DatagramSocket socket = new DatagramSocket(12000);
		new Thread() {
			public void run() {
				byte[] buf = new byte[256];
				for (;;) {
					try {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						String[] ask = new String(buf, 0, packet.getLength(), "UTF-8").split(":");
						if (ask.length != 3 || !ask[0].equals("search_gateway")) {
							continue;
						}
						DeviceHost.log("gateway search from " + ask[1] + ":" + ask[2]);
						for (DeviceHost.Device d : devices) {
							if (d instanceof GatewayStandIn && ((GatewayStandIn) d).data.optBoolean("lan", true)) {
								answer((GatewayStandIn) d, ask[1], Integer.parseInt(ask[2].trim()));
							}
						}
					} catch (Exception e) {
						DeviceHost.log("gateway search: " + e);
					}
				}
			}
		}.start();
	}

	static void answer(GatewayStandIn g, String ip, int port) {
		String text;
		synchronized (g) {
			text = g.did() + "," + g.data.optString("checksum") + "," + g.data.optString("password");
		}
		try {
			Socket s = new Socket(ip, port);
			OutputStream out = s.getOutputStream();
			out.write(text.getBytes("UTF-8"));
			out.flush();
			s.close();
		} catch (IOException e) {
			DeviceHost.log(g.did() + " search answer to " + ip + ":" + port + ": " + e);
		}
	}
}
