// Stand-in for the HTTP DNS server, which is outside code: answers GET /?dn=<host> with the host's
// addresses separated by ';', from the names given on the command line, else from this machine's
// resolver. Run: java stubs/HttpDnsServer.java PORT [name=address ...]
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpDnsServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> names = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            names.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String host = query == null || !query.startsWith("dn=") ? "" : query.substring(3);
            String answer = names.get(host);
            if (answer == null && !host.isEmpty()) {
                try {
                    StringBuilder sb = new StringBuilder();
                    for (InetAddress address : InetAddress.getAllByName(host)) {
                        sb.append(sb.length() == 0 ? "" : ";").append(address.getHostAddress());
                    }
                    answer = sb.toString();
                } catch (Exception unknown) {
                    // no answer: 404
                }
            }
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("HTTP DNS on 127.0.0.1:" + args[0] + " " + names);
    }
}
