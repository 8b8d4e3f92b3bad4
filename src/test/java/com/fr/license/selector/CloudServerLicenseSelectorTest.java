/*
 * Runs a local HTTP server that answers 403, then a stopped server, to check that
 * CloudServerLicenseSelector.check logs each failure and then discards its licence state. The
 * server URL goes in through a system property, and System.err is captured. Both are restored in
 * finally so other tests see the old values. The captured log is then searched in order, so that
 * each message must follow the one before it.
 */
package com.fr.license.selector;

import com.fr.regist.FRCoreContext;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CloudServerLicenseSelectorTest {

    @Test
    public void refusedOrUnreachableServerIsLoggedAndRefreshes() throws Exception {
        // Port 0 asks the system for a free port on the loopback address. The real port is read
        // back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "no licence".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
        String savedUrl = System.getProperty(CloudServerLicenseSelector.SERVER_URL_PROPERTY);
        PrintStream savedErr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setProperty(CloudServerLicenseSelector.SERVER_URL_PROPERTY, url);
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            assertFalse(FRCoreContext.isLicensed());
            CloudServerLicenseSelector.check();
            // Once the server stops, the same URL gives a ConnectException, which is the
            // unreachable case.
            server.stop(0);
            CloudServerLicenseSelector.check();
        } finally {
            System.setErr(savedErr);
            if (savedUrl == null) {
                System.clearProperty(CloudServerLicenseSelector.SERVER_URL_PROPERTY);
            } else {
                System.setProperty(CloudServerLicenseSelector.SERVER_URL_PROPERTY, savedUrl);
            }
            // Stopping again also covers an early failure before the first stop.
            server.stop(0);
        }
        String out = log.toString(StandardCharsets.UTF_8);
        // Each indexOf starts from the previous match, so the assertion enforces the order
        // refused, discarded, unreachable, discarded. For example, a second "discarded" that
        // appears only before "unreachable" gives -1 and fails.
        int refused = out.indexOf("ERROR com.fr - Cloud licence server " + url + " refused: 403 no licence");
        int refreshed = out.indexOf("Licence state discarded", refused);
        int unreachable = out.indexOf("ERROR com.fr - Cloud licence server " + url
                + " cannot be reached: java.net.ConnectException", refreshed);
        int refreshedAgain = out.indexOf("Licence state discarded", unreachable);
        assertTrue(out, refused >= 0 && refreshed > refused && unreachable > refreshed && refreshedAgain > unreachable);
        assertFalse(FRCoreContext.isLicensed());
    }
}
