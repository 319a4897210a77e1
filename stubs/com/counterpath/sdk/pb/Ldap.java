// Stand-in for the native SIP/XMPP SDK protobuf messages pb.Ldap (LDAP directory client), as
// plain Java classes.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Ldap {
    private Ldap() {}

    public enum LdapState { Disconnected, Connecting, Connected }

    public enum LdapErrorType { NoError, LdapConnectionError, LdapSearchError, LdapNoResults }

    public enum LdapEncryption { None, Ldaps, Starttls }

    public enum LdapCertStrategy { Never, Hard, Allow, Demand }

    public enum LdapSearchScope { Base, OneLevel, SubTree, Children }

    public static class LdapClientSettings {
        private String userName = "";
        private String password = "";
        private String serverUrl = "";
        private LdapEncryption encryption = LdapEncryption.None;
        private LdapCertStrategy certStrategy = LdapCertStrategy.Hard;
        private int connectionTimeout;

        public String getUserName() { return userName; }
        public void setUserName(String v) { userName = v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v; }
        public String getServerUrl() { return serverUrl; }
        public void setServerUrl(String v) { serverUrl = v; }
        public LdapEncryption getEncryption() { return encryption; }
        public void setEncryption(LdapEncryption v) { encryption = v; }
        public LdapCertStrategy getCertStrategy() { return certStrategy; }
        public void setCertStrategy(LdapCertStrategy v) { certStrategy = v; }
        public int getConnectionTimeout() { return connectionTimeout; }
        public void setConnectionTimeout(int v) { connectionTimeout = v; }
    }

    /** The contact fields of a directory entry. In LdapDataMap each field holds the LDAP
     *  attribute name for that field; in LdapDataEntry it holds the value. */
    public static class LdapFields {
        private String displayName = "", firstName = "", lastName = "", softphone = "", jobTitle = "",
                department = "", city = "", workPhone = "", officePhone = "", homePhone = "",
                mobilePhone = "", email = "", jabber = "";

        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v; }
        public String getFirstName() { return firstName; }
        public void setFirstName(String v) { firstName = v; }
        public String getLastName() { return lastName; }
        public void setLastName(String v) { lastName = v; }
        public String getSoftphone() { return softphone; }
        public void setSoftphone(String v) { softphone = v; }
        public String getJobTitle() { return jobTitle; }
        public void setJobTitle(String v) { jobTitle = v; }
        public String getDepartment() { return department; }
        public void setDepartment(String v) { department = v; }
        public String getCity() { return city; }
        public void setCity(String v) { city = v; }
        public String getWorkPhone() { return workPhone; }
        public void setWorkPhone(String v) { workPhone = v; }
        public String getOfficePhone() { return officePhone; }
        public void setOfficePhone(String v) { officePhone = v; }
        public String getHomePhone() { return homePhone; }
        public void setHomePhone(String v) { homePhone = v; }
        public String getMobilePhone() { return mobilePhone; }
        public void setMobilePhone(String v) { mobilePhone = v; }
        public String getEmail() { return email; }
        public void setEmail(String v) { email = v; }
        public String getJabber() { return jabber; }
        public void setJabber(String v) { jabber = v; }

        /** Field values in a fixed order (the order of the getters above). */
        public String[] values() {
            return new String[] {displayName, firstName, lastName, softphone, jobTitle, department, city,
                    workPhone, officePhone, homePhone, mobilePhone, email, jabber};
        }
    }

    public static class LdapDataMap extends LdapFields {}

    public static class LdapDataEntry extends LdapFields {}

    public static class onStateChangedEvent {
        private LdapState ldapState = LdapState.Disconnected;

        public LdapState getLdapState() { return ldapState; }
        public void setLdapState(LdapState v) { ldapState = v; }
    }

    public static class onLdapDataEvent {
        private List<LdapDataEntry> dataEntry = new ArrayList<>();

        public List<LdapDataEntry> getDataEntry() { return dataEntry; }
        public void setDataEntry(List<LdapDataEntry> v) { dataEntry = v; }
    }

    public static class onErrorEvent {
        private LdapErrorType errorType = LdapErrorType.NoError;
        private String errorText = "";

        public LdapErrorType getErrorType() { return errorType; }
        public void setErrorType(LdapErrorType v) { errorType = v; }
        public String getErrorText() { return errorText; }
        public void setErrorText(String v) { errorText = v; }
    }
}
