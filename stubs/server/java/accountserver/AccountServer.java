// Stand-in for the account server behind every request of the app (the maker's licence service,
// which this machine cannot reach): a licence server on loopback that refuses every account call
// with LICENSE_NOT_FOUND and serves the country list for real from countries.csv.
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * POST &lt;base&gt;countries answers {"type":true,"countries":[...]}; every other operation answers
 * {"type":false,"message":"LICENSE_NOT_FOUND"}.
 */
public final class AccountServer {

	private static final String REFUSED = "{\"type\":false,\"message\":\"LICENSE_NOT_FOUND\"}";

	private static HttpServer sServer;

	private AccountServer() {
	}

	/**
	 * Starts the server on the port of the URL, unless it already runs.
	 */
	public static synchronized void ensureStarted(String baseUrl) throws IOException {
		if (sServer != null) {
			return;
		}
		URI uri = URI.create(baseUrl);
		HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().readAllBytes();
				String operation = exchange.getRequestURI().getPath().substring(path.length());
				String answer = operation.equals("countries") ? countries() : REFUSED;
				System.out.println("AccountServer: " + operation + " -> " + answer);
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		sServer = server;
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	/** Rows of countries.csv: country,default(1/0),ip,ip_with_cert; "#" starts a comment line. */
	private static String countries() throws IOException {
		StringBuilder json = new StringBuilder("{\"type\":true,\"countries\":[");
		InputStream in = AccountServer.class.getResourceAsStream("countries.csv");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		boolean first = true;
		while ((line = reader.readLine()) != null) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split(",");
			json.append(first ? "" : ",").append("{\"country\":\"").append(f[0].trim())
					.append("\",\"default\":").append("1".equals(f[1].trim()))
					.append(",\"ip\":\"").append(f[2].trim())
					.append("\",\"ip_with_cert\":\"").append(f[3].trim()).append("\"}");
			first = false;
		}
		reader.close();
		return json.append("]}").toString();
	}
}
