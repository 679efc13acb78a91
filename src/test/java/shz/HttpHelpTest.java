/*
 * Runs HttpHelp against in-process JDK HTTP and HTTPS servers that echo each request back as
 * method, X-Test header and body. Every assertion can therefore see exactly what HttpHelp sent.
 * Plain-HTTP tests share one loopback server started once for the class on a free port. The HTTPS
 * tests build keystores with the JDK's keytool and start their own servers, stopping them in
 * finally. Coverage spans query-string building, each HTTP verb, status errors mapped to
 * PRException codes, multipart framing and certificate trust: a pinned certificate, the JVM trust
 * store, several certificates, an expired one and a chain to a root.
 */
package shz;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class HttpHelpTest {

    private static HttpServer server;
    private static String base;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    private static volatile String lastContentType;

    // answers "METHOD|X-Test header|body"; /status/N answers with status N
    private static void echo(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // "/status/" is 8 characters, so substring(8) is the code: /status/404 answers 404.
        int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
        lastContentType = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = (ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("X-Test") + "|"
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        // HEAD replies must carry no body; -1 tells the server no body follows.
        boolean empty = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) ex.getResponseBody().write(body);
        ex.close();
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", HttpHelpTest::echo);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void jointUrl() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("q", "a b&c");
        params.put("n", 1);
        // Values are form-encoded: space becomes + and & becomes %26. Pairs keep the
        // LinkedHashMap's order and are joined with &, and a URL that already has a query gets
        // them appended after its existing pairs.
        assertEquals("http://h/p?q=a+b%26c&n=1", HttpHelp.jointUrl("http://h/p", params));
        assertEquals("http://h/p?x=0&q=a+b%26c&n=1", HttpHelp.jointUrl("http://h/p?x=0", params));
        // An empty map leaves the URL unchanged, with no trailing ?.
        assertEquals("http://h/p", HttpHelp.jointUrl("http://h/p", Map.of()));
    }

    @Test
    void requests() {
        Map<String, String> header = Map.of("X-Test", "t");
        byte[] body = "data".getBytes(StandardCharsets.UTF_8);
        assertEquals("GET|t|", HttpHelp.get(base + "/x", header));
        assertEquals("POST|t|data", HttpHelp.post(base + "/x", header, body));
        assertEquals("PUT|t|data", HttpHelp.put(base + "/x", header, body));
        assertEquals("DELETE|t|", HttpHelp.delete(base + "/x", header));
        // HEAD yields an empty string because the echo sends no body.
        assertEquals("", HttpHelp.head(base + "/x", header));
        assertEquals("OPTIONS|t|", HttpHelp.options(base + "/x", header));
        assertEquals("TRACE|t|", HttpHelp.trace(base + "/x", header, null));
        // A null header map sends no X-Test, so the echo shows null.
        assertEquals("GET|null|", HttpHelp.get(base + "/x", null));
        // A non-success status becomes PRException carrying that status as its code, for GET and
        // POST alike.
        PRException e = assertThrows(PRException.class, () -> HttpHelp.get(base + "/status/404", header));
        assertEquals(404, e.getCode());
        assertEquals(503, assertThrows(PRException.class, () -> HttpHelp.post(base + "/status/503", header, body)).getCode());
        assertEquals("PATCH|t|data", HttpHelp.patch(base + "/x", header, body));
        assertEquals("CONNECT|t|", HttpHelp.connect(base + "/x", header));
    }

    @Test
    void uploadMultipartFile() {
        String received = HttpHelp.uploadMultipartFile(base + "/upload", "doc", "file bytes".getBytes(StandardCharsets.UTF_8), "a.txt");
        // The boundary is read back from the Content-Type the server received; 9 is the length of
        // "boundary=".
        String boundary = lastContentType.substring(lastContentType.indexOf("boundary=") + 9);
        assertTrue(lastContentType.startsWith("multipart/form-data"));
        // The expected body is one part: the boundary line, the disposition with field and file
        // name, a blank line, the bytes, and the closing boundary with a trailing "--", each line
        // ended by CRLF.
        assertEquals("POST|null|--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n\r\nfile bytes\r\n--" + boundary + "--\r\n", received);
        // Without a field name, the part is named file.
        assertTrue(HttpHelp.uploadMultipartFile(base + "/upload", new byte[]{1}, "b.bin").contains("name=\"file\"; filename=\"b.bin\""));
    }

    private static void keytool(Path store, String... args) throws Exception {
        // The keytool binary comes from the running JVM's home. Every call shares the PKCS12 store
        // type and one store/key password, which the loaders below reuse.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        command.addAll(List.of("-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret1", "-keypass", "secret1"));
        Process keytool = new ProcessBuilder(command).inheritIO().start();
        // The command must finish within 60 seconds and exit with 0, or the HTTPS setup fails
        // early.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, keytool.exitValue());
    }

    private static void genkeypair(Path store, String name, String ext) throws Exception {
        // Creates an RSA 2048 key pair with CN set to the alias, the given extension and a
        // validity of 2 days.
        keytool(store, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-ext", ext, "-validity", "2");
    }

    private static KeyStore load(Path store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "secret1".toCharArray());
        }
        return keyStore;
    }

    private static KeyStore selfSigned(Path dir, String name) throws Exception {
        Path store = dir.resolve(name + ".p12");
        genkeypair(store, name, "SAN=ip:127.0.0.1");
        return load(store);
    }

    private static HttpsServer https(KeyStore keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret1".toCharArray());
        SSLContext serverSsl = SSLContext.getInstance("TLS");
        // The server presents only the keystore's key; null trust managers and randomness mean the
        // platform defaults.
        serverSsl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
        https.createContext("/", HttpHelpTest::echo);
        https.start();
        return https;
    }

    @Test
    void httpsTrustsTheGivenCertificateOrElseTheJvmTrustStore(@TempDir Path dir) throws Exception {
        KeyStore serverKeys = selfSigned(dir, "server"), otherKeys = selfSigned(dir, "other");
        // A start date 10 days back with 2 days of validity means the certificate expired 8 days
        // ago.
        keytool(dir.resolve("expired.p12"), "-genkeypair", "-alias", "expired", "-keyalg", "RSA", "-dname", "CN=expired",
                "-ext", "SAN=ip:127.0.0.1", "-startdate", "-10d", "-validity", "2");
        KeyStore expiredKeys = load(dir.resolve("expired.p12"));
        HttpsServer https = https(serverKeys), otherHttps = https(otherKeys), expiredHttps = https(expiredKeys);
        // the JVM's trust store holds only the server's certificate
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("server.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/s";
            Certificate trusted = serverKeys.getCertificate("server"), other = otherKeys.getCertificate("other");
            // An SSLContext that trusts the server's own certificate lets the handshake succeed.
            // One built from the unrelated certificate fails with PRException.
            assertEquals("GET|t|", HttpHelp.request(url, () -> HttpHelp.getDefaultSSLContext(trusted), Map.of("X-Test", "t"),
                    "GET", null, null, 0, 5000, 5000, StandardCharsets.UTF_8));
            assertThrows(PRException.class, () -> HttpHelp.request(url, () -> HttpHelp.getDefaultSSLContext(other), Map.of(),
                    "GET", null, null, 0, 5000, 5000, StandardCharsets.UTF_8));
            // Without a supplied context, requests fall back to the JVM trust store set above.
            // That trust store holds only the server certificate, so the other server is refused.
            assertEquals("GET|null|", HttpHelp.get(url, null));
            assertThrows(PRException.class, () -> HttpHelp.get("https://127.0.0.1:" + otherHttps.getAddress().getPort() + "/s", null));
            assertEquals("PATCH|null|d", HttpHelp.patch(url, null, "d".getBytes(StandardCharsets.UTF_8)));
            // every given certificate is trusted, not only the first
            assertEquals("GET|null|", HttpHelp.request(url, () -> HttpHelp.getDefaultSSLContext(other, trusted), null,
                    "GET", null, null, 0, 5000, 5000, StandardCharsets.UTF_8));
            // a given certificate that has expired is refused
            Certificate expired = expiredKeys.getCertificate("expired");
            String expiredUrl = "https://127.0.0.1:" + expiredHttps.getAddress().getPort() + "/e";
            PRException e = assertThrows(PRException.class, () -> HttpHelp.request(expiredUrl, () -> HttpHelp.getDefaultSSLContext(expired), null,
                    "GET", null, null, 0, 5000, 5000, StandardCharsets.UTF_8));
            // Only two levels of cause are checked: PRException wraps the handshake failure, which
            // wraps CertificateExpiredException.
            assertInstanceOf(CertificateExpiredException.class, e.getCause().getCause());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            https.stop(0);
            otherHttps.stop(0);
            expiredHttps.stop(0);
        }
    }

    @Test
    void httpsTrustsAChainUpToTheGivenRoot(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("chain.p12");
        // Root and ca get the bc:c extension, marking them as certificate authorities that may
        // sign; leaf carries the loopback SAN.
        genkeypair(store, "root", "bc:c");
        genkeypair(store, "ca", "bc:c");
        genkeypair(store, "leaf", "SAN=ip:127.0.0.1");
        // root signs ca, ca signs leaf: the server sends leaf, ca and root
        for (String[] signed : new String[][]{{"ca", "root", "bc:c"}, {"leaf", "ca", "SAN=ip:127.0.0.1"}}) {
            String csr = dir.resolve(signed[0] + ".csr").toString(), crt = dir.resolve(signed[0] + ".crt").toString();
            keytool(store, "-certreq", "-alias", signed[0], "-file", csr);
            keytool(store, "-gencert", "-alias", signed[1], "-infile", csr, "-outfile", crt, "-ext", signed[2], "-validity", "2");
            // Importing the signed certificate under the same alias replaces that entry's
            // self-signed chain with the one returned by the signer.
            keytool(store, "-importcert", "-alias", signed[0], "-file", crt, "-noprompt");
        }
        KeyStore keys = load(store);
        Certificate root = keys.getCertificate("root");
        // Deleting the root and ca entries leaves the leaf key entry alone; its imported chain
        // still holds three certificates.
        keys.deleteEntry("root");
        keys.deleteEntry("ca");
        assertEquals(3, keys.getCertificateChain("leaf").length);
        HttpsServer https = https(keys);
        try {
            // The client is given only the root, so success shows the chain is validated up to a
            // given root and not just against the leaf.
            assertEquals("GET|null|", HttpHelp.request("https://127.0.0.1:" + https.getAddress().getPort() + "/c",
                    () -> HttpHelp.getDefaultSSLContext(root), null, "GET", null, null, 0, 5000, 5000, StandardCharsets.UTF_8));
        } finally {
            https.stop(0);
        }
    }
}
