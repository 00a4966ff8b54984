/*
 * Forwards every request to one of two handlers chosen when it starts: the logging handler if
 * enabled, otherwise the default handler, which begins as a shared NoOpHandler. The choice is
 * fixed at start, so later calls to setEnabled or the handler setters take effect only after a
 * restart.
 */
package com.g1.dcg.server.jetty.log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ConfigurableRequestLogHandler extends AbstractHandler {

    private static final Handler DEFAULT_HANDLER = new NoOpHandler();

    private boolean enabled;
    private Handler loggingHandler;
    private Handler defaultHandler = DEFAULT_HANDLER;
    private Handler currentHandler = defaultHandler;

    public ConfigurableRequestLogHandler() {}

    public void setLoggingHandler(Handler loggingHandler) {
        this.loggingHandler = loggingHandler;
    }

    public void setDefaultHandler(Handler noOpHandler) {
        this.defaultHandler = noOpHandler;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void doStart() throws Exception {
        // Enabling requires setLoggingHandler to be called first; otherwise currentHandler is null
        // and start fails with a NullPointerException.
        this.currentHandler = enabled ? loggingHandler : defaultHandler;
        currentHandler.start();
        super.doStart();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        currentHandler.handle(target, baseRequest, request, response);
    }
    
}
