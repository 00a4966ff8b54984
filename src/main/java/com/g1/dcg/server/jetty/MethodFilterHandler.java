/*
 * Rejects any request whose method is not in the allowed set with a 405 response and marks it
 * handled; allowed requests are left unhandled for later handlers.
 */
package com.g1.dcg.server.jetty;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * This handler does a very simple job of accepting or denying requests based
 * on a request method.
 */
public class MethodFilterHandler extends AbstractHandler {
    /**
     * Starts empty, which rejects every method until setAllowedMethods replaces it; matching is
     * exact and case-sensitive, so GET does not match get.
     */
    private Set<String> allowedMethods = new HashSet<String>();

    public void setAllowedMethods(Set<String> allowed) {
        allowedMethods = allowed;
    }

    @Override
    public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        if (allowedMethods.contains(request.getMethod()) == false) {
            httpServletResponse.sendError(405);
            request.setHandled(true);
        }
    }

}
