// AdServer: a plain stand-in for the ad server and the sign-in server (the real ones can't be had).
// It serves, on localhost only, what the MIDlet's BrowserCanvas/AdCacheLoader ask for:
// /phonelogin (sign-in), /getad (ads, version 1.0 page or version 1.8 cache download),
// /page2.html, /ad.png and /inline.png. Every request is printed on stdout and kept in memory.
// Run: java stubs/AdServer.java [port]   (default port 8765)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class AdServer {
	private static final int MAX_REQUESTS = 200;

	private final HttpServer server;
	private final List<String> requests = new ArrayList<>();
	private final byte[] adPng = png(40, 20, new Color(0x33, 0x66, 0xcc));
	private final byte[] inlinePng = png(40, 20, new Color(0xcc, 0x33, 0x33));
	private int logins;
	private int downloads;

	private AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static AdServer start(int port) throws IOException {
		return new AdServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		AdServer s = start(port);
		System.out.println("AdServer listening on http://localhost:" + s.port() + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new LinkedHashMap<>();
			List<String> pairs = new ArrayList<>();
			parse(ex.getRequestURI().getRawQuery(), p, pairs);
			if ("POST".equals(method)) {
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p, pairs);
			}
			log(method, path, pairs);
			String base = "http://localhost:" + port();
			switch (path) {
			case "/phonelogin" -> send(ex, 200, "text/html", html(login(p)));
			case "/getad" -> send(ex, 200, "text/html", html(ad(p, base)));
			case "/page2.html" -> send(ex, 200, "text/html", html(page2()));
			case "/ad.png" -> send(ex, 200, "image/png", adPng);
			case "/inline.png" -> send(ex, 200, "image/png", inlinePng);
			default -> send(ex, 404, "text/html", html("<html><body>Not found</body></html>"));
			}
		} finally {
			ex.close();
		}
	}

	private String login(Map<String, String> p) {
		String name = p.getOrDefault("username", "");
		String gameid = esc(p.getOrDefault("gameid", ""));
		if (name.isEmpty()) {
			return "<html><body><b>Sign in</b><br/>Choose a name to play.<br/>"
				+ "<form action=\"/phonelogin\" method=\"post\">"
				+ "Name: <input type=\"text\" name=\"username\" value=\"\"/><br/>"
				+ "Country: <select name=\"country\">"
				+ "<option value=\"us\" selected=\"selected\">USA</option>"
				+ "<option value=\"uk\">UK</option>"
				+ "<option value=\"de\">Germany</option>"
				+ "</select><br/>"
				+ "<input type=\"hidden\" name=\"gameid\" value=\"" + gameid + "\"/>"
				+ "<input type=\"submit\" name=\"send\" value=\"Send\"/>"
				+ "</form></body></html>";
		}
		int n;
		synchronized (this) {
			n = ++logins;
		}
		String subid = String.valueOf(1000 + n);
		String hash = Integer.toHexString((subid + ":" + name).hashCode());
		return "<html><body><b>Welcome " + esc(name) + "</b><br/>You are signed in.<br/>"
			+ "<login action=\"loginsucess\" subid=\"" + subid + "\" hash=\"" + hash
			+ "\" username=\"" + esc(name) + "\"/></body></html>";
	}

	private String ad(Map<String, String> p, String base) {
		if ("1.8".equals(p.get("version"))) {
			int n;
			synchronized (this) {
				n = ++downloads;
			}
			String data = Base64.getEncoder().encodeToString(inlinePng);
			return "<Ads interval=\"1\">"
				+ "<Ad trans_id=\"T" + (2 * n - 1) + "\" placement=\"st\"><html ad_id=\"A" + (2 * n - 1) + "\"><body>"
				+ "<b>Start ad (cached)</b><br/>"
				+ "<img src=\"" + base + "/inline.png\" data=\"" + data + "\"/><br/>"
				+ "<a href=\"/page2.html\">More</a>"
				+ "</body></html></Ad>"
				+ "<Ad trans_id=\"T" + (2 * n) + "\" placement=\"en\"><html ad_id=\"A" + (2 * n) + "\"><body>"
				+ "<b>End ad (cached)</b><br/>"
				+ "<img src=\"" + base + "/ad.png\"/><br/>"
				+ "<a href=\"/page2.html\">More</a>"
				+ "</body></html></Ad>"
				+ "</Ads>";
		}
		String text = "st".equals(p.get("gameplacement")) ? "Start ad" : "End ad";
		return "<html><body><b>" + text + "</b><br/>"
			+ "<font color=\"#0000ff\">Play more games!</font><br/>"
			+ "<img src=\"" + base + "/ad.png\"/><br/>"
			+ "<a href=\"/page2.html\">More</a><br/>"
			+ "<a href=\"tel:5550100\">Call us</a><br/>"
			+ "<a href=\"" + base + "/page2.html\" target=\"_blank\">Open in phone browser</a>"
			+ "</body></html>";
	}

	private String page2() {
		return "<html><body><b>Second page</b><br/>This is the second page of the ad.<br/>"
			+ "<a href=\"/page2.html\">Again</a></body></html>";
	}

	private void log(String method, String path, List<String> pairs) {
		String line = method + " " + path + (pairs.isEmpty() ? "" : " " + String.join("&", pairs));
		System.out.println(line);
		synchronized (this) {
			requests.add(line);
			if (requests.size() > MAX_REQUESTS) {
				requests.remove(0);
			}
		}
	}

	// Decodes the parameters into the map (the last value of a name wins) and, all of them in order, into pairs.
	private static void parse(String s, Map<String, String> into, List<String> pairs) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(dec(k), dec(v));
			pairs.add(dec(k) + "=" + dec(v));
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] html(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] png(int w, int h, Color c) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
