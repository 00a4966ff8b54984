/*
 * Does nothing with a request and does not mark it handled, so it serves as the inactive choice
 * when request logging is disabled.
 */
package com.g1.dcg.server.jetty.log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class NoOpHandler extends AbstractHandler {

    @Override
    public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
        // No-op
    }
}
