// Stand-in for the i4 platform's token service that PlatformI4 posts to: not the platform itself.
// Run: java stubs/I4Stub.java PORT TOKEN... ; a POST with form field token=T answers
// {"status":0} when T is one of the tokens given at start, {"status":1} otherwise, chunked (no length).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
		final Set<String> tokens = new HashSet<>(Arrays.asList(args).subList(1, args.length));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
				String token = null;
				for (String pair : form.split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2 && kv[0].equals("token")) {
						token = URLDecoder.decode(kv[1], "UTF-8");
					}
				}
				byte[] body = ("{\"status\":" + (tokens.contains(token) ? 0 : 1) + "}").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = null;
				try {
					out = exchange.getResponseBody();
					out.write(body);
				} finally {
					if (out != null) {
						out.close();
					}
				}
			}
		});
		server.start();
		System.out.println("i4 stand-in on 127.0.0.1:" + port);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}
}
