// Stand-in for the app's config/result servers, its test servers and Twitter's API, serving on
// loopback (127.0.0.1) for runs and tests. Not part of the app. Data: stubs/test-servers.csv,
// stubs/twitter-users.txt (relative to the working directory).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

	private static final int DOWNLOAD_SIZE = 4 * 1024 * 1024;
	private static final Pattern OAUTH_TOKEN = Pattern.compile("(?:^|[\\s,])oauth_token=\"([^\"]*)\"");

	private record TestServer(long id, String name, String url, double lat, double lon) {}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final double mClientLat;
	private final double mClientLon;
	private final List<TestServer> mTestServers = new ArrayList<>();
	private final Map<String, String> mPasswords = new LinkedHashMap<>();
	private final Map<String, Integer> mUserIds = new LinkedHashMap<>();
	private final Map<String, String> mTokens = new ConcurrentHashMap<>();	// token -> username
	private final List<Map<String, String>> mClientResults = new CopyOnWriteArrayList<>();
	private final List<Map<String, String>> mResults = new CopyOnWriteArrayList<>();
	private final List<String> mStatuses = new CopyOnWriteArrayList<>();
	private final AtomicInteger mResultId = new AtomicInteger();
	private final AtomicInteger mStatusId = new AtomicInteger();

	private StandInServer(int port) throws IOException {
		double[] client = null;
		for (String line : dataLines("test-servers.csv")) {
			String[] f = line.split(",");
			if (f.length == 3 && f[0].trim().equals("client")) {
				client = new double[] { Double.parseDouble(f[1].trim()), Double.parseDouble(f[2].trim()) };
			} else if (f.length == 5) {
				mTestServers.add(new TestServer(Long.parseLong(f[0].trim()), f[1].trim(), f[2].trim(),
						Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim())));
			} else {
				throw new IOException("Bad line in test-servers.csv: " + line);
			}
		}
		if (client == null) throw new IOException("No client line in test-servers.csv");
		mClientLat = client[0];
		mClientLon = client[1];
		for (String line : dataLines("twitter-users.txt")) {
			int colon = line.indexOf(':');
			if (colon <= 0) throw new IOException("Bad line in twitter-users.txt: " + line);
			String user = line.substring(0, colon);
			mPasswords.put(user, line.substring(colon + 1));
			mUserIds.put(user, mUserIds.size() + 1);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mExecutor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	public static StandInServer start(int port) throws IOException {
		StandInServer server = new StandInServer(port);
		server.mServer.start();
		return server;
	}

	public int getPort() { return mServer.getAddress().getPort(); }

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public List<Map<String, String>> getClientResults() { return Collections.unmodifiableList(mClientResults); }

	public List<Map<String, String>> getResults() { return Collections.unmodifiableList(mResults); }

	public List<String> getStatuses() { return Collections.unmodifiableList(mStatuses); }

	private static List<String> dataLines(String name) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of("stubs", name), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.trim().startsWith("#")) lines.add(line.trim());
		}
		return lines;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : hostHeader(ex);
			String path = uri.getPath() == null ? "" : uri.getPath();
			String last = path.substring(path.lastIndexOf('/') + 1);
			boolean get = ex.getRequestMethod().equals("GET"), post = ex.getRequestMethod().equals("POST");
			if (post && path.equals("/oauth/access_token")) accessToken(ex);
			else if (post && path.equals("/1.1/statuses/update.json")) updateStatus(ex);
			else if (host.equals("results-api.example") && get && path.equals("/mobile-config.php")) config(ex);
			else if (host.equals("results-api.example") && post && path.equals("/api/android.php")) {
				mResults.add(parseForm(readBody(ex)));
				send(ex, 200, "text/plain; charset=UTF-8", "resultid=" + mResultId.incrementAndGet());
			} else if (host.equals("client-results.example") && post && path.equals("/speedtest/api-android.php")) {
				mClientResults.add(parseForm(readBody(ex)));
				send(ex, 200, "text/plain; charset=UTF-8", "OK");
			} else if (get && last.equals("latency.txt")) send(ex, 200, "text/plain; charset=UTF-8", "test=test\n");
			else if (get && last.equals("random2000x2000.jpg")) download(ex);
			else if (post && last.equals("upload.php")) {
				long size = 0;
				byte[] buf = new byte[65536];
				try (InputStream in = ex.getRequestBody()) {
					for (int n; (n = in.read(buf)) != -1; ) size += n;
				}
				send(ex, 200, "text/plain; charset=UTF-8", "size=" + size);
			} else send(ex, 404, "text/plain; charset=UTF-8", "Not found\n");
		} catch (IOException e) {
			// the client went away; nothing to answer
		} catch (RuntimeException e) {
			try { send(ex, 500, "text/plain; charset=UTF-8", e + "\n"); } catch (IOException ignored) { }
		} finally {
			ex.close();
		}
	}

	private static String hostHeader(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) return "";
		int colon = host.lastIndexOf(':');
		return (colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host).toLowerCase(Locale.ROOT);
	}

	private void config(HttpExchange ex) throws IOException {
		Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
		if (!query.containsKey("customer_id")) {
			send(ex, 400, "text/plain; charset=UTF-8", "customer_id missing\n");
			return;
		}
		double lat = mClientLat, lon = mClientLon;
		if (query.containsKey("lat") && query.containsKey("lon")) {
			try {
				lat = Double.parseDouble(query.get("lat"));
				lon = Double.parseDouble(query.get("lon"));
			} catch (NumberFormatException e) {
				send(ex, 400, "text/plain; charset=UTF-8", "bad lat/lon\n");
				return;
			}
		}
		final double cLat = lat, cLon = lon;
		List<TestServer> servers = new ArrayList<>(mTestServers);
		servers.sort(Comparator.comparingDouble(s -> distanceKm(cLat, cLon, s.lat(), s.lon())));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n");
		sb.append("<client ip=\"").append(xml(ex.getRemoteAddress().getAddress().getHostAddress()))
				.append("\" lat=\"").append(lat).append("\" lon=\"").append(lon).append("\"/>\n<servers>\n");
		for (TestServer s : servers) {
			sb.append("<server id=\"").append(s.id()).append("\" name=\"").append(xml(s.name()))
					.append("\" url=\"").append(xml(s.url())).append("\" lat=\"").append(s.lat())
					.append("\" lon=\"").append(s.lon()).append("\"/>\n");
		}
		sb.append("</servers>\n</settings>\n");
		send(ex, 200, "text/xml; charset=UTF-8", sb.toString());
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	private static void download(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		ex.sendResponseHeaders(200, DOWNLOAD_SIZE);
		byte[] chunk = new byte[65536];
		try (OutputStream out = ex.getResponseBody()) {
			for (int sent = 0; sent < DOWNLOAD_SIZE; sent += chunk.length) {
				ThreadLocalRandom.current().nextBytes(chunk);
				out.write(chunk, 0, Math.min(chunk.length, DOWNLOAD_SIZE - sent));
			}
		}
	}

	/**
	 * Only the user name and password in the form are checked here. Twitter's xAuth endpoint also
	 * requires a request signed with the app's consumer key and rejects one that is unsigned or
	 * badly signed.
	 */
	private void accessToken(HttpExchange ex) throws IOException {
		Map<String, String> form = parseForm(readBody(ex));
		String user = form.getOrDefault("x_auth_username", "");
		String password = mPasswords.get(user);
		if (password == null || !password.equals(form.get("x_auth_password"))) {
			send(ex, 401, "text/plain; charset=UTF-8", "Invalid user name or password\n");
			return;
		}
		int userId = mUserIds.get(user);
		String token = userId + "-" + randomHex(20), secret = randomHex(20);
		mTokens.put(token, user);
		send(ex, 200, "text/plain; charset=UTF-8", "oauth_token=" + token + "&oauth_token_secret=" + secret
				+ "&user_id=" + userId + "&screen_name=" + user);
	}

	/**
	 * Only the oauth_token in the Authorization header is looked up. The signature, timestamp and
	 * nonce are ignored, unlike Twitter, which answers 401 to a request that is unsigned or badly
	 * signed. Any repeated text is also accepted, whereas Twitter refuses a duplicate status.
	 */
	private void updateStatus(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = OAUTH_TOKEN.matcher(auth == null ? "" : auth);
		String user = m.find() ? mTokens.get(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : null;
		Map<String, String> form = parseForm(readBody(ex));
		if (user == null) {
			send(ex, 401, "application/json; charset=UTF-8", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
			return;
		}
		String status = form.getOrDefault("status", "");
		mStatuses.add(status);
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The reply carries only id, text, created_at and a small user object, far fewer fields
		// than Twitter's status object. Its ids count up from 1 on each run.
		send(ex, 200, "application/json; charset=UTF-8", "{\"id\":" + mStatusId.incrementAndGet() + ",\"text\":" + json(status)
				+ ",\"created_at\":" + json(format.format(new Date())) + ",\"user\":{\"id\":" + mUserIds.get(user)
				+ ",\"screen_name\":" + json(user) + ",\"name\":" + json(user) + "}}");
	}

	private static String randomHex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", ThreadLocalRandom.current().nextInt(256)));
		return sb.toString();
	}

	private static String readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		if (body == null) return form;
		for (String pair : body.trim().split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c == '\t') sb.append("\\t");
			else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
