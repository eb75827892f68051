// Starts the stand-ins for the servers this service calls and that can't be had here (see README):
// core service, edge service, AWS Secrets Manager and the Active Directory. Ports come from the
// system properties core.port, edge.port, secrets.port and ldap.port.
package io.taltenor.standin;

public class StandIns {
    public final CoreStandIn core = new CoreStandIn();
    public final EdgeStandIn edge = new EdgeStandIn();
    public final SecretsManagerStandIn secrets = new SecretsManagerStandIn();
    public final DirectoryStandIn directory = new DirectoryStandIn();

    public StandIns start(int corePort, int edgePort, int secretsPort, int ldapPort) throws Exception {
        core.start(corePort);
        edge.start(edgePort);
        secrets.start(secretsPort);
        directory.start(ldapPort);
        return this;
    }

    public void stop() {
        core.stop();
        edge.stop();
        secrets.stop();
        directory.stop();
    }

    public static void main(String[] args) throws Exception {
        int core = Integer.getInteger("core.port", 8181);
        int edge = Integer.getInteger("edge.port", 8182);
        int secrets = Integer.getInteger("secrets.port", 8183);
        int ldap = Integer.getInteger("ldap.port", 10389);
        new StandIns().start(core, edge, secrets, ldap);
        System.out.printf("Stand-ins listening: core http://127.0.0.1:%d, edge http://127.0.0.1:%d, "
                + "secrets http://127.0.0.1:%d, directory ldap://127.0.0.1:%d%n", core, edge, secrets, ldap);
        Thread.currentThread().join();
    }
}
