// Stand-in for the OpenZiti LDAP connection: no OpenZiti network can be had here. It dials the
// service through the context, talks LDAP there with ldaptive and binds on open().
package org.openziti.ldap;

import java.net.InetSocketAddress;

import org.ldaptive.BindResponse;
import org.ldaptive.Connection;
import org.ldaptive.ConnectionConfig;
import org.ldaptive.DefaultConnectionFactory;
import org.ldaptive.LdapException;
import org.ldaptive.ResultCode;
import org.ldaptive.SearchOperationHandle;
import org.ldaptive.SearchRequest;
import org.ldaptive.SimpleBindRequest;
import org.openziti.ZitiContext;

public class ZitiLdapConnection implements AutoCloseable {
    private final ZitiContext context;
    private final ZitiLdapConnectionConfig config;
    private Connection connection;

    public ZitiLdapConnection(ZitiContext context, ZitiLdapConnectionConfig config) {
        this.context = context;
        this.config = config;
    }

    public void open() throws LdapException {
        InetSocketAddress address = context.dial(config.getService())
                .orElseThrow(() -> new LdapException(ResultCode.CONNECT_ERROR, "Unable to dial service " + config.getService()));
        // Opens a plain TCP LDAP connection to the mapped host and port here, rather than carrying
        // the traffic over an OpenZiti network.
        connection = new DefaultConnectionFactory(ConnectionConfig.builder()
                .url("ldap://" + address.getHostString() + ":" + address.getPort())
                .build()).getConnection();
        connection.open();
        BindResponse response = connection.operation(SimpleBindRequest.builder()
                .dn(config.getBindDn())
                .password(config.getBindPass())
                .build()).execute();
        if (!response.isSuccess()) {
            throw new LdapException(response.getResultCode(), "Bind refused: " + response.getDiagnosticMessage());
        }
    }

    public SearchOperationHandle operation(SearchRequest request) {
        return connection.operation(request);
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }
}
