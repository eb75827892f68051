// Stand-in for the platform's diagnostics filter (io.taltenor.common.util.logging): logs each
// request with the service's name and build.
package io.taltenor.common.util.logging;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

public class DiagnosticsServletFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(DiagnosticsServletFilter.class);

    private final String applicationName;
    private final String buildVersion;
    private final String buildTimestamp;

    public DiagnosticsServletFilter(String applicationName, String buildVersion, String buildTimestamp) {
        this.applicationName = applicationName;
        this.buildVersion = buildVersion;
        this.buildTimestamp = buildTimestamp;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        try {
            chain.doFilter(request, response);
        } finally {
            log.debug("{} {} ({}) {} {} -> {}", applicationName, buildVersion, buildTimestamp,
                    request.getMethod(), request.getRequestURI(), response.getStatus());
        }
    }
}
