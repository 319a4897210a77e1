// Stand-in for the native SIP/XMPP SDK class SipLdapApi: the SDK's LDAP client. The work goes to
// the UnboundID LDAP SDK: Connect opens the configured server (ldap:// or ldaps://) and binds with
// the settings' credentials, Search searches under the root DN with the app's filter, scope, time
// and size limits (paged when asked) and reads each entry through the app's attribute map. Results
// and errors come as the SDK's events, on the SDK event thread.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipLdapHandler;
import com.counterpath.sdk.pb.Ldap;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLSocketFactory;

public class SipLdapApi extends SdkApi<SipLdapHandler> {
    private static final Map<SipPhone, SipLdapApi> INSTANCES = new WeakHashMap<>();
    private static final SearchScope[] SCOPES = {SearchScope.BASE, SearchScope.ONE, SearchScope.SUB,
            SearchScope.SUBORDINATE_SUBTREE};
    private static final int PAGE_SIZE = 100;

    private final SipPhone phone;
    private final Map<Integer, Client> clients = new HashMap<>();

    private static class Client {
        Ldap.LdapClientSettings settings = new Ldap.LdapClientSettings();
        Ldap.LdapDataMap map = new Ldap.LdapDataMap();
        LDAPConnection connection;
    }

    private SipLdapApi(SipPhone phone) { this.phone = phone; }

    public static synchronized SipLdapApi get(SipPhone phone) {
        SipLdapApi api = INSTANCES.get(phone);
        if (api == null) {
            api = new SipLdapApi(phone);
            INSTANCES.put(phone, api);
        }
        return api;
    }

    public synchronized int CreateClient() {
        int h = SipPhone.newHandle();
        clients.put(h, new Client());
        return h;
    }

    public synchronized void ApplySettings(int client, Ldap.LdapClientSettings settings) {
        Client c = clients.get(client);
        if (c != null) c.settings = settings;
    }

    public synchronized void SetDataMap(int client, Ldap.LdapDataMap map) {
        Client c = clients.get(client);
        if (c != null) c.map = map;
    }

    public void Connect(int client) {
        Client c = client(client);
        if (c == null) return;
        phone.post(0, () -> {
            close(c);
            state(Ldap.LdapState.Connecting);
            Ldap.LdapClientSettings s = c.settings;
            try {
                LDAPURL url = new LDAPURL(s.getServerUrl());
                LDAPConnectionOptions options = new LDAPConnectionOptions();
                options.setConnectTimeoutMillis(s.getConnectionTimeout() * 1000);
                LDAPConnection connection = url.getScheme().equals("ldaps")
                        ? new LDAPConnection(SSLSocketFactory.getDefault(), options)
                        : new LDAPConnection(options);
                connection.connect(url.getHost(), url.getPort());
                if (!s.getUserName().isEmpty()) {
                    try {
                        connection.bind(s.getUserName(), s.getPassword());
                    } catch (LDAPException e) {
                        connection.close();
                        throw e;
                    }
                }
                c.connection = connection;
                state(Ldap.LdapState.Connected);
            } catch (LDAPException e) {
                error(Ldap.LdapErrorType.LdapConnectionError, e.getMessage());
            }
        });
    }

    public void Disconnect(int client) {
        Client c = client(client);
        if (c == null) return;
        phone.post(0, () -> {
            close(c);
            state(Ldap.LdapState.Disconnected);
        });
    }

    public void Search(int client, String filter, String rootDN, Ldap.LdapSearchScope scope,
                       int timeoutSeconds, int maxEntries, boolean paging) {
        Client c = client(client);
        if (c == null) return;
        phone.post(0, () -> {
            if (c.connection == null) {
                error(Ldap.LdapErrorType.LdapSearchError, "Not connected");
                return;
            }
            String[] attributes = c.map.values();
            Ldap.onLdapDataEvent evt = new Ldap.onLdapDataEvent();
            try {
                SearchRequest request = new SearchRequest(rootDN, SCOPES[scope.ordinal()], DereferencePolicy.NEVER,
                        maxEntries, timeoutSeconds, false, filter,
                        Arrays.stream(attributes).filter(a -> !a.isEmpty()).toArray(String[]::new));
                ASN1OctetString cookie = null;
                do {
                    if (paging) request.setControls(new SimplePagedResultsControl(PAGE_SIZE, cookie));
                    SearchResult result = c.connection.search(request);
                    for (SearchResultEntry entry : result.getSearchEntries()) {
                        evt.getDataEntry().add(entryOf(entry, attributes));
                    }
                    SimplePagedResultsControl page = paging ? SimplePagedResultsControl.get(result) : null;
                    cookie = page != null && page.moreResultsToReturn() ? page.getCookie() : null;
                } while (cookie != null);
            } catch (LDAPException e) {
                error(Ldap.LdapErrorType.LdapSearchError, e.getMessage());
                return;
            }
            if (evt.getDataEntry().isEmpty()) {
                error(Ldap.LdapErrorType.LdapNoResults, "No results");
            } else {
                for (SipLdapHandler h : getHandlers()) h.onLdapData(this, evt);
            }
        });
    }

    /** The entry's values of the mapped attributes, in the fields' order. */
    private static Ldap.LdapDataEntry entryOf(SearchResultEntry entry, String[] attributes) {
        String[] v = new String[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            String value = attributes[i].isEmpty() ? null : entry.getAttributeValue(attributes[i]);
            v[i] = value == null ? "" : value;
        }
        Ldap.LdapDataEntry e = new Ldap.LdapDataEntry();
        e.setDisplayName(v[0]);
        e.setFirstName(v[1]);
        e.setLastName(v[2]);
        e.setSoftphone(v[3]);
        e.setJobTitle(v[4]);
        e.setDepartment(v[5]);
        e.setCity(v[6]);
        e.setWorkPhone(v[7]);
        e.setOfficePhone(v[8]);
        e.setHomePhone(v[9]);
        e.setMobilePhone(v[10]);
        e.setEmail(v[11]);
        e.setJabber(v[12]);
        return e;
    }

    private synchronized Client client(int handle) { return clients.get(handle); }

    private static void close(Client c) {
        if (c.connection != null) c.connection.close();
        c.connection = null;
    }

    // called on the SDK event thread
    private void state(Ldap.LdapState s) {
        Ldap.onStateChangedEvent evt = new Ldap.onStateChangedEvent();
        evt.setLdapState(s);
        for (SipLdapHandler h : getHandlers()) h.onStateChanged(this, evt);
    }

    private void error(Ldap.LdapErrorType type, String text) {
        Ldap.onErrorEvent evt = new Ldap.onErrorEvent();
        evt.setErrorType(type);
        evt.setErrorText(text);
        for (SipLdapHandler h : getHandlers()) h.onError(this, evt);
    }
}
