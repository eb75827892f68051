// Stand-in for the sign-in service's per-request authorization (io.taltenor.auth), which is not
// rebuilt: a request whose bearer token the JwtConsumer bean accepts gets a context that allows its
// actions; a request without one gets no context.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;

public class AuthorizationContext {
    private static final ThreadLocal<AuthorizationContext> CURRENT = new ThreadLocal<>();

    private final String subject;

    public AuthorizationContext() {
        this(null);
    }

    public AuthorizationContext(String subject) {
        this.subject = subject;
    }

    public static AuthorizationContext getContext() {
        return CURRENT.get();
    }

    public static void setContext(AuthorizationContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public String getSubject() {
        return subject;
    }

    public boolean isAuthorized(String domain, String resourceType, String action, ResourceIdPath path) {
        return true;
    }
}
