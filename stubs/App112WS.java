// Stand-in for the emergency server (App112WS), which can't be had here. It listens on this machine
// (port 8112, or the one given), takes GET /App112WS?h=SESSION&m=...&c=CHUNK, undoes the app's XOR of
// the chunk with its key (the string resource "bytes") and prints each report that it gets.
// Run from the project's root: java stubs/App112WS.java [PORT]

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class App112WS {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8112;
		Matcher resource = Pattern.compile("<string name=\"bytes\">(.*?)</string>")
				.matcher(Files.readString(Path.of("src/main/res/values/strings.xml")));
		resource.find();
		String key = resource.group(1);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/App112WS", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] field = pair.split("=", 2);
				query.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
			}
			StringBuilder chunk = new StringBuilder(query.getOrDefault("c", ""));
			for (int i = 0; i < chunk.length(); i++) {
				chunk.setCharAt(i, (char) (chunk.charAt(i) ^ key.charAt(i % key.length())));
			}
			Map<String, String> report = new HashMap<String, String>();
			Matcher field = Pattern.compile("\"(\\w)\":\"([^\"]*)\"").matcher(chunk);
			while (field.find()) {
				report.put(field.group(1), field.group(2));
			}
			System.out.printf("report: session %s (m=%s), phone id %s of type %s, latitude %s, longitude %s, accuracy %s m, OS %s%n",
					query.get("h"), query.get("m"), report.get("s"), report.get("f"), report.get("y"), report.get("x"), report.get("r"), report.get("o"));
			byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.out.println("App112WS stand-in listening at http://127.0.0.1:" + port + "/App112WS");
	}
}
