// Stand-in for the Shrten web service, which can't be reached here.
// It answers GET <any path>?url=<long URL> with <shrten><success>..</success><shorturl>..</shorturl></shrten>:
// an http(s) URL gets a short URL on this server, the same one each time; any other URL is refused.
package shrten;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ShrtenStub {

    /** Starts the stand-in on the given port (0: a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        Map<String, String> codes = new HashMap<>();
        server.createContext("/", exchange -> {
            String url = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("url=")) {
                    url = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
            }
            String answer = "<success>false</success>";
            if (url.matches("https?://.+")) {
                String code = codes.computeIfAbsent(url, u -> Integer.toString(codes.size() + 1, 36));
                answer = "<success>true</success><shorturl>http://localhost:" + server.getAddress().getPort()
                        + "/" + code + "</shorturl>";
            }
            byte[] body = ("<shrten>" + answer + "</shrten>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Shrten stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
