package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the devices of the home network (gateways and IP cameras), run by stubs/lan in its
 * network namespace: reads them from stubs/devices.json, keeps their state, and answers PPPP sessions
 * (the wire of stubs/com/p2p/pppp_api/PPPP_APIs) and the LAN searches from that state.
 * Usage: DeviceHost devices.json [port]
 */
public class DeviceHost {

	/** A device that takes PPPP sessions. */
	public interface Device {
		String did();

		void serve(Link link) throws IOException;
	}

	static final List<Device> devices = new ArrayList<Device>();

	public static void main(String[] args) throws Exception {
		byte[] data = new byte[(int) new File(args[0]).length()];
		FileInputStream f = new FileInputStream(args[0]);
		new DataInputStream(f).readFully(data);
		f.close();
		JSONObject all = new JSONObject(new String(data, "UTF-8"));
		JSONArray gateways = all.optJSONArray("gateways");
		for (int i = 0; gateways != null && i < gateways.length(); i++) {
			devices.add(new GatewayStandIn(gateways.getJSONObject(i)));
		}
		JSONArray cameras = all.optJSONArray("cameras");
		for (int i = 0; cameras != null && i < cameras.length(); i++) {
			devices.add(new CameraStandIn(cameras.getJSONObject(i)));
		}
		GatewayStandIn.startSearchAnswers(devices);
		CameraStandIn.startSearchAnswers(devices);
		ServerSocket server = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 32100);
		log("serving " + devices.size() + " devices on port " + server.getLocalPort());
		for (;;) {
			final Socket s = server.accept();
			new Thread() {
				public void run() {
					session(s);
				}
			}.start();
		}
	}

	/** One PPPP session: the DID, the answer (0, or -6 when no device has it), then the device's frames. */
	static void session(Socket s) {
		try {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			String did = in.readUTF();
			Device device = null;
			synchronized (devices) {
				for (Device d : devices) {
					if (d.did().equalsIgnoreCase(did)) {
						device = d;
					}
				}
			}
			out.writeInt(device == null ? -6 : 0);
			out.flush();
			log("session " + did + (device == null ? ": no such device" : ""));
			if (device != null) {
				device.serve(new Link(in, out));
			}
		} catch (IOException e) {
			log("session ended: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	static void log(String msg) {
		System.out.println("devices> " + msg);
		System.out.flush();
	}
}
