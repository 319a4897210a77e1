// Stand-in for the native SIP/XMPP SDK protobuf messages pb.Xmppvcard (vCards), as plain
// Java classes.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmppvcard {
    private Xmppvcard() {}

    public static class XmppVCardDetail {
        private String jid = "";
        private Name name = new Name();
        private String formattedname = "";
        private Organization organization = new Organization();
        private List<Telephone> telephoneList = new ArrayList<>();
        private List<Email> emailList = new ArrayList<>();
        private String url = "";
        private String cpCollab = "";
        private Photo photo;
        private com.counterpath.sdk.pb.nano.Xmppvcard.XmppVCardDetail nano =
                new com.counterpath.sdk.pb.nano.Xmppvcard.XmppVCardDetail();

        public String getJid() { return jid; }
        public void setJid(String v) { jid = v; }
        public Name getName() { return name; }
        public void setName(Name v) { name = v; }
        public String getFormattedname() { return formattedname; }
        public void setFormattedname(String v) { formattedname = v; }
        public Organization getOrganization() { return organization; }
        public void setOrganization(Organization v) { organization = v; }
        public List<Telephone> getTelephoneListList() { return telephoneList; }
        public void setTelephoneListList(List<Telephone> v) { telephoneList = v; }
        public List<Email> getEmailListList() { return emailList; }
        public void setEmailListList(List<Email> v) { emailList = v; }
        public String getUrl() { return url; }
        public void setUrl(String v) { url = v; }
        public String getCpCollab() { return cpCollab; }
        public void setCpCollab(String v) { cpCollab = v; }
        /** Null when the vCard has no photo. */
        public Photo getPhoto() { return photo; }
        public void setPhoto(Photo v) { photo = v; }
        /** The raw message, for the fields that have no getter here (cpsoftphone). */
        public com.counterpath.sdk.pb.nano.Xmppvcard.XmppVCardDetail getNano() { return nano; }

        public static class Name {
            private String given = "";
            private String middle = "";
            private String family = "";

            public String getGiven() { return given; }
            public void setGiven(String v) { given = v; }
            public String getMiddle() { return middle; }
            public void setMiddle(String v) { middle = v; }
            public String getFamily() { return family; }
            public void setFamily(String v) { family = v; }
        }

        public static class Organization {
            private List<String> units = new ArrayList<>();

            public List<String> getUnitsList() { return units; }
            /** Empty for an index past the end, like a protobuf default. */
            public String getUnits(int i) { return i < units.size() ? units.get(i) : ""; }
        }

        public static class Photo {
            private byte[] binval;

            public byte[] getBinval() { return binval; }
            public void setBinval(byte[] v) { binval = v; }
        }

        public static class Telephone {
            private String number = "";
            private boolean home, work, voice, fax, pager, cell, video, bbs, modem, isdn, pcs, pref;

            public String getNumber() { return number; }
            public void setNumber(String v) { number = v; }
            public boolean getHome() { return home; }
            public void setHome(boolean v) { home = v; }
            public boolean getWork() { return work; }
            public void setWork(boolean v) { work = v; }
            public boolean getVoice() { return voice; }
            public void setVoice(boolean v) { voice = v; }
            public boolean getFax() { return fax; }
            public void setFax(boolean v) { fax = v; }
            public boolean getPager() { return pager; }
            public void setPager(boolean v) { pager = v; }
            public boolean getCell() { return cell; }
            public void setCell(boolean v) { cell = v; }
            public boolean getVideo() { return video; }
            public void setVideo(boolean v) { video = v; }
            public boolean getBbs() { return bbs; }
            public void setBbs(boolean v) { bbs = v; }
            public boolean getModem() { return modem; }
            public void setModem(boolean v) { modem = v; }
            public boolean getIsdn() { return isdn; }
            public void setIsdn(boolean v) { isdn = v; }
            public boolean getPcs() { return pcs; }
            public void setPcs(boolean v) { pcs = v; }
            public boolean getPref() { return pref; }
            public void setPref(boolean v) { pref = v; }
        }

        public static class Email {
            private String userid = "";
            private boolean home, work, internet, x400, pref;

            public String getUserid() { return userid; }
            public void setUserid(String v) { userid = v; }
            public boolean getHome() { return home; }
            public void setHome(boolean v) { home = v; }
            public boolean getWork() { return work; }
            public void setWork(boolean v) { work = v; }
            public boolean getInternet() { return internet; }
            public void setInternet(boolean v) { internet = v; }
            public boolean getX400() { return x400; }
            public void setX400(boolean v) { x400 = v; }
            public boolean getPref() { return pref; }
            public void setPref(boolean v) { pref = v; }
        }
    }

    public static final class XmppVCardEvents {
        private XmppVCardEvents() {}

        public static class VCardFetchedEvent {
            private String jid = "";
            private XmppVCardDetail detail = new XmppVCardDetail();

            public String getJid() { return jid; }
            public void setJid(String v) { jid = v; }
            public XmppVCardDetail getDetail() { return detail; }
            public void setDetail(XmppVCardDetail v) { detail = v; }
        }
    }
}
