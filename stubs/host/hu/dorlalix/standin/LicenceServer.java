/*
 * Stand-in for the licence server: HTTPS on this machine (the port of the license_url setting),
 * with the key that the build makes for it, answering every activation with 403.
 */
package hu.dorlalix.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenceServer implements AutoCloseable {
    private final HttpsServer server;
    public volatile int activations;

    public LicenceServer(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/activate", exchange -> {
            try (InputStream body = exchange.getRequestBody()) { body.readAllBytes(); }
            activations++;
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }

    @Override public void close() { server.stop(0); }
}
