// Stand-in for the sign-in service's authorization set-up (io.taltenor.auth), which is not rebuilt:
// a filter reads the bearer token, and when the JwtConsumer bean accepts it the request gets an
// AuthorizationContext for the token's subject, which is also put in the MDC as identityId.
package io.taltenor.auth.domainv2;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.common.util.logging.ContextualMdcValues;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.OncePerRequestFilter;

public class AuthorizationStrategy {

    @Configuration
    public static class AutoConfig {

        @Bean
        public OncePerRequestFilter authorizationContextFilter(ObjectProvider<JwtConsumer> jwtConsumer) {
            return new AuthorizationFilter(jwtConsumer);
        }
    }

    static class AuthorizationFilter extends OncePerRequestFilter {
        private static final Logger log = LoggerFactory.getLogger(AuthorizationFilter.class);
        private final ObjectProvider<JwtConsumer> jwtConsumer;

        AuthorizationFilter(ObjectProvider<JwtConsumer> jwtConsumer) {
            this.jwtConsumer = jwtConsumer;
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                throws ServletException, IOException {
            String header = request.getHeader("Authorization");
            JwtConsumer consumer = jwtConsumer.getIfAvailable();
            if (header != null && header.startsWith("Bearer ") && consumer != null) {
                try {
                    JwtClaims claims = consumer.processToClaims(header.substring(7).trim());
                    AuthorizationContext.setContext(new AuthorizationContext(claims.getSubject()));
                    MDC.put(ContextualMdcValues.identityId.getMdcKey(), claims.getSubject());
                } catch (Exception e) {
                    log.debug("Bearer token refused: {}", e.getMessage());
                }
            }
            try {
                chain.doFilter(request, response);
            } finally {
                AuthorizationContext.setContext(null);
                MDC.remove(ContextualMdcValues.identityId.getMdcKey());
            }
        }
    }
}
