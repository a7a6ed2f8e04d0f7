// Stand-in for the DHV web site (www.dhv.de), which these machines can't reach: a small HTTPS server
// on this machine, port 443, that serves the page it is given at /wetter/dhv-wetter. The JVM that runs
// the app finds it through stubs/hosts (jdk.net.hosts.file) and trusts its self-signed key, which the
// build makes in target/dhv-standin.p12 (javax.net.ssl.trustStore); see pom.xml.
package dhv;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DhvSite {
    public static final String SAMPLE_PAGE = "stubs/dhv/dhv-wetter.html";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static HttpsServer server;
    private static volatile byte[] page;

    private DhvSite() {
    }

    /** Serves html from now on, starting the server if it isn't running; null answers 404. */
    public static synchronized void serve(String html) throws Exception {
        page = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
        if (server != null)
            return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/dhv-standin.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/wetter/dhv-wetter", exchange -> {
            byte[] body = page;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
