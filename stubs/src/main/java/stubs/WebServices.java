// Stand-in for the four web services that the plug-ins call by fixed URLs: the VPN lookup API,
// ip-api.com, the account validator and UUID service, and Mojang's profile API. None can be reached
// from here. One process on a loopback port, set as the JVM's http and https proxy (stubs/jvm.args):
// a plain request arrives with its full URL and is served; a CONNECT is tunnelled to its own HTTPS
// listener, whose certificate (stubs/stand-in.p12, read from the project's root) names the https hosts.
// Every answer is worked out from a data file: stubs' data.json, or the path given.
// Usage: stubs.WebServices <port> [data.json]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServices {

	// Keys of the VPN lookup's paid plan: none is known until a test's own call adds it
	public static final Set<String> keys = ConcurrentHashMap.newKeySet();

	// Free requests to the VPN lookup per day
	static final int ALLOWANCE = 500;

	static JSONObject data;
	static LocalDate day = LocalDate.now();
	static int remaining = ALLOWANCE;

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args.length > 1 ? Files.readString(Path.of(args[1])) : null);
	}

	// Serves on 127.0.0.1:port from the given data (null: the sample in the jar)
	public static void start(int port, String json) throws Exception {
		data = new JSONObject(json != null ? json : new String(WebServices.class.getResourceAsStream("/data.json").readAllBytes(), StandardCharsets.UTF_8));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		char[] password = "changeit".toCharArray();
		KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		key_managers.init(KeyStore.getInstance(new File("stubs/stand-in.p12"), password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(key_managers.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : List.of(http, https)) {
			server.createContext("/", WebServices::answer);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		ServerSocket proxy = new ServerSocket(port, 50, loopback);
		new Thread(() -> {
			while (true) {
				try {
					Socket client = proxy.accept();
					new Thread(() -> forward(client, http.getAddress().getPort(), https.getAddress().getPort())).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	// Runs stubs.<main> in a new JVM from the project's root, pointed at this process by stubs/jvm.args; returns what it printed
	public static String run(String main, String first, String... rest) throws IOException {
		return run(List.of(), main, first, rest);
	}

	// The same, with JVM options that come after stubs/jvm.args and so override it
	public static String run(List<String> options, String main, String first, String... rest) throws IOException {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "@stubs/jvm.args"));
		command.addAll(options);
		command.addAll(List.of("-cp", "stubs/target/stubs-1.0.jar", "stubs." + main, first));
		command.addAll(List.of(rest));
		return new String(new ProcessBuilder(command).redirectErrorStream(true).start().getInputStream().readAllBytes());
	}

	// A CONNECT is answered and tunnelled to the HTTPS listener; any other request goes on as it came to the HTTP one
	static void forward(Socket client, int http, int https) {
		try (client) {
			InputStream in = client.getInputStream();
			String line = read_line(in);
			boolean connect = line.startsWith("CONNECT ");
			try (Socket server = new Socket(client.getLocalAddress(), connect ? https : http)) {
				if (connect) {
					while (!read_line(in).isEmpty());
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				} else {
					server.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
				}
				new Thread(() -> {
					try {
						server.getInputStream().transferTo(client.getOutputStream());
						client.shutdownOutput();
					} catch (IOException e) {
					}
				}).start();
				in.transferTo(server.getOutputStream());
			}
		} catch (IOException e) {
		}
	}

	static String read_line(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0)
				throw new EOFException();
			if (b != '\r')
				line.append((char) b);
		}
		return line.toString();
	}

	static void answer(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Object body = switch (path[1]) {
			case "networking" -> vpn_lookup(path[4], path.length > 5 ? path[5] : null);
			case "json" -> ip_api(path[2]);
			case "minecraft" -> path[2].equals("uuid") ? uuid(path[3]) : validator(path[3]);
			case "user" -> names(path[3]);
			default -> error("Not Found");
		};
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// /networking/v2/json/<ip>[/<key>]
	static JSONObject vpn_lookup(String ip, String key) {
		JSONObject place = place(ip);
		if (key != null && !keys.contains(key))
			return new JSONObject().put("status", "failed").put("msg", "Invalid API key.");
		int left = key == null ? free_request() : -1;
		if (key == null && left < 0)
			return new JSONObject().put("status", "failed").put("msg", "Daily request limit reached.");
		if (place == null)
			return new JSONObject().put("status", "failed").put("msg", "No data for " + ip + ".");
		JSONObject answer = new JSONObject().put("status", "success").put("ipaddress", ip)
				.put("host-ip", place.getBoolean("hosting")).put("org", place.get("isp"));
		if (key == null)
			return answer.put("package", "Free").put("remaining_requests", left);
		return answer.put("package", "Professional")
				.put("country", new JSONObject().put("name", place.get("country")))
				.put("subdivision", new JSONObject().put("name", place.get("regionName")))
				.put("city", place.get("city")).put("postal", place.get("zip"))
				.put("location", new JSONObject().put("lat", place.get("lat")).put("long", place.get("lon")));
	}

	static synchronized int free_request() {
		if (!LocalDate.now().equals(day)) {
			day = LocalDate.now();
			remaining = ALLOWANCE;
		}
		return --remaining;
	}

	// /json/<ip>
	static JSONObject ip_api(String ip) {
		JSONObject place = place(ip);
		if (place == null)
			return new JSONObject().put("status", "fail").put("query", ip).put("message",
					ip.matches("10\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*|192\\.168\\..*") ? "private range" : "reserved range");
		// Only these fields plus status and query are returned. ip-api.com's default answer also
		// has countryCode, region, lat, lon, org and as.
		return new JSONObject(place, "country", "regionName", "city", "zip", "timezone", "isp").put("status", "success").put("query", ip);
	}

	// /minecraft/validator/<name>
	static JSONObject validator(String name) {
		return new JSONObject().put("status", account(name) != null ? "premium" : "not premium");
	}

	// /minecraft/uuid/<name>
	static JSONObject uuid(String name) {
		JSONObject account = account(name);
		return account != null ? new JSONObject().put("uuid", account.get("uuid")) : error("No premium account named " + name);
	}

	// /user/profiles/<uuid>/names: oldest first, each later one with its changedToAt
	static Object names(String uuid) {
		for (Object account : data.getJSONArray("accounts"))
			if (((JSONObject) account).getString("uuid").equals(uuid))
				return ((JSONObject) account).getJSONArray("names");
		return error("No account with UUID " + uuid);
	}

	// The IP table's entry whose prefix the IP starts with
	static JSONObject place(String ip) {
		for (Object place : data.getJSONArray("ips"))
			if (ip.startsWith(((JSONObject) place).getString("prefix")))
				return (JSONObject) place;
		return null;
	}

	// The account whose current name is the given one
	static JSONObject account(String name) {
		for (Object account : data.getJSONArray("accounts")) {
			JSONArray names = ((JSONObject) account).getJSONArray("names");
			if (names.getJSONObject(names.length() - 1).getString("name").equalsIgnoreCase(name))
				return (JSONObject) account;
		}
		return null;
	}

	static JSONObject error(String message) {
		return new JSONObject().put("error", message);
	}
}
