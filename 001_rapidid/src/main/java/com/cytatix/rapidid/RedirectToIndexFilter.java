/*
 * Servlet filter that lets only loopback clients through; any other remote address is forwarded to
 * an invalid-access page. Loopback requests under /api pass down the chain only while the scanner
 * websocket is connected, and otherwise get a 403. Other loopback requests pass unchanged.
 */
package com.cytatix.rapidid;

import com.cytatix.rapidid.scanner.ScannerIOHandler;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class RedirectToIndexFilter implements Filter {

    private static String localhost     ="127.0.0.1";
    /**
     * Addresses are compared by exact string, so only this uncompressed IPv6 form matches; a
     * compressed form such as ::1 would not.
     */
    private static String localhostIpv6     ="0:0:0:0:0:0:0:1";


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String remoteAddress = request.getRemoteAddr();

        if (remoteAddress.equals(localhostIpv6) || remoteAddress.equals(localhost)) {
            // The servlet path excludes the context path, so the /api prefix check does not depend
            // on where the app is mounted.
            String requestPath = req.getServletPath();
            // Check if the request is for an API endpoint
            if (requestPath.startsWith("/api")) {
            	// if websocket connection is not established, then don't forward the request
            	if (!ScannerIOHandler.isWebSocketConnected())  {
		            HttpServletResponse res = (HttpServletResponse)response;
		            // The chain is not called and no body is written, so the API handler never
		            // runs.
		            res.setStatus(HttpServletResponse.SC_FORBIDDEN); // 403 error
            	} else {
            		chain.doFilter(request, response);
            	}
            } else {
		        // Proceed the request for non-API requests
		        chain.doFilter(request, response);
            }
        } else {
            // A server-side forward, so the client sees the invalid-access page at its original
            // URL.
            request.getRequestDispatcher("/invalidAccess.html").forward(request, response);
        }
    }
}
