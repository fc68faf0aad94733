// Stand-in for the game's restore server (https://api.restore.example and
// https://api.test.restore.example), a game server that is not rebuilt here. It serves HTTPS on
// port 443 of this machine with the default SSL context: the build makes
// target/restore-server.p12 (a certificate for both names) and the tests' JVM takes it as its
// key and trust store; stubs/hosts points the names at 127.0.0.1.
// GET /adhoc/restore/?appid=...&ids=a,b answers 200 {"items":[...]} with the items that a run
// said those ids bought (none for an id it does not know).
package example.restore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;

public class RestoreServer {
	final Map<String, List<String>> mItems = new ConcurrentHashMap<String, List<String>>();
	final HttpsServer mServer;

	public RestoreServer() throws Exception {
		mServer = HttpsServer.create(new InetSocketAddress(443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		mServer.createContext("/adhoc/restore/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				System.out.println("restore-server: " + exchange.getRequestURI());
				JSONArray items = new JSONArray();
				for (String param : exchange.getRequestURI().getQuery().split("&")) {
					if (!param.startsWith("ids=")) continue;
					for (String id : param.substring(4).split(",")) {
						List<String> bought = mItems.get(id);
						if (bought != null) {
							for (String item : bought) items.put(item);
						}
					}
				}
				byte[] body = ("{\"items\":" + items + "}").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mServer.start();
	}

	/**
	 * Says that id bought items.
	 */
	public void hold(String id, String... items) {
		mItems.put(id, Arrays.asList(items));
	}

	public void stop() {
		mServer.stop(0);
	}
}
