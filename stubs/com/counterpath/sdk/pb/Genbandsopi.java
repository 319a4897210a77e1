// Stand-in for the native SIP/XMPP SDK protobuf messages pb.Genbandsopi (Genband SOPI address
// books), as plain Java classes.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Genbandsopi {
    private Genbandsopi() {}

    public static class AddressBookEntry {
        private String nickName = "", firstName = "", lastName = "", email = "", photoURL = "", group = "",
                primaryContact = "", home = "", business = "", mobile = "", pager = "", fax = "";
        private boolean buddy;

        public String getNickName() { return nickName; }
        public void setNickName(String v) { nickName = v; }
        public boolean getBuddy() { return buddy; }
        public void setBuddy(boolean v) { buddy = v; }
        public String getFirstName() { return firstName; }
        public void setFirstName(String v) { firstName = v; }
        public String getLastName() { return lastName; }
        public void setLastName(String v) { lastName = v; }
        public String getEmail() { return email; }
        public void setEmail(String v) { email = v; }
        public String getPhotoURL() { return photoURL; }
        public void setPhotoURL(String v) { photoURL = v; }
        public String getGroup() { return group; }
        public void setGroup(String v) { group = v; }
        public String getPrimaryContact() { return primaryContact; }
        public void setPrimaryContact(String v) { primaryContact = v; }
        public String getHome() { return home; }
        public void setHome(String v) { home = v; }
        public String getBusiness() { return business; }
        public void setBusiness(String v) { business = v; }
        public String getMobile() { return mobile; }
        public void setMobile(String v) { mobile = v; }
        public String getPager() { return pager; }
        public void setPager(String v) { pager = v; }
        public String getFax() { return fax; }
        public void setFax(String v) { fax = v; }
    }

    public static class GenbandSopiClientSettings {
        private String username = "", password = "", userAgent = "", serverUrl = "";
        private boolean ignoreCertValidation;

        public String getUsername() { return username; }
        public void setUsername(String v) { username = v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v; }
        public String getUserAgent() { return userAgent; }
        public void setUserAgent(String v) { userAgent = v; }
        public String getServerUrl() { return serverUrl; }
        public void setServerUrl(String v) { serverUrl = v; }
        public void ignoreCertValidation(boolean v) { ignoreCertValidation = v; }
        public boolean getIgnoreCertValidation() { return ignoreCertValidation; }
    }

    public static final class GenbandSopiEvents {
        private GenbandSopiEvents() {}

        public static class AddressBookUpdatedEvent {
            private List<AddressBookEntry> addressEntries = new ArrayList<>();

            public List<AddressBookEntry> getAddressEntriesList() { return addressEntries; }
            public void setAddressEntriesList(List<AddressBookEntry> v) { addressEntries = v; }
        }

        public static class PersonalAddressBookUpdated {
            private AddressBookUpdatedEvent addressBookUpdatedEvent = new AddressBookUpdatedEvent();

            public AddressBookUpdatedEvent getAddressBookUpdatedEvent() { return addressBookUpdatedEvent; }
            public void setAddressBookUpdatedEvent(AddressBookUpdatedEvent v) { addressBookUpdatedEvent = v; }
        }

        public static class SearchGlobalAddressBookResultEvent {
            private List<AddressBookEntry> addressBookEntry = new ArrayList<>();

            public List<AddressBookEntry> getAddressBookEntryList() { return addressBookEntry; }
            public void setAddressBookEntryList(List<AddressBookEntry> v) { addressBookEntry = v; }
        }

        public static class GlobalAddressBookSearchResult {
            private SearchGlobalAddressBookResultEvent searchGlobalAddressBookResultEvent = new SearchGlobalAddressBookResultEvent();

            public SearchGlobalAddressBookResultEvent getSearchGlobalAddressBookResultEvent() { return searchGlobalAddressBookResultEvent; }
            public void setSearchGlobalAddressBookResultEvent(SearchGlobalAddressBookResultEvent v) { searchGlobalAddressBookResultEvent = v; }
        }

        public static class GetAuthorizedUsers {}

        public static class GetBannedUsers {}

        public static class GetPoliteBlockedUsers {}

        public static class PersonalAddressBookGroupsUpdated {}

        public static class onErrorEvent {
            private String errorText = "";

            public String getErrorText() { return errorText; }
            public void setErrorText(String v) { errorText = v; }
        }
    }
}
