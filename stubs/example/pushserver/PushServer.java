// Stand-in for the game's push server (http://push-server.example/c2dm.php), which is not rebuilt:
// an HTTP server on this machine that takes the form POST of /c2dm.php, keeps each registration's
// fields by deviceuid and answers 200. stubs/hosts maps push-server.example to 127.0.0.1
// (-Djdk.net.hosts.file=stubs/hosts). Run alone: java stubs/example/pushserver/PushServer.java
package example.pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {
	/** Each registration's fields, by deviceuid. */
	public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<String, Map<String, String>>();

	private final HttpServer mServer;

	public PushServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/c2dm.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Map<String, String> fields = new HashMap<String, String>();
				for (String pair : body.split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2) {
						fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
					}
				}
				if (fields.containsKey("deviceuid")) {
					registrations.put(fields.get("deviceuid"), fields);
				}
				System.out.println("push-server: " + fields);
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new PushServer(80);
	}
}
