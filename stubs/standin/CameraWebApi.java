package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the camera's web API in AP mode, on loopback: GET /api.cgi?cmd=get_aplist2 answers
 * {"ap_list":[...]} from the networks it was given (a JSON array of {ssid, encrypt, mode, signal,
 * status}); cmd=set_wifi records its parameters. Start: java -cp target/classes
 * standin.CameraWebApi [port [networks.json]] (default 8081, stubs/aplist.json); the app finds it
 * through the system property camera.api.url (http://127.0.0.1:PORT/api.cgi).
 */
public class CameraWebApi
{
	/** The parameters of each set_wifi received, oldest first. */
	public final List<Map<String, String>> settings = new CopyOnWriteArrayList<Map<String, String>>();
	private final String apList;
	private final HttpServer server;
	
	public CameraWebApi(int port, String apListJson) throws IOException
	{
		apList = apListJson;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api.cgi", this::handle);
		server.start();
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = PushServer.parseForm(exchange.getRequestURI().getRawQuery());
		String cmd = query.get("cmd");
		System.out.println("api.cgi " + query);
		if ("get_aplist2".equals(cmd))
			PushServer.reply(exchange, 200, "{\"ap_list\":" + apList + "}");
		else if ("set_wifi".equals(cmd) && query.get("ssid") != null)
		{
			settings.add(query);
			PushServer.reply(exchange, 200, "{\"result\":0}");
		}
		else
			PushServer.reply(exchange, 400, "{\"result\":-1}");
	}
	
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		String networks = new String(Files.readAllBytes(Paths.get(args.length > 1 ? args[1] : "stubs/aplist.json")), "UTF-8");
		new CameraWebApi(port, networks);
		System.out.println("camera web API stand-in on http://127.0.0.1:" + port + "/api.cgi");
	}
}
