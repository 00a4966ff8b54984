/*
 * Loads a properties file and builds a Jetty server from it. The server gets a bounded thread
 * pool, an HTTP and an HTTPS connector, and a handler chain: optional request logging, an HTTP
 * method filter, then a static-file servlet context with optional CORS and no-cache filters. start
 * reads every value through get, getInt and getBoolean, starts the server, and only then
 * initializes the JettyBean that holds the connectors and certificate settings. stop runs the same
 * steps in reverse order. main wires these together for a command-line run and registers stop as a
 * JVM shutdown hook.
 */
package com.g1.dcg.server.jetty;

import com.g1.dcg.server.jetty.log.ConfigurableRequestLogHandler;
import com.g1.dcg.server.jetty.log.NoOpHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Properties;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.Slf4jRequestLogWriter;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.servlets.HeaderFilter;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the Jetty server from a settings file and runs JettyBean's lifecycle.
 */
public class WebServerLauncher {
    private final static Logger logger = LoggerFactory.getLogger(WebServerLauncher.class);

    /**
     * Read again for every key by the private getters, so keys it lacks fall back to an empty
     * string.
     */
    private final Properties settings;
    /**
     * Stays null until start runs; getServer, the tests and stop read it afterwards.
     */
    private Server server;
    private JettyBean jettyBean;

    public WebServerLauncher(Properties settings) {
        this.settings = settings;
    }

    /**
     * The settings file path must be the first argument. A failing start logs only the exception
     * message and exits with status 1, so the shutdown hook is registered only after a successful
     * start. That hook passes the reason "JVM shutdown" to JettyBean when the JVM exits or gets
     * SIGTERM.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        WebServerLauncher launcher = new WebServerLauncher(settings);
        try {
            launcher.start();
        } catch (Exception e) {
            logger.error(e.getMessage());
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> launcher.stop("JVM shutdown")));
    }

    public Server getServer() {
        return server;
    }

    public void start() throws Exception {
        WebServerManager manager = new WebServerManager();
        // Settings pass through WebServerManager and are read back from its getters below. The
        // tests expect start to fail with an IllegalArgumentException for out-of-range limits,
        // such as a maximum of 1001, or a minimum of 201 against a maximum of 200.
        manager.setMaximumThreads(getInt("maximumThreads"));
        manager.setMinimumThreads(getInt("minimumThreads"));
        manager.setSendServerVersion(getBoolean("sendServerVersion"));
        manager.setRequestLoggingEnabled(getBoolean("requestLoggingEnabled"));
        manager.setCorsEnabled(getBoolean("corsEnabled"));
        manager.setCorsAllowedOrigins(get("corsAllowedOrigins"));
        manager.setCorsAllowedMethods(get("corsAllowedMethods"));
        manager.setCorsAllowedHeaders(get("corsAllowedHeaders"));
        manager.setCorsPreflighMaxAge(getInt("corsPreflighMaxAge"));
        manager.setCorsAllowCredentials(getBoolean("corsAllowCredentials"));
        manager.setCacheControlHeadersEnabled(getBoolean("cacheControlHeadersEnabled"));
        manager.setUseFileMappedBuffer(getBoolean("useFileMappedBuffer"));
        manager.setAllowDirectoryListing(getBoolean("allowDirectoryListing"));

        // The QueuedThreadPool constructor takes the maximum first and the minimum second.
        server = new Server(new QueuedThreadPool(manager.getMaximumThreads(), manager.getMinimumThreads()));

        // Both connectors are always built but are not added to the server here. They go to
        // jettyBean together with the enableHttp and enableHttps flags.
        ServerConnector httpConnector = new ServerConnector(server, new HttpConnectionFactory());
        httpConnector.setPort(getInt("httpPort"));

        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStorePath(get("keyStorePath"));
        sslContextFactory.setKeyStorePassword(get("keyStorePass"));
        sslContextFactory.setKeyStoreType(get("keyStoreType"));
        sslContextFactory.setCertAlias(get("alias"));
        sslContextFactory.setValidateCerts(getBoolean("validateCerts"));
        // Reads settings directly instead of through get, so an absent crlPath stays null rather
        // than becoming an empty string.
        sslContextFactory.setCrlPath(settings.getProperty("crlPath"));
        HttpConfiguration httpsConfiguration = new HttpConfiguration();
        // SecureRequestCustomizer marks requests arriving on the HTTPS connector as secure and
        // attaches their TLS details.
        httpsConfiguration.addCustomizer(new SecureRequestCustomizer());
        ServerConnector httpsConnector = new ServerConnector(server, sslContextFactory, new HttpConnectionFactory(httpsConfiguration));
        httpsConnector.setPort(getInt("httpsPort"));

        jettyBean = new JettyBean();
        jettyBean.setServer(server);
        jettyBean.setHttpServerConnector(httpConnector);
        jettyBean.setHttpsServerConnector(httpsConnector);
        jettyBean.setEnableHttp(getBoolean("enableHttp"));
        jettyBean.setEnableHttps(getBoolean("enableHttps"));
        jettyBean.setSelfSignedCert(getBoolean("selfSignedCert"));
        jettyBean.setKeyStorePath(get("keyStorePath"));
        jettyBean.setKeyStorePass(get("keyStorePass"));
        jettyBean.setKeyStoreType(get("keyStoreType"));
        jettyBean.setAlias(get("alias"));
        jettyBean.setSendServerVersion(manager.isSendServerVersion());

        // NCSA-format request lines are written through SLF4J. ConfigurableRequestLogHandler gets
        // this handler, a NoOpHandler and the enabled flag; the tests expect no request log lines
        // when the flag is false.
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        requestLogHandler.setRequestLog(new CustomRequestLog(new Slf4jRequestLogWriter(), CustomRequestLog.NCSA_FORMAT));
        requestLogHandler.setServer(server);
        NoOpHandler noOpHandler = new NoOpHandler();
        noOpHandler.setServer(server);
        ConfigurableRequestLogHandler requestLogging = new ConfigurableRequestLogHandler();
        requestLogging.setLoggingHandler(requestLogHandler);
        requestLogging.setDefaultHandler(noOpHandler);
        requestLogging.setEnabled(manager.isRequestLoggingEnabled());

        MethodFilterHandler methodFilter = new MethodFilterHandler();
        // Commas with any surrounding whitespace separate the methods, so "GET, POST" becomes
        // {"GET", "POST"}. A missing key gives a set holding only the empty string.
        methodFilter.setAllowedMethods(new HashSet<>(Arrays.asList(get("allowedMethods").split("\\s*,\\s*"))));

        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(get("resourceBase"));
        ServletHolder defaultServlet = context.addServlet(DefaultServlet.class, "/");
        defaultServlet.setInitParameter("useFileMappedBuffer", String.valueOf(manager.isUseFileMappedBuffer()));
        defaultServlet.setInitParameter("dirAllowed", String.valueOf(manager.isAllowDirectoryListing()));
        // The filter is added only when CORS is enabled, so with corsEnabled false no
        // Access-Control headers appear, even for a listed origin.
        if (manager.isCorsEnabled()) {
            FilterHolder cors = context.addFilter(CrossOriginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
            cors.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, manager.getCorsAllowedOrigins());
            cors.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, manager.getCorsAllowedMethods());
            cors.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, manager.getCorsAllowedHeaders());
            cors.setInitParameter(CrossOriginFilter.PREFLIGHT_MAX_AGE_PARAM, String.valueOf(manager.getCorsPreflighMaxAge()));
            cors.setInitParameter(CrossOriginFilter.ALLOW_CREDENTIALS_PARAM, String.valueOf(manager.isCorsAllowCredentials()));
        }
        if (manager.isCacheControlHeadersEnabled()) {
            FilterHolder cacheControl = context.addFilter(HeaderFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
            // HeaderFilter splits headerConfig on commas, so the Cache-Control entry is quoted to
            // keep its own commas. setDate adds -31536000000 ms, which is 365 days, to the current
            // time, so Expires always lies a year in the past.
            cacheControl.setInitParameter("headerConfig", "\"set Cache-Control: no-cache,no-store,no-transform,must-revalidate\", set Pragma: no-cache, setDate Expires: -31536000000");
        }

        // HandlerList passes each request to these handlers in this order until one marks it
        // handled, so logging and the method filter see a request before the servlet context does.
        server.setHandler(new HandlerList(requestLogging, methodFilter, context));
        // The server starts before jettyBean.initialize. The tests expect a certificate refused
        // there to surface from start as an IllegalStateException, with both ports left closed.
        server.start();
        jettyBean.initialize();
    }

    /**
     * The three steps run in order, and the first exception skips the rest. That exception is
     * logged, not thrown, so a shutdown-hook caller never sees it.
     */
    public void stop(String reason) {
        try {
            jettyBean.stop(reason);
            jettyBean.deinitialize();
            server.stop();
        } catch (Exception e) {
            logger.error("Failed to stop the web server", e);
        }
    }

    /**
     * A missing key becomes "" and every value is trimmed. As a result getInt throws
     * NumberFormatException for an absent or blank key, and getBoolean returns false for anything
     * but "true" in any letter case.
     */
    private String get(String key) {
        return settings.getProperty(key, "").trim();
    }

    private int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    private boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }
}
