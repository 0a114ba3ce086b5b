package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the push server, on loopback. POST /register (reg_id, app_id) keeps each channel's
 * id; POST /bind (reg_id, app_id, did, alias, dev_keys) keeps each channel's binding. A complete
 * request gets 200, any other 400. Start: java -cp target/classes standin.PushServer [port]
 * (default 8090); the app finds it through the system property push.server.url.
 */
public class PushServer
{
	/** app_id to reg_id. */
	public final Map<String, String> registered = new ConcurrentHashMap<String, String>();
	/** app_id to the fields of its last binding. */
	public final Map<String, Map<String, String>> bindings = new ConcurrentHashMap<String, Map<String, String>>();
	private final HttpServer server;
	
	public PushServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	static Map<String, String> parseForm(String form)
	{
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (form == null)
			return fields;
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}
	
	static void reply(HttpExchange exchange, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
	
	private static boolean filled(Map<String, String> fields, String... keys)
	{
		for (String key : keys)
		{
			if (fields.get(key) == null || fields.get(key).isEmpty())
				return false;
		}
		return true;
	}
	
	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String path = exchange.getRequestURI().getPath();
		System.out.println(exchange.getRequestMethod() + " " + path + " " + fields);
		boolean post = "POST".equals(exchange.getRequestMethod());
		if (post && path.equals("/register") && filled(fields, "reg_id", "app_id"))
		{
			registered.put(fields.get("app_id"), fields.get("reg_id"));
			reply(exchange, 200, "OK");
		}
		else if (post && path.equals("/bind") && filled(fields, "reg_id", "app_id")
				&& fields.containsKey("did") && fields.containsKey("alias"))
		{
			bindings.put(fields.get("app_id"), fields);
			reply(exchange, 200, "OK");
		}
		else
			reply(exchange, 400, "incomplete request");
	}
	
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		new PushServer(port);
		System.out.println("push server stand-in on http://127.0.0.1:" + port);
	}
}
