// Stand-in for the company LDAP directory that the LDAP settings point at: UnboundID's in-memory
// directory server on localhost, holding people under dc=example,dc=org; binds take the
// administrator cn=admin,dc=example,dc=org with its password.
package localhost;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;

public class DirectoryServer {
    public static final String ROOT_DN = "dc=example,dc=org";
    public static final String ADMIN_DN = "cn=admin," + ROOT_DN;

    private final InMemoryDirectoryServer server;

    public DirectoryServer(String adminPassword) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ROOT_DN);
        config.addAdditionalBindCredentials(ADMIN_DN, adminPassword);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        // the directory's entries use the attributes of Active Directory that the settings map
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        server.add(new Entry("dn: " + ROOT_DN, "objectClass: top", "objectClass: domain", "dc: example"));
        server.startListening();
    }

    /** Adds a person: common name, given name, surname and work phone. */
    public DirectoryServer person(String givenName, String surname, String workPhone) throws Exception {
        String cn = givenName + " " + surname;
        server.add(new Entry("dn: cn=" + cn + "," + ROOT_DN, "objectClass: person", "cn: " + cn,
                "displayName: " + cn, "givenName: " + givenName, "sn: " + surname, "telephoneNumber: " + workPhone));
        return this;
    }

    /** host:port, as the LdapServer setting takes it. */
    public String address() {
        return "localhost:" + server.getListenPort();
    }
}
