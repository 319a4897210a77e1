// Stand-in for the native SIP/XMPP SDK class SipLdapApi: an LDAP client against the stand-in
// far end's directory (FarEnd.addDirectoryEntry). A search answers with the entries that match the
// filter the app sent, read through the app's attribute map. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipLdapHandler;
import com.counterpath.sdk.pb.Ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipLdapApi extends SdkApi<SipLdapHandler> {
    private static final Map<SipPhone, SipLdapApi> INSTANCES = new WeakHashMap<>();
    private static final Pattern ATOM = Pattern.compile("\\(([^()=&|!]+)=([^()]*)\\)");

    private final SipPhone phone;
    private final Map<Integer, Client> clients = new HashMap<>();

    private static class Client {
        Ldap.LdapClientSettings settings = new Ldap.LdapClientSettings();
        Ldap.LdapDataMap map = new Ldap.LdapDataMap();
        Ldap.LdapState state = Ldap.LdapState.Disconnected;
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

    public synchronized void Connect(int client) {
        Client c = clients.get(client);
        if (c == null) return;
        if (c.settings.getServerUrl().isEmpty()) {
            error(Ldap.LdapErrorType.LdapConnectionError, "No server");
            return;
        }
        state(c, Ldap.LdapState.Connecting);
        state(c, Ldap.LdapState.Connected);
    }

    public synchronized void Disconnect(int client) {
        Client c = clients.get(client);
        if (c != null && c.state != Ldap.LdapState.Disconnected) state(c, Ldap.LdapState.Disconnected);
    }

    public synchronized void Search(int client, String filter, String rootDN, Ldap.LdapSearchScope scope,
                                    int timeoutSeconds, int maxEntries, boolean paging) {
        Client c = clients.get(client);
        if (c == null || c.state != Ldap.LdapState.Connected) {
            error(Ldap.LdapErrorType.LdapSearchError, "Not connected");
            return;
        }
        // Field positions of LdapFields.values() keyed by the LDAP attribute names of the map.
        Map<String, Integer> fieldOfAttribute = new HashMap<>();
        String[] attrs = c.map.values();
        for (int i = 0; i < attrs.length; i++) {
            if (!attrs[i].isEmpty()) fieldOfAttribute.put(attrs[i].toLowerCase(Locale.ROOT), i);
        }
        List<int[]> fields = new ArrayList<>();
        List<Pattern> patterns = new ArrayList<>();
        Matcher m = ATOM.matcher(filter == null ? "" : filter);
        while (m.find()) {
            Integer field = fieldOfAttribute.get(m.group(1).trim().toLowerCase(Locale.ROOT));
            if (field == null) continue;  // e.g. objectClass=person: not a contact field
            fields.add(new int[] {field});
            patterns.add(glob(m.group(2)));
        }
        final Ldap.onLdapDataEvent evt = new Ldap.onLdapDataEvent();
        for (Ldap.LdapDataEntry e : FarEnd.directory()) {
            boolean match = patterns.isEmpty();
            String[] values = e.values();
            for (int i = 0; i < patterns.size() && !match; i++) {
                match = patterns.get(i).matcher(values[fields.get(i)[0]]).matches();
            }
            if (match) evt.getDataEntry().add(e);
            if (maxEntries > 0 && evt.getDataEntry().size() >= maxEntries) break;
        }
        if (evt.getDataEntry().isEmpty()) {
            error(Ldap.LdapErrorType.LdapNoResults, "No results");
        } else {
            deliver(phone, 0, h -> h.onLdapData(this, evt));
        }
    }

    /** An LDAP value with * wildcards as a case-insensitive pattern. */
    private static Pattern glob(String value) {
        StringBuilder re = new StringBuilder();
        String[] parts = value.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) re.append(".*");
            re.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private void state(Client c, Ldap.LdapState s) {
        c.state = s;
        final Ldap.onStateChangedEvent evt = new Ldap.onStateChangedEvent();
        evt.setLdapState(s);
        deliver(phone, 0, h -> h.onStateChanged(this, evt));
    }

    private void error(Ldap.LdapErrorType type, String text) {
        final Ldap.onErrorEvent evt = new Ldap.onErrorEvent();
        evt.setErrorType(type);
        evt.setErrorText(text);
        deliver(phone, 0, h -> h.onError(this, evt));
    }
}
