// Stand-in for the platform's logging helpers (io.taltenor.common.util.logging): the MDC keys that
// the service reads.
package io.taltenor.common.util.logging;

public enum ContextualMdcValues {
    identityId("identityId");

    private final String mdcKey;

    ContextualMdcValues(String mdcKey) {
        this.mdcKey = mdcKey;
    }

    public String getMdcKey() {
        return mdcKey;
    }
}
