// Stand-in for the i4 platform's token service that PlatformI4 posts to: not the platform itself.
// Run: java stubs/I4Stub.java PORT TOKEN... ; a POST with form field token=T answers
// {"status":0} when T is one of the tokens given at start, {"status":1} otherwise.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class I4Stub {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Set<String> tokens = new HashSet<>(Arrays.asList(args).subList(1, args.length));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String token = null;
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && kv[0].equals("token")) {
					token = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
				}
			}
			byte[] body = ("{\"status\":" + (tokens.contains(token) ? 0 : 1) + "}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("i4 stand-in on 127.0.0.1:" + port);
	}
}
