/*
 * Tests certificate pinning against a real HTTPS server that each test starts on localhost at a
 * free port, from a key store holding two self-signed certificates. Each test registers pins with
 * WebAccess, applies them with setupFix or setupFix_NoDefault, and checks whether a plain
 * HttpsURLConnection gets a 200. Pins therefore have to act on default HTTPS connections.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

//------------------------------------------------------------------------------
// Pinning against a local HTTPS server whose self-signed certificate is for CN=localhost
// ("san": CN=server.test with localhost among its alternative names)
@RunWith(RobolectricTestRunner.class)
public class WebAccessTest {

    HttpsServer server;
    X509Certificate cert;
    byte[] serverKey;
    byte[] otherKey;

    @Before
    public void startServer() throws Exception {
        startServer("localhost");
        WebAccess.initialize();
    }

    void startServer(String alias) throws Exception {
        // With keep-alive off, each check opens a new connection, so a pin applied between checks
        // is not bypassed by a pooled connection.
        System.setProperty("http.keepAlive", "false");
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(getClass().getResourceAsStream("/localhost.p12"), password);
        // Deleting the other entry leaves one key for the key manager, so the server presents only
        // the chosen certificate.
        ks.deleteEntry(alias.equals("san") ? "localhost" : "san");
        cert = (X509Certificate) ks.getCertificate(alias);
        serverKey = cert.getPublicKey().getEncoded();
        // A fresh random key that no server certificate carries, used as a wrong pin.
        otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, which connects reads back.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sc));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 sends no body, so only the status matters.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    boolean connects() {
        try {
            URL url = new URL("https://localhost:" + server.getAddress().getPort() + "/");
            // A failed handshake or rejected pin surfaces as an IOException and counts as not
            // connected.
            return ((HttpsURLConnection) url.openConnection()).getResponseCode() == 200;
        }
        catch (IOException e) {
            return false;
        }
    }

    //------------------------------------------------------------------------------
    @Test
    public void pinnedKeyMustMatch() {
        WebAccess.addVerifySSL("localhost", serverKey, true);
        WebAccess.setupFix();
        assertTrue(connects());

        // Registering the host again with another key replaces the first pin, since the same
        // server is now refused.
        WebAccess.addVerifySSL("localhost", otherKey, true);
        WebAccess.setupFix();
        assertFalse(connects());
    }

    //------------------------------------------------------------------------------
    @Test
    public void selfSignedChainRefusedWithoutSkipTLS() {
        WebAccess.addVerifySSL("localhost", null, false);
        WebAccess.setupFix();
        assertFalse(connects());
    }

    //------------------------------------------------------------------------------
    @Test
    public void anyCollectedKeyMatches() {
        // start, add and fix gather several keys for one host. Passing with the server's key
        // second shows that any key in the set is accepted.
        WebAccess.addVerifySSLKey_start();
        WebAccess.addVerifySSLKey_add(otherKey);
        WebAccess.addVerifySSLKey_add(serverKey);
        WebAccess.addVerifySSLKey_fix("localhost", true);
        WebAccess.setupFix();
        assertTrue(connects());
    }

    //------------------------------------------------------------------------------
    @Test
    public void unregisteredHostRefusedWithoutDefault() {
        WebAccess.addVerifySSL("example.org", serverKey, true);
        // Only example.org is registered, and without the default the localhost connection is
        // refused.
        WebAccess.setupFix_NoDefault();
        assertFalse(connects());
    }

    //------------------------------------------------------------------------------
    @Test
    public void pinnedHostAmongAltNames() throws Exception {
        server.stop(0);
        startServer("san");
        // The wildcard entry is present, yet the localhost pin decides: a wrong key fails even
        // though localhost appears only among the certificate's alternative names.
        WebAccess.addVerifySSL("*", null, true);
        WebAccess.addVerifySSL("localhost", otherKey, true);
        WebAccess.setupFix();
        assertFalse(connects());

        WebAccess.addVerifySSL("localhost", serverKey, true);
        WebAccess.setupFix();
        assertTrue(connects());
    }

    //------------------------------------------------------------------------------
    @Test
    public void publicKeyFromPEM() throws Exception {
        // Builds PEM text from the DER certificate with MIME base64, which wraps lines at 76
        // characters.
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + java.util.Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        assertEquals(cert.getPublicKey(), WebAccess.getPublicKeyFromPEM(pem));
    }
}
//------------------------------------------------------------------------------
