package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.decoder.util.AESCodec;
import com.decoder.util.AdpcmCodec;

/**
 * Stand-in for an IP camera (see DeviceHost), speaking the protocol of P2PDev, from its entry in
 * devices.json (did, password, admin, model, vendor, firmware, sd [total, free] MB, email, notify,
 * events [{time "yyyy-MM-dd HH:mm:ss" UTC, event}], wifi [{ssid, enc, signal}], joined).
 * A session: every packet is [size 3 bytes LE][stream IO type][16-byte head][data]. On channel 0
 * the camera sends AUTH REQ (type 1, a random 16-byte challenge), the app AUTH RESP (2, the
 * challenge AES-128 encrypted with the view password), the camera OK (3, a new session key
 * encrypted with the password) or FAILED (4). Then IOCtrl packets (type 4) go both ways on channel
 * 0: head = IOCtrl type, data size, XOR key, AES encrypted with the session key; data XORed with
 * the key. Video (H.264 of a picture drawn here, by jcodec's encoder) and audio (IMA ADPCM of a
 * tone) frames (types 2, 3; head as AVFrameHead, encrypted the same way) go on channel 1 (live) or
 * 3 (playback of an event). LAN search: "WAI0" on UDP 7200 gets "WAI1", DID at 16, model at 48.
 * The advanced settings (see settings(...)) keep their state in the same entry, with defaults when
 * absent: quality 1..6, flip 0..3, environment 0..1, brightness (raw 0x3f..0x4b), sensitivity 0..4,
 * detect 0..2, smtp {server, port, ssl, user, password, receiver}.
 */
public class CameraStandIn implements DeviceHost.Device {
	static final Random RANDOM = new Random();
	static final int W = 320, H = 240, CLIP = 10, PLAY_MS = 4000;
	static byte[][] liveClip, playbackClip;

	final JSONObject data;
	final List<long[]> events = new ArrayList<long[]>(); // {utc ms, kind}
	final List<Session> sessions = new ArrayList<Session>(); // logged in

	CameraStandIn(JSONObject data) throws JSONException, ParseException {
		this.data = data;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray a = data.optJSONArray("events");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject e = a.getJSONObject(i);
			events.add(new long[] {f.parse(e.getString("time")).getTime(), e.optInt("event", 1)});
		}
	}

	public String did() {
		return data.optString("did");
	}

	public void serve(Link link) throws IOException {
		new Session(link).serve();
	}

	/** One session with the app: the reader (IOCtrl dispatch) and, as its thread, the AV sender. */
	class Session extends Thread {
		final Link link;
		final byte[] key = new byte[16];
		final long start = System.currentTimeMillis();
		volatile boolean open = true, video, audio;
		volatile long playEnd; // session time at which the event being played back ends; 0: none
		boolean authed;

		Session(Link link) {
			this.link = link;
			setDaemon(true);
		}

		void serve() throws IOException {
			byte[] challenge = new byte[16];
			RANDOM.nextBytes(challenge);
			send(0, 1, head(1, 16), challenge);
			start();
			try {
				for (;;) {
					byte[] b = link.read(0, 4);
					byte[] p = link.read(0, (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16);
					if (b[3] == 1 && p[0] == 2) {
						auth(challenge, p);
					} else if (b[3] == 4 && authed) {
						byte[] h = new byte[16];
						AESCodec.AES_Decrypt(128, p, 16, key, 16, h);
						byte[] d = new byte[Math.min((h[2] & 0xFF) | (h[3] & 0xFF) << 8, p.length - 16)];
						for (int i = 0; i < d.length; i++) {
							d[i] = (byte) (p[16 + i] ^ h[4]);
						}
						try {
							ioctrl((h[0] & 0xFF) | (h[1] & 0xFF) << 8, d);
						} catch (JSONException e) {
							DeviceHost.log(did() + ": " + e);
						}
					}
				}
			} finally {
				open = false;
				synchronized (CameraStandIn.this) {
					sessions.remove(this);
				}
			}
		}

		void auth(byte[] challenge, byte[] p) throws IOException {
			byte[] pw = data.optString("password").getBytes();
			byte[] plain = new byte[16];
			AESCodec.AES_Decrypt(128, copy(p, 16, 16), 16, pw, pw.length, plain);
			if (!Arrays.equals(plain, challenge)) {
				DeviceHost.log(did() + ": wrong password");
				send(0, 1, head(4, 0), new byte[0]);
				return;
			}
			RANDOM.nextBytes(key);
			byte[] enc = new byte[16];
			AESCodec.AES_Encrypt(128, key, 16, pw, pw.length, enc);
			send(0, 1, head(3, 16), enc);
			authed = true;
			synchronized (CameraStandIn.this) {
				sessions.add(this);
			}
			DeviceHost.log(did() + ": logged in");
		}

		/** One IOCtrl request; the cases answer from the camera's state. */
		void ioctrl(int type, byte[] d) throws IOException, JSONException {
			DeviceHost.log(did() + ": ioctrl " + type);
			switch (type) {
			case 1: // video start (camera index)
				video = true;
				break;
			case 2: // video stop
				video = false;
				break;
			case 3: // audio start
				audio = true;
				break;
			case 4: // audio stop
				audio = false;
				break;
			case 5: { // device info: model, vendor, firmware, api version, SD total, free
				byte[] r = new byte[56];
				put(r, 0, data.optString("model"), 16);
				put(r, 16, data.optString("vendor"), 16);
				String[] fw = data.optString("firmware", "1.0.0.0").split("\\.");
				for (int i = 0; i < 4 && i < fw.length; i++) {
					r[35 - i] = (byte) Integer.parseInt(fw[i]); // shown as [35].[34].[33].[32]
				}
				JSONArray sd = data.optJSONArray("sd");
				putInt(r, 36, 1);
				putInt(r, 40, sd == null ? 0 : sd.optInt(0));
				putInt(r, 44, sd == null ? 0 : sd.optInt(1));
				reply(6, r);
				break;
			}
			case 7: { // playback control: camera, command, event time
				int cmd = getInt(d, 4);
				if (cmd == 0) {
					boolean found = false;
					synchronized (CameraStandIn.this) {
						for (long[] e : events) {
							found |= e[0] / 1000 == time(d, 12) / 1000;
						}
					}
					playEnd = found ? System.currentTimeMillis() - start + PLAY_MS : 0;
					reply(8, playResp(0, found ? 0 : 0xf0));
				} else if (cmd == 3) {
					playEnd = 0;
					reply(8, playResp(3, 0));
				}
				break;
			}
			case 10: // list events in [start, end]
				listEvents(getInt(d, 0), time(d, 4), time(d, 12));
				break;
			case 13: // e-mail alert on/off
			case 15: // event notification on/off
				synchronized (CameraStandIn.this) {
					data.put(type == 13 ? "email" : "notify", d.length > 0 && d[0] != 0);
				}
				break;
			case 17: { // on/off values: e-mail, notify, manual recording, auto delete, soft AP
				byte[] r = new byte[8];
				r[0] = (byte) (data.optBoolean("email") ? 1 : 0);
				r[1] = (byte) (data.optBoolean("notify") ? 1 : 0);
				reply(18, r);
				break;
			}
			case 27: { // Wi-Fi networks the camera sees
				JSONArray w = data.optJSONArray("wifi");
				int n = w == null ? 0 : w.length();
				byte[] r = new byte[4 + 36 * n];
				putInt(r, 0, n);
				for (int i = 0; i < n; i++) {
					JSONObject ap = w.getJSONObject(i);
					put(r, 4 + 36 * i, ap.getString("ssid"), 31);
					r[4 + 36 * i + 32] = 1;
					r[4 + 36 * i + 33] = (byte) ap.optInt("enc", 1);
					r[4 + 36 * i + 34] = (byte) ap.optInt("signal", 50);
					r[4 + 36 * i + 35] = (byte) (ap.getString("ssid").equals(data.optString("joined")) ? 1 : 0);
				}
				reply(28, r);
				break;
			}
			case 29: { // join a Wi-Fi network: SSID, password, mode, encryption
				String ssid = string(d, 0, 32);
				JSONArray w = data.optJSONArray("wifi");
				boolean known = false;
				for (int i = 0; w != null && i < w.length(); i++) {
					known |= ssid.equals(w.getJSONObject(i).getString("ssid"));
				}
				if (known) {
					synchronized (CameraStandIn.this) {
						data.put("joined", ssid);
					}
				}
				byte[] r = new byte[8];
				putInt(r, 0, known ? 0 : -1);
				reply(30, r);
				break;
			}
			case 47: { // admin password check
				byte[] r = new byte[8];
				r[0] = (byte) (string(d, 0, 32).equals(data.optString("admin")) ? 0 : 1);
				reply(48, r);
				break;
			}
			case 108: { // remove count events at a time
				int removed = 0;
				synchronized (CameraStandIn.this) {
					for (int i = events.size() - 1; i >= 0 && removed < (d[13] & 0xFF); i--) {
						if (events.get(i)[0] / 1000 == time(d, 4) / 1000) {
							events.remove(i);
							removed++;
						}
					}
				}
				byte[] r = new byte[16];
				putInt(r, 0, removed > 0 ? 0 : 1);
				putInt(r, 4, removed);
				reply(109, r);
				break;
			}
			default:
				settings(type, d);
				break;
			}
		}

		/** The advanced settings' requests (ActivitySettingAdvanced): each answers from, or changes, the camera's entry. */
		void settings(int type, byte[] d) throws IOException, JSONException {
			byte[] r = new byte[8];
			synchronized (CameraStandIn.this) {
				switch (type) {
				case 21: { // camera password: old (32), new (32); result 0 or -1
					boolean ok = string(d, 0, 32).equals(data.optString("password"));
					if (ok) {
						data.put("password", string(d, 32, 32));
					}
					putInt(r, 0, ok ? 0 : -1);
					reply(22, r);
					break;
				}
				case 23: // video parameter: camera, fields (1 quality, 2 flip, 4 environment), quality, flip, environment
					String[] names = {"quality", "flip", "environment"};
					for (int i = 0; i < 3; i++) {
						if ((d[1] & (1 << i)) != 0) {
							data.put(names[i], d[2 + i] & 0xFF);
						}
					}
					reply(24, r);
					break;
				case 25: // video parameter
					r[1] = 7;
					r[2] = (byte) data.optInt("quality", 4);
					r[3] = (byte) data.optInt("flip");
					r[4] = (byte) data.optInt("environment");
					reply(26, r);
					break;
				case 31: // motion detection: channel, sensitivity
				case 65: // detect mode: channel, mode
					data.put(type == 31 ? "sensitivity" : "detect", getInt(d, 4));
					reply(type + 1, r);
					break;
				case 33:
				case 67:
					putInt(r, 4, type == 33 ? data.optInt("sensitivity", 2) : data.optInt("detect"));
					reply(type + 1, r);
					break;
				case 39: { // format the SD card: storage; reply storage, result (0 done, 1 no card)
					JSONArray sd = data.optJSONArray("sd");
					boolean card = sd != null && sd.optInt(0) > 0;
					if (card) {
						sd.put(1, sd.optInt(0));
						events.clear();
					}
					r[1] = (byte) (card ? 0 : 1);
					reply(40, r);
					break;
				}
				case 43: // e-mail: server (64), port, SSL (+3), user (80), password (32), receiver (80)
					data.put("smtp", new JSONObject().put("server", string(d, 0, 64)).put("port", getInt(d, 64))
							.put("ssl", d[68] != 0).put("user", string(d, 72, 80)).put("password", string(d, 152, 32))
							.put("receiver", string(d, 184, 80)));
					reply(44, r);
					break;
				case 45: {
					JSONObject m = data.optJSONObject("smtp");
					m = m == null ? new JSONObject() : m;
					byte[] e = new byte[264];
					put(e, 0, m.optString("server"), 63);
					putInt(e, 64, m.optInt("port", 25));
					e[68] = (byte) (m.optBoolean("ssl") ? 1 : 0);
					put(e, 72, m.optString("user"), 79);
					put(e, 152, m.optString("password"), 31);
					put(e, 184, m.optString("receiver"), 79);
					reply(46, e);
					break;
				}
				case 100: { // device stats: users logged in / watching, SD file count, LAN IP (no WAN)
					byte[] s = new byte[32];
					s[0] = (byte) sessions.size();
					for (Session x : sessions) {
						s[1] += x.video ? 1 : 0;
					}
					s[16] = (byte) events.size();
					s[17] = (byte) (events.size() >> 8);
					byte[] ip = lanAddress();
					for (int i = 0; i < 4; i++) {
						s[24 + i] = ip[3 - i]; // shown last byte first
					}
					reply(101, s);
					break;
				}
				case 128: // brightness: day (0) / night (1), raw value
					r[1] = (byte) data.optInt("brightness", 0x45);
					reply(129, r);
					break;
				case 130:
					data.put("brightness", d[1] & 0xFF);
					reply(131, r);
					break;
				default:
					break;
				}
			}
		}

		void listEvents(int channel, long from, long to) throws IOException {
			List<long[]> found = new ArrayList<long[]>();
			synchronized (CameraStandIn.this) {
				for (long[] e : events) {
					if (e[0] >= from && e[0] <= to) {
						found.add(e);
					}
				}
			}
			int i = 0;
			do {
				int n = Math.min(100, found.size() - i);
				byte[] r = new byte[12 + 12 * n];
				putInt(r, 0, channel);
				putInt(r, 4, found.size());
				r[9] = 1;
				r[10] = (byte) n;
				r[11] = 1;
				for (int k = 0; k < n; k++, i++) {
					putTime(r, 12 + 12 * k, found.get(i)[0]);
					r[12 + 12 * k + 8] = (byte) found.get(i)[1];
				}
				reply(11, r);
			} while (i < found.size());
		}

		/** The AV sender: frames of the live picture on channel 1, or of an event on channel 3. */
		public void run() {
			int channel = 0, frame = 0;
			long nextVideo = 0, nextAudio = 0, samples = 0;
			int[] adpcm = new int[2];
			try {
				while (open) {
					long t = System.currentTimeMillis() - start;
					int ch = playEnd > 0 ? 3 : video ? 1 : 0;
					if (ch != channel) {
						channel = ch;
						frame = 0;
						nextVideo = nextAudio = t;
					}
					if (ch != 0 && t >= nextVideo) {
						byte[][] clip = clip(ch == 3);
						frame(ch, 2, 3, frame % CLIP == 0 ? 0 : 1, clip[frame++ % CLIP], nextVideo);
						nextVideo += 100;
					}
					if (ch != 0 && audio && t >= nextAudio) {
						int[] at = adpcm.clone();
						byte[] sound = tone(samples, adpcm);
						frame(ch, 3, 1280, at[1] << 16 | at[0] & 0xFFFF, sound, nextAudio);
						samples += 1280;
						nextAudio += 160;
					}
					if (ch == 3 && t >= playEnd) {
						playEnd = 0;
						reply(8, playResp(4, 0));
					}
					Thread.sleep(20);
				}
			} catch (Exception e) {
				open = false;
			}
		}

		/** flag: video, 0 I-frame / 1 P-frame; audio, ADPCM step index << 16 | predicted sample. */
		void frame(int channel, int sio, int codec, int flag, byte[] body, long time) throws IOException {
			byte[] h = new byte[16];
			h[0] = (byte) codec;
			h[1] = (byte) (codec >> 8);
			h[2] = 1; // viewers online
			if (sio == 2) {
				h[3] = (byte) flag;
			} else {
				h[5] = (byte) (flag >> 16);
				h[6] = (byte) flag;
				h[7] = (byte) (flag >> 8);
			}
			putInt(h, 8, body.length);
			putInt(h, 12, (int) time);
			send(channel, sio, h, body);
		}

		void reply(int type, byte[] body) throws IOException {
			send(0, 4, head(type, body.length), body);
		}

		/** [size][type][head][data]; after the log-in the head goes encrypted, the data XORed. */
		void send(int channel, int sio, byte[] head, byte[] body) throws IOException {
			byte[] p = new byte[20 + body.length];
			putInt(p, 0, 16 + body.length);
			p[3] = (byte) sio;
			byte x = 0;
			if (sio != 1) {
				x = (byte) RANDOM.nextInt(256);
				head[4] = x;
				AESCodec.AES_Encrypt(128, copy(head, 0, 16), 16, key, 16, head);
			}
			System.arraycopy(head, 0, p, 4, 16);
			for (int i = 0; i < body.length; i++) {
				p[20 + i] = (byte) (body[i] ^ x);
			}
			link.write(channel, p);
		}
	}

	/** Playback reply: command, percentage (shorts), result (0 or a play error such as 0xf0, no record). */
	static byte[] playResp(int cmd, int result) {
		byte[] r = new byte[12];
		r[0] = (byte) cmd;
		putInt(r, 4, result);
		return r;
	}

	/** This host's IPv4 address on the stand-in LAN (0.0.0.0 if none). */
	static byte[] lanAddress() throws IOException {
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(n.getInetAddresses())) {
				if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
					return a.getAddress();
				}
			}
		}
		return new byte[4];
	}

	static byte[] head(int type, int size) {
		byte[] h = new byte[16];
		h[0] = (byte) type;
		h[1] = (byte) (type >> 8);
		h[2] = (byte) size;
		h[3] = (byte) (size >> 8);
		return h;
	}

	/** The picture: three colour bars (live red, green, blue; playback blue, green, red) and a white block moving along the bottom. */
	static synchronized byte[][] clip(boolean playback) {
		if ((playback ? playbackClip : liveClip) == null) {
			H264Encoder encoder = H264Encoder.createH264Encoder();
			encoder.setKeyInterval(CLIP);
			byte[][] clip = new byte[CLIP][];
			for (int n = 0; n < CLIP; n++) {
				Picture pic = Picture.create(W, H, ColorSpace.YUV420J);
				for (int y = 0; y < H; y++) {
					for (int x = 0; x < W; x++) {
						int bar = x * 3 / W;
						int rgb = bar == 1 ? 0x00FF00 : (bar == 0) != playback ? 0xFF0000 : 0x0000FF;
						if (y >= H - 50 && y < H - 10 && x >= n * W / CLIP && x < n * W / CLIP + 30) {
							rgb = 0xFFFFFF;
						}
						int r = rgb >> 16, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
						pic.getPlaneData(0)[y * W + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000 - 128);
						if (x % 2 == 0 && y % 2 == 0) {
							pic.getPlaneData(1)[y / 2 * W / 2 + x / 2] = (byte) ((-169 * r - 331 * g + 500 * b) / 1000);
							pic.getPlaneData(2)[y / 2 * W / 2 + x / 2] = (byte) ((500 * r - 419 * g - 81 * b) / 1000);
						}
					}
				}
				ByteBuffer out = encoder.encodeFrame(pic, ByteBuffer.allocate(W * H * 3)).getData();
				clip[n] = new byte[out.remaining()];
				out.get(clip[n]);
			}
			if (playback) {
				playbackClip = clip;
			} else {
				liveClip = clip;
			}
		}
		return playback ? playbackClip : liveClip;
	}

	/**
	 * The sound: 160 ms (1280 samples at 8 kHz) of a 412.5 Hz tone from sample n, as 640 bytes of
	 * IMA ADPCM from the coder state st {predicted sample, step index}, which moves on.
	 */
	static byte[] tone(long n, int[] st) {
		byte[] pcm = new byte[2 * 1280];
		for (int i = 0; i < 1280; i++) {
			int s = (int) (8000 * Math.sin(2 * Math.PI * 412.5 * (n + i) / 8000));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		byte[] out = new byte[640];
		synchronized (AdpcmCodec.class) {
			AdpcmCodec.resetEncoder(st[0], st[1]);
			AdpcmCodec.encode(pcm, pcm.length, out);
			AdpcmCodec.resetDecoder(st[0], st[1]);
			AdpcmCodec.decode(out, out.length, pcm);
		}
		st[0] = (short) ((pcm[pcm.length - 2] & 0xFF) | pcm[pcm.length - 1] << 8);
		for (int i = 0; i < 2 * out.length; i++) {
			int code = (out[i / 2] >> (4 * (i % 2))) & 7;
			st[1] = Math.max(0, Math.min(88, st[1] + (code < 4 ? -1 : 2 * code - 6)));
		}
		return out;
	}

	/** Answers the LAN searches (SearchDID): each camera sends "WAI1", its DID at 16 and model at 48. */
	static void startSearchAnswers(final List<DeviceHost.Device> devices) {
		Thread t = new Thread() {
			public void run() {
				try {
					DatagramSocket socket = new DatagramSocket(7200);
					byte[] buf = new byte[64];
					for (;;) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						if (p.getLength() < 4 || !new String(buf, 0, 4, "US-ASCII").equals("WAI0")) {
							continue;
						}
						for (DeviceHost.Device d : devices) {
							if (d instanceof CameraStandIn) {
								byte[] a = new byte[124];
								put(a, 0, "WAI1", 4);
								put(a, 16, d.did(), 32);
								put(a, 48, ((CameraStandIn) d).data.optString("model"), 16);
								socket.send(new DatagramPacket(a, a.length, p.getAddress(), p.getPort()));
							}
						}
						DeviceHost.log("camera search from " + p.getAddress());
					}
				} catch (IOException e) {
					DeviceHost.log("camera search answers: " + e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Ex_DayTime_t: year (2 bytes LE), month 1..12, day, weekday, hour, minute, second; UTC. */
	static long time(byte[] b, int pos) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set((b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8, b[pos + 2] - 1, b[pos + 3], b[pos + 5], b[pos + 6], b[pos + 7]);
		return c.getTimeInMillis();
	}

	static void putTime(byte[] b, int pos, long ms) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(ms);
		b[pos] = (byte) c.get(Calendar.YEAR);
		b[pos + 1] = (byte) (c.get(Calendar.YEAR) >> 8);
		b[pos + 2] = (byte) (c.get(Calendar.MONTH) + 1);
		b[pos + 3] = (byte) c.get(Calendar.DAY_OF_MONTH);
		b[pos + 4] = (byte) c.get(Calendar.DAY_OF_WEEK);
		b[pos + 5] = (byte) c.get(Calendar.HOUR_OF_DAY);
		b[pos + 6] = (byte) c.get(Calendar.MINUTE);
		b[pos + 7] = (byte) c.get(Calendar.SECOND);
	}

	static int getInt(byte[] b, int pos) {
		return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF) << 16 | (b[pos + 3] & 0xFF) << 24;
	}

	static void putInt(byte[] b, int pos, int v) {
		for (int i = 0; i < 4; i++) {
			b[pos + i] = (byte) (v >> (8 * i));
		}
	}

	/** A string of at most max bytes at pos (the rest stays 0). */
	static void put(byte[] b, int pos, String s, int max) {
		byte[] sb = s.getBytes();
		System.arraycopy(sb, 0, b, pos, Math.min(sb.length, max));
	}

	/** The NUL-terminated string in the n bytes at pos. */
	static String string(byte[] b, int pos, int n) {
		int len = 0;
		while (len < n && pos + len < b.length && b[pos + len] != 0) {
			len++;
		}
		return new String(b, pos, len);
	}

	static byte[] copy(byte[] b, int pos, int n) {
		byte[] r = new byte[n];
		System.arraycopy(b, pos, r, 0, n);
		return r;
	}
}
