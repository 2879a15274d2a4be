/*
 * Stand-in for the app's servers on the internet: the firmware / app-update server (setting
 * whs.fw.server) and the push server (setting whs.push.server), run by stubs/lan on loopback at
 * their ports. Under the path ProjectDefineValue gives for the customer it serves the version files
 * gateway_version.json and apk_verion.json from stubs/http/ (read on each request, so they can be
 * edited while it runs; the app version there is the app's own, 1.0.0, so a start shows no update
 * prompt), and gateway.zip and WHS.apk, made here. It takes push registrations (POST
 * <push server>/register, form fields regId and did), prints them and lists those it holds on a
 * GET of the same path, one a line. Every request is printed; POST /quit ends it.
 */
package standin;

import com.fenbevel.ceres.whs.ProjectDefineValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HttpStandIn {

	public static void main(String[] args) throws Exception {
		URL fw = new URL(System.getProperty("whs.fw.server"));
		URL push = new URL(System.getProperty("whs.push.server"));
		final String dir = new URL(ProjectDefineValue.getFwServerUrl()).getPath();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		byte[] firmware = new byte[64 * 1024];
		new Random(123).nextBytes(firmware);
		files.put(dir + "gateway.zip", zip("firmware.bin", firmware));
		files.put(dir + "WHS.apk", zip("README", "Stand-in app file 1.0.0\n".getBytes("UTF-8")));
		final String register = push.getPath() + "/register";
		final StringBuffer registrations = new StringBuffer();

		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String method = ex.getRequestMethod();
				String path = ex.getRequestURI().getPath();
				System.out.println(method + " " + path);
				if (path.equals("/quit")) {
					System.exit(0);
				}
				byte[] body = files.get(path);
				File plain = new File("stubs/http", path.substring(path.lastIndexOf('/') + 1));
				if (path.startsWith(dir) && plain.isFile()) {
					body = read(new FileInputStream(plain));
				}
				if (path.equals(register) && method.equals("POST")) {
					String registration = new String(read(ex.getRequestBody()), "UTF-8");
					System.out.println("push registration: " + registration);
					registrations.append(registration).append('\n');
					body = "ok".getBytes("UTF-8");
				} else if (path.equals(register)) {
					body = registrations.toString().getBytes("UTF-8");
				}
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
				if (body != null) {
					ex.getResponseBody().write(body);
				}
				ex.close();
			}
		};
		Set<Integer> ports = new HashSet<Integer>();
		for (URL url : new URL[] { fw, push }) {
			if (ports.add(url.getPort())) {
				HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
				server.createContext("/", handler);
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
		}
		System.out.println("serving " + ProjectDefineValue.getFwServerUrl() + ", push registrations at " + register);
	}

	private static byte[] zip(String name, byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.close();
		return bytes.toByteArray();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
