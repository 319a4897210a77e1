// Stand-in for the native SIP/XMPP SDK class SipGenbandSopiApi: Genband SOPI address books on
// the stand-in far end. The personal address book is kept per user name (what the app adds, edits
// and deletes); the global address book search looks in the far end's directory
// (FarEnd.addDirectoryEntry). No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipGenbandSopiHandler;
import com.counterpath.sdk.pb.Genbandsopi;
import com.counterpath.sdk.pb.Genbandsopi.AddressBookEntry;
import com.counterpath.sdk.pb.Genbandsopi.GenbandSopiEvents;
import com.counterpath.sdk.pb.Ldap;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class SipGenbandSopiApi extends SdkApi<SipGenbandSopiHandler> {
    private static final Map<SipPhone, SipGenbandSopiApi> INSTANCES = new WeakHashMap<>();

    private final SipPhone phone;
    private final Map<Integer, Genbandsopi.GenbandSopiClientSettings> clients = new HashMap<>();
    private int subscriptionAccount;

    private SipGenbandSopiApi(SipPhone phone) { this.phone = phone; }

    public static synchronized SipGenbandSopiApi get(SipPhone phone) {
        SipGenbandSopiApi api = INSTANCES.get(phone);
        if (api == null) {
            api = new SipGenbandSopiApi(phone);
            INSTANCES.put(phone, api);
        }
        return api;
    }

    /** The SIP account (handle) whose subscriptions carry the address book notifications. */
    public void setSubscriptionHandler(int sipAccountHandle) { subscriptionAccount = sipAccountHandle; }

    public synchronized int createClient(Genbandsopi.GenbandSopiClientSettings settings) {
        int h = SipPhone.newHandle();
        clients.put(h, settings);
        return h;
    }

    public synchronized void destroy(int client) { clients.remove(client); }

    /** Subscribes to the personal address book; it comes at once. */
    public void subscribe(int client, int sipAccountHandle) { requestAddressBook(client); }

    /**
     * This stub does nothing here, so the requestAddressBook and edit calls keep delivering the
     * book; in the SDK, unsubscribing ends the client's address book subscription.
     */
    public void unsubscribe(int client) {}

    public void requestAddressBook(int client) {
        final GenbandSopiEvents.PersonalAddressBookUpdated evt = new GenbandSopiEvents.PersonalAddressBookUpdated();
        synchronized (FarEnd.LOCK) {
            evt.getAddressBookUpdatedEvent().getAddressEntriesList().addAll(book(client).values());
        }
        deliver(phone, 0, h -> h.onPersonalAddressBookUpdated(this, evt));
    }

    public void addAddressBookEntry(int client, AddressBookEntry entry) {
        synchronized (FarEnd.LOCK) { book(client).put(entry.getNickName(), entry); }
        requestAddressBook(client);
    }

    public void updateAddressBookEntry(int client, String nickName, AddressBookEntry entry) {
        synchronized (FarEnd.LOCK) {
            Map<String, AddressBookEntry> book = book(client);
            book.remove(nickName);
            book.put(entry.getNickName(), entry);
        }
        requestAddressBook(client);
    }

    public void deleteAddressBookEntry(int client, String nickName) {
        synchronized (FarEnd.LOCK) { book(client).remove(nickName); }
        requestAddressBook(client);
    }

    /** Searches the far end's directory by name, number or email (contains, ignoring case). */
    public void searchGlobalDirectory(int client, String text, int maxResults) {
        final GenbandSopiEvents.GlobalAddressBookSearchResult evt = new GenbandSopiEvents.GlobalAddressBookSearchResult();
        List<AddressBookEntry> out = evt.getSearchGlobalAddressBookResultEvent().getAddressBookEntryList();
        String needle = text.toLowerCase(Locale.ROOT);
        for (Ldap.LdapDataEntry e : FarEnd.directory()) {
            boolean match = false;
            for (String v : e.values()) match |= v.toLowerCase(Locale.ROOT).contains(needle);
            if (!match) continue;
            AddressBookEntry a = new AddressBookEntry();
            a.setNickName(e.getDisplayName());
            a.setFirstName(e.getFirstName());
            a.setLastName(e.getLastName());
            a.setPrimaryContact(e.getSoftphone());
            a.setEmail(e.getEmail());
            a.setBusiness(e.getWorkPhone());
            a.setHome(e.getHomePhone());
            a.setMobile(e.getMobilePhone());
            out.add(a);
            if (maxResults > 0 && out.size() >= maxResults) break;
        }
        deliver(phone, 0, h -> h.onGlobalAddressBookSearchResult(this, evt));
    }

    private Map<String, AddressBookEntry> book(int client) {
        Genbandsopi.GenbandSopiClientSettings s;
        synchronized (this) { s = clients.get(client); }
        return FarEnd.personalAddressBook(s == null ? "" : s.getUsername());
    }
}
