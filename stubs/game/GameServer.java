// Stand-in for the game's server: answers the purchase verifications over HTTP on 127.0.0.1, its address in the
// system property game.server. Each order (Google: the purchase data's orderId; Amazon: the receipt id) is credited
// once, {"status":"ok"}; asked again, it answers {"status":"fail","msg":"credited"}.
package game;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GameServer {
	public static final Set<String> credited = Collections.synchronizedSet(new HashSet<String>());
	private static HttpServer server;
	private static int port;

	/** Starts the server, on the port it had before if it ran already. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				verify(exchange);
			}
		});
		server.start();
		port = server.getAddress().getPort();
		System.setProperty("game.server", "http://127.0.0.1:" + port);
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	static String url(String path, String key1, String value1, String key2, String value2) {
		try {
			return System.getProperty("game.server") + "/" + path + "?" + key1 + "=" + URLEncoder.encode(value1, "UTF-8")
					+ "&" + key2 + "=" + URLEncoder.encode(value2, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void verify(HttpExchange exchange) throws IOException {
		String answer;
		try {
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			String order = query.containsKey("data")
					? new JSONObject(new String(Base64.getDecoder().decode(query.get("data")), "UTF-8")).getString("orderId")
					: query.get("receiptId");
			answer = order != null && credited.add(order)
					? new JSONObject().put("status", "ok").put("order", order).toString()
					: new JSONObject().put("status", "fail").put("msg", order == null ? "no order" : "credited").toString();
		} catch (Exception e) {
			answer = "{\"status\":\"fail\",\"msg\":\"bad request\"}";
		}
		Log.i("GameServer", exchange.getRequestURI().getPath() + " " + answer);
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
