/*
 * Stand-in for the cloud licence server, which is outside code and not part of this project.
 * It always refuses: every request gets 403 and a refusal message. It grants no licence.
 * Run: java stubs/license/CloudLicenseServer.java <port>   (listens on 127.0.0.1 only)
 * Point the platform at it with -Dlicense.cloud.url=http://127.0.0.1:<port>/license
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CloudLicenseServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "licence refused by the stand-in cloud licence server".getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Cloud licence server stand-in (always refuses) on 127.0.0.1:" + port);
    }
}
