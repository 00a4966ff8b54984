/*
 * Opens and closes the HTTP and HTTPS connectors of an embedded Jetty server as part of a
 * component lifecycle, with the server and connectors supplied by setters. initialize registers a
 * JMX MBean container on the server, then adds and starts each enabled connector after applying
 * the server-version header setting to its HTTP configurations. Before the HTTPS connector starts,
 * validateSubject loads the keystore and rejects a certificate whose subject equals its issuer,
 * unless selfSignedCert is set. stop and deinitialize stop and detach every connector the server
 * holds, and stop also logs a reason.
 */
package com.g1.dcg.server.jetty;

import com.pb.spectrum.api.lifecycle.Lifecycle;

import java.lang.management.ManagementFactory;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyBean implements Lifecycle {
    private final static Logger logger = LoggerFactory.getLogger(JettyBean.class);

    private Server server;
    private ServerConnector httpServerConnector;
    private ServerConnector httpsServerConnector;
    private boolean enableHttp;
    private boolean enableHttps;
    /**
     * When true, initialize starts the HTTPS connector without checking the certificate's subject
     * against its issuer.
     */
    private boolean selfSignedCert;
    private String keyStorePath;
    /**
     * Password used by validateSubject to unlock the keystore, so it must be non-null whenever
     * that check runs.
     */
    private String keyStorePass;
    /**
     * Alias of the certificate checked by validateSubject; if no entry has this alias, the check
     * passes.
     */
    private String alias;
    /**
     * Passed to KeyStore.getInstance in validateSubject, so it must name a keystore type the JVM
     * provides, such as JKS or PKCS12.
     */
    private String keyStoreType;
    
    // this will cause Server: <x.x.x> to appear in the response header
    private boolean sendServerVersion = false;

    private String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }

    public void setKeyStorePass(String keyStorePass) {
        this.keyStorePass = keyStorePass;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public void setHttpServerConnector(ServerConnector httpServerConnector) {
        this.httpServerConnector = httpServerConnector;
    }

    public boolean isSelfSignedCert() {
        return selfSignedCert;
    }

    public void setSelfSignedCert(boolean selfSignedCert) {
        this.selfSignedCert = selfSignedCert;
    }

    public void setHttpsServerConnector(ServerConnector httpsServerConnector) {
        this.httpsServerConnector = httpsServerConnector;
    }

    public void setEnableHttp(boolean enableHttp) {
        this.enableHttp = enableHttp;
    }

    public void setEnableHttps(boolean enableHttps) {
        this.enableHttps = enableHttps;
    }

    public void setSendServerVersion(boolean sendServerVersion) {
        this.sendServerVersion = sendServerVersion;
    }

    public boolean isSendServerVersion() {
        return sendServerVersion;
    }

    @Override
    public void initialize() throws Exception {
        // Exposes the server's components to the platform MBean server through JMX as they are
        // added to the server.
        MBeanContainer mBeanContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
        server.addEventListener(mBeanContainer);

        if (enableHttp) {
            startConnector(httpServerConnector);
        }

        if (enableHttps) {
            // Either condition lets HTTPS start, and validateSubject runs only when selfSignedCert
            // is false.
            if (selfSignedCert || this.validateSubject()) {
                startConnector(httpsServerConnector);
            } else {
                // On rejection, the HTTPS connector is stopped and detached and the whole server
                // is stopped before throwing, so a rejected certificate halts the server rather
                // than leaving it running without HTTPS.
                httpsServerConnector.stop();
                server.removeConnector(httpsServerConnector);
                server.stop();
                throw new IllegalStateException(
                        "Spectrum Server needs Authority Signed Certificate. Self Signed are Not Safe to Use in Production Environment. Please update with valid Authority Signed Certificate.");
            }
        }

    }

    /**
     * Returns false only when the first SSL connection factory has a context factory with
     * certificate validation on and the certificate under the alias has a subject equal to its
     * issuer. A missing certificate or disabled validation returns true. Example: subject CN=app
     * with issuer CN=app gives false, while subject CN=app with issuer CN=Root CA gives true.
     */
    private boolean validateSubject() throws Exception {
        List<ConnectionFactory> connectionFactories = httpsServerConnector.getConnectionFactories().stream().filter(item -> item instanceof SslConnectionFactory).collect(Collectors.toList());
        SslContextFactory contextFactory = null;
        if (connectionFactories.get(0) != null) {
            contextFactory = ((SslConnectionFactory) connectionFactories.get(0)).getSslContextFactory();
        }
        if (contextFactory != null) {
            KeyStore keyStore = KeyStore.getInstance(this.getKeyStoreType());
            // Reads the keystore from the resource configured on the SSL context factory, using
            // this bean's own type and password.
            keyStore.load(contextFactory.getKeyStoreResource().getInputStream(), this.getKeyStorePass().toCharArray());
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(this.getAlias());

            if (cert != null) {
                if (contextFactory.isValidateCerts()) {
                    return !cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
                }
            }
        }

        return true;
    }

    @Override
    public void stop(String message) throws Exception {
        if (server != null) {
            for (Connector connector : server.getConnectors()) {
                stopConnector((ServerConnector) connector, message);
            }
        }
    }

    @Override
    public void deinitialize() throws Exception {
        if (server != null) {
            for (Connector connector : server.getConnectors()) {
                stopConnector((ServerConnector) connector);
            }
        }
    }

    /**
     * The server-version setting is applied to each HTTP connection factory before the connector
     * is added and started, so its responses include or omit the Server header from the first
     * request onward.
     */
    private void startConnector(ServerConnector connector) throws Exception {
        for (ConnectionFactory cf : connector.getConnectionFactories()) {
            if (cf instanceof HttpConnectionFactory) {
                ((HttpConnectionFactory) cf).getHttpConfiguration().setSendServerVersion(sendServerVersion);
            }
        }

        server.addConnector(connector);

        connector.start();
        logger.info("Started connector (bind address=" + connector.getHost() + " port=" + connector.getPort() + ")");
    }

    private void stopConnector(ServerConnector connector) throws Exception {
        connector.stop();
        server.removeConnector(connector);
        logger.info("Stopped connector (bind address=" + connector.getHost() + " port=" + connector.getPort() + ")");
    }

    private void stopConnector(ServerConnector connector, String message) throws Exception {
        connector.stop();
        server.removeConnector(connector);
        logger.info("Stopped connector (bind address=" + connector.getHost() + " port=" + connector.getPort() + ") Reason :- " + message);
    }
}
