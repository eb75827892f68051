// Stand-in for the OpenZiti SDK's context: no OpenZiti network can be had here. A service name is
// dialled to the address that the system property ziti.services gives it
// ("service=host:port,other=host:port").
package org.openziti;

import java.net.InetSocketAddress;
import java.util.Optional;

public class ZitiContext {
    private final String identityId;
    private volatile boolean destroyed;

    ZitiContext(String identityId) {
        this.identityId = identityId;
    }

    public String getIdentityId() {
        return identityId;
    }

    public Optional<InetSocketAddress> dial(String service) {
        if (destroyed || service == null) {
            return Optional.empty();
        }
        for (String entry : System.getProperty("ziti.services", "").split(",")) {
            String[] nameAndAddress = entry.trim().split("=", 2);
            if (nameAndAddress.length == 2 && nameAndAddress[0].equals(service)) {
                int colon = nameAndAddress[1].lastIndexOf(':');
                return Optional.of(InetSocketAddress.createUnresolved(nameAndAddress[1].substring(0, colon),
                        Integer.parseInt(nameAndAddress[1].substring(colon + 1))));
            }
        }
        return Optional.empty();
    }

    public void destroy() {
        destroyed = true;
    }
}
