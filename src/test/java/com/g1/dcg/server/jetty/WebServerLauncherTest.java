/*
 * Runs real WebServerLauncher instances against conf/webserver.properties, with fresh free ports
 * and per-test overrides. The assertions go over HTTP, HTTPS, JMX and the captured log. Once per
 * class, keytool builds an authority keystore and an end-entity keystore, has the authority sign
 * the end-entity certificate, writes a CRL, and makes the end-entity keystore the JVM trust store.
 * Before each test stderr is redirected into log so request-log lines can be counted. After each
 * test every launcher that started is stopped and stderr is restored.
 */
package com.g1.dcg.server.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.management.ObjectName;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebServerLauncherTest {
    private static final String PASS = "changeit";

    /**
     * Absolute paths of the two PKCS12 keystores. Their certificates sit beside them as path +
     * ".cer"; the end-entity keystore also gets ".csr" and ".crt" files and the authority keystore
     * a ".crl" file.
     */
    private static String authority;
    private static String endEntity;

    /**
     * start adds a launcher only after its start call returns, so launchers that failed to start
     * are never stopped here.
     */
    private final List<WebServerLauncher> launchers = new ArrayList<>();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream stderr = System.err;
    /**
     * Reassigned by every settings call, so they always name the ports of the settings built last.
     */
    private int httpPort;
    private int httpsPort;

    @BeforeClass
    public static void trustAuthorityKeyStore() throws Exception {
        authority = keyStore("authority", "ku:c=keyCertSign,cRLSign");
        endEntity = keyStore("end-entity", "san=dns:localhost");
        // The authority certificate is imported as a trusted entry. That lets the later signed
        // reply chain to it, and lets a client trust the self-signed authority server certificate,
        // since this keystore is also the trust store.
        keytool("-importcert", "-noprompt", "-keystore", endEntity, "-alias", "authority", "-file", authority + ".cer");
        keytool("-certreq", "-keystore", endEntity, "-alias", "jetty", "-file", endEntity + ".csr");
        keytool("-gencert", "-keystore", authority, "-alias", "jetty", "-infile", endEntity + ".csr", "-outfile", endEntity + ".crt");
        keytool("-importcert", "-keystore", endEntity, "-alias", "jetty", "-file", endEntity + ".crt");
        // The CRL comes from the authority key and lists nothing revoked. The authority-signed
        // test passes its path as crlPath.
        keytool("-gencrl", "-keystore", authority, "-alias", "jetty", "-file", authority + ".crl");
        System.setProperty("javax.net.ssl.trustStore", endEntity);
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        // lets HttpURLConnection send the Origin header of a CORS request
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    @Before
    public void captureLog() {
        System.setErr(new PrintStream(log, true));
    }

    @After
    public void stopServers() {
        launchers.forEach(launcher -> launcher.stop("test done"));
        System.setErr(stderr);
    }

    @Test
    public void servesPageOverHttpAndRegistersMBeans() throws Exception {
        ObjectName servers = new ObjectName("org.eclipse.jetty.server:type=server,*");
        // Counts the Jetty server MBeans already present, since earlier tests in the same JVM may
        // have registered some. Exactly one more is expected after this start.
        int registered = ManagementFactory.getPlatformMBeanServer().queryNames(servers, null).size();
        start(settings());
        HttpURLConnection page = request("GET", http("/"));
        assertEquals(200, page.getResponseCode());
        assertTrue(body(page).contains("The Jetty web server is running."));
        assertEquals(registered + 1, ManagementFactory.getPlatformMBeanServer().queryNames(servers, null).size());
    }

    @Test
    public void servesSelfSignedCertificateOverHttps() throws Exception {
        start(settings("enableHttps=true", "selfSignedCert=true", "keyStorePath=" + authority));
        assertEquals(200, request("GET", "https://localhost:" + httpsPort + "/").getResponseCode());
    }

    @Test
    public void validatingCertificatesRefusesSelfSignedAndServesAuthoritySigned() throws Exception {
        try {
            // Validation refuses the self-signed authority certificate. The refusal must leave
            // neither port listening.
            start(settings("enableHttps=true", "selfSignedCert=false", "validateCerts=true", "keyStorePath=" + authority));
            fail("self-signed certificate was served");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("needs Authority Signed Certificate"));
        }
        assertClosed(httpPort);
        assertClosed(httpsPort);

        // Uses fresh ports from a new settings call; the end-entity certificate is signed by the
        // authority, so it passes validation.
        start(settings("enableHttps=true", "selfSignedCert=false", "validateCerts=true", "keyStorePath=" + endEntity, "crlPath=" + authority + ".crl"));
        assertEquals(200, request("GET", "https://localhost:" + httpsPort + "/").getResponseCode());
    }

    @Test
    public void answers405ToMethodsNotAllowed() throws Exception {
        // Only GET and POST are allowed, so a PUT to the same path is expected to return 405.
        start(settings("allowedMethods=GET, POST"));
        assertEquals(405, request("PUT", http("/")).getResponseCode());
        assertEquals(200, request("POST", http("/")).getResponseCode());
    }

    @Test(timeout = 60000)
    public void sigtermStopsEachOpenConnectorWithItsReason() throws Exception {
        File settingsFile = new File("target/sigterm.properties");
        File output = new File("target/sigterm.log");
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            settings("enableHttps=true", "keyStorePath=" + authority).store(out, null);
        }
        // Runs main in a separate JVM so that a real SIGTERM reaches its shutdown hook. stdout and
        // stderr go to one file that the loop polls.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                WebServerLauncher.class.getName(), settingsFile.getPath()).redirectErrorStream(true).redirectOutput(output).start();
        // Waits until the log names the HTTPS port followed by ")", taken as the sign that the
        // connector is up. The test timeout bounds this loop.
        while (!new String(Files.readAllBytes(output.toPath())).contains("port=" + httpsPort + ")")) {
            Thread.sleep(100);
        }
        // On Unix, destroy sends SIGTERM, and a JVM ended by that signal exits with 128 + 15 =
        // 143.
        process.destroy();
        assertEquals(143, process.waitFor());
        String stopped = new String(Files.readAllBytes(output.toPath()));
        assertTrue(stopped.contains("Stopped connector (bind address=null port=" + httpPort + ") Reason :- JVM shutdown"));
        assertTrue(stopped.contains("Stopped connector (bind address=null port=" + httpsPort + ") Reason :- JVM shutdown"));
    }

    @Test
    public void threadLimitsReachThePoolAndBadLimitsStopTheStart() throws Exception {
        start(settings("maximumThreads=50", "minimumThreads=20"));
        QueuedThreadPool threadPool = (QueuedThreadPool) launchers.get(0).getServer().getThreadPool();
        assertEquals(50, threadPool.getMaxThreads());
        assertEquals(20, threadPool.getMinThreads());

        // Each row holds the maximum, the minimum and the expected start of the exception message.
        String[][] badLimits = {{"1001", "8", "Maximum"}, {"200", "201", "Minimum"}};
        for (String[] badLimit : badLimits) {
            try {
                start(settings("maximumThreads=" + badLimit[0], "minimumThreads=" + badLimit[1]));
                fail(Arrays.toString(badLimit) + " was taken");
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().startsWith(badLimit[2] + " thread count must be"));
            }
        }
    }

    @Test
    public void webServerManagerSettingsTakeEffectWhenOn() throws Exception {
        start(settings("sendServerVersion=true", "requestLoggingEnabled=true", "cacheControlHeadersEnabled=true", "useFileMappedBuffer=true",
                "allowDirectoryListing=true", "corsEnabled=true", "corsAllowedOrigins=http://allowed.test", "corsPreflighMaxAge=600"));
        // The directory listing of /docs/ must name notes.txt from the configured resource base.
        HttpURLConnection folder = request("GET", http("/docs/"));
        assertTrue(body(folder).contains("notes.txt"));
        assertTrue(folder.getHeaderField("Server").startsWith("Jetty"));
        assertEquals("no-cache,no-store,no-transform,must-revalidate", folder.getHeaderField("Cache-Control"));
        assertEquals("no-cache", folder.getHeaderField("Pragma"));
        assertTrue(folder.getHeaderFieldDate("Expires", Long.MAX_VALUE) < System.currentTimeMillis());
        assertEquals("true", defaultServletParameter("useFileMappedBuffer"));

        HttpURLConnection allowed = request("OPTIONS", http("/"), "Origin: http://allowed.test", "Access-Control-Request-Method: POST");
        assertEquals("http://allowed.test", allowed.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("600", allowed.getHeaderField("Access-Control-Max-Age"));
        // An origin missing from corsAllowedOrigins gets no Access-Control-Allow-Origin header.
        HttpURLConnection other = request("OPTIONS", http("/"), "Origin: http://other.test", "Access-Control-Request-Method: POST");
        assertNull(other.getHeaderField("Access-Control-Allow-Origin"));
        // Only the GET of /docs/ produces the counted line; the OPTIONS requests do not match the
        // pattern.
        assertEquals(1, requestLogLines());
    }

    @Test
    public void webServerManagerSettingsHaveNoEffectWhenOff() throws Exception {
        start(settings("sendServerVersion=false", "requestLoggingEnabled=false", "cacheControlHeadersEnabled=false", "useFileMappedBuffer=false",
                "allowDirectoryListing=false", "corsEnabled=false", "corsAllowedOrigins=http://allowed.test"));
        HttpURLConnection page = request("GET", http("/"), "Origin: http://allowed.test");
        for (String header : new String[] {"Server", "Cache-Control", "Pragma", "Expires", "Access-Control-Allow-Origin"}) {
            assertNull(header, page.getHeaderField(header));
        }
        // With directory listing off, the DefaultServlet answers 403 for a directory.
        assertEquals(403, request("GET", http("/docs/")).getResponseCode());
        assertEquals("false", defaultServletParameter("useFileMappedBuffer"));
        assertEquals(0, requestLogLines());
    }

    /**
     * Waits 500 ms before reading the captured stderr. The -1 limit keeps trailing empty pieces,
     * so n occurrences give n + 1 pieces; one line at the very end splits into ["...", ""], which
     * counts 1.
     */
    private int requestLogLines() throws Exception {
        Thread.sleep(500);
        return log.toString().split("\"GET /docs/ HTTP/1.1\"", -1).length - 1;
    }

    private String defaultServletParameter(String name) {
        // Looks at the first launcher only; the DefaultServlet is the single servlet the context
        // registers.
        ServletContextHandler context = launchers.get(0).getServer().getChildHandlerByClass(ServletContextHandler.class);
        return context.getServletHandler().getServlets()[0].getInitParameter(name);
    }

    private String http(String path) {
        return "http://localhost:" + httpPort + path;
    }

    /**
     * Reads the shipped defaults, assigns two new free ports, then applies "key=value" overrides.
     * Splitting at the first "=" keeps any later "=" in the value.
     */
    private Properties settings(String... overrides) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("conf/webserver.properties")) {
            settings.load(in);
        }
        httpPort = freePort();
        httpsPort = freePort();
        settings.setProperty("httpPort", String.valueOf(httpPort));
        settings.setProperty("httpsPort", String.valueOf(httpsPort));
        for (String override : overrides) {
            settings.setProperty(override.split("=", 2)[0], override.split("=", 2)[1]);
        }
        return settings;
    }

    private void start(Properties settings) throws Exception {
        WebServerLauncher launcher = new WebServerLauncher(settings);
        launcher.start();
        launchers.add(launcher);
    }

    private static String keyStore(String name, String extension) throws Exception {
        String keyStorePath = new File("target/" + name + ".p12").getAbsolutePath();
        // Deletes any keystore from an earlier run, so -genkeypair does not meet an existing
        // alias.
        new File(keyStorePath).delete();
        keytool("-genkeypair", "-keystore", keyStorePath, "-alias", "jetty", "-keyalg", "RSA", "-dname", "CN=localhost,O=" + name, "-ext", extension);
        keytool("-exportcert", "-keystore", keyStorePath, "-alias", "jetty", "-file", keyStorePath + ".cer");
        return keyStorePath;
    }

    /**
     * Prepends the JDK's keytool and appends the shared store password to every command. It fails
     * the test unless keytool exits with 0.
     */
    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList("-storepass", PASS));
        assertEquals(0, new ProcessBuilder(command).start().waitFor());
    }

    /**
     * Only configures the connection; the request is sent when a response code, header or body is
     * first read. Headers are passed as "Name: value" strings.
     */
    private HttpURLConnection request(String method, String url, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        for (String header : headers) {
            connection.setRequestProperty(header.split(": ")[0], header.split(": ")[1]);
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        // The \A delimiter matches only at the start of input, so next returns the whole body as
        // one token.
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static int freePort() throws Exception {
        // Binding to port 0 lets the OS choose a port, which is released again when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A ConnectException means nothing is listening on the port; a successful connect fails the
     * test.
     */
    private static void assertClosed(int port) throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            fail("port " + port + " is open");
        } catch (ConnectException expected) {
        }
    }
}
