// Stand-in for Active Directory, which can't be had here: an UnboundID in-memory LDAP server with
// schema checks off, loaded from standin/directory.ldif and using Active Directory's attribute
// names (group: name, cn, member; organizationalPerson: mail, userPrincipalName, officeLocation).
package io.taltenor.standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

public class DirectoryStandIn {
    public static final String BASE_DN = "dc=example,dc=com";

    public InMemoryDirectoryServer server;

    public InMemoryDirectoryServer start(int port) throws LDAPException, IOException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), port, null));
        server = new InMemoryDirectoryServer(config);
        try (InputStream ldif = DirectoryStandIn.class.getResourceAsStream("/standin/directory.ldif")) {
            server.importFromLDIF(true, new LDIFReader(ldif));
        }
        server.startListening();
        return server;
    }

    public void stop() {
        if (server != null) {
            server.shutDown(true);
        }
    }
}
