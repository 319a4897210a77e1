// Stand-in for the native SIP/XMPP SDK protobuf messages pb.Xmpproster (roster items,
// presence, subscription requests), as plain Java classes.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmpproster {
    private Xmpproster() {}

    /** RosterItem.subscription values: bit 1 = we see their presence, bit 2 = they see ours. */
    public static final int SubscriptionNone = 0;
    public static final int SubscriptionTo = 1;
    public static final int SubscriptionFrom = 2;
    public static final int SubscriptionBoth = 3;

    public static class ResourceItem {
        private String resource = "";
        private int priority;
        private int presenceType = 5;
        private String presenceStatusText = "";
        private int userActivityGeneralType;
        private int userActivitySpecificType;

        public String getResource() { return resource; }
        public void setResource(String v) { resource = v; }
        public int getPriority() { return priority; }
        public void setPriority(int v) { priority = v; }
        /** 0 available, 2 away, 3 busy (refined by the user activity), 4 invisible, 5 unavailable. */
        public int getPresenceType() { return presenceType; }
        public void setPresenceType(int v) { presenceType = v; }
        public String getPresenceStatusText() { return presenceStatusText; }
        public void setPresenceStatusText(String v) { presenceStatusText = v; }
        public int getUserActivityGeneralType() { return userActivityGeneralType; }
        public void setUserActivityGeneralType(int v) { userActivityGeneralType = v; }
        public int getUserActivitySpecificType() { return userActivitySpecificType; }
        public void setUserActivitySpecificType(int v) { userActivitySpecificType = v; }
    }

    public static class RosterItem {
        private String address = "";
        private String displayName = "";
        private int subscription = SubscriptionNone;
        private List<String> groups = new ArrayList<>();
        private List<ResourceItem> resource = new ArrayList<>();

        public String getAddress() { return address; }
        public void setAddress(String v) { address = v; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v; }
        public int getSubscription() { return subscription; }
        public void setSubscription(int v) { subscription = v; }
        public List<String> getGroupsList() { return groups; }
        public void setGroupsList(List<String> v) { groups = v; }
        public List<ResourceItem> getResourceList() { return resource; }
        public void setResourceList(List<ResourceItem> v) { resource = v; }
        public int getResourceCount() { return resource.size(); }
        public ResourceItem getResource(int i) { return resource.get(i); }

        public RosterItem copy() {
            RosterItem c = new RosterItem();
            c.address = address;
            c.displayName = displayName;
            c.subscription = subscription;
            c.groups = new ArrayList<>(groups);
            c.resource = new ArrayList<>(resource);
            return c;
        }
    }

    /** A presence from the server that sums up all resources of a contact. */
    public static class CannedPresence {
        private int status;
        private String note = "";

        /** 0/1 available, 2/3 away, 4/11 busy, 5 lunch, 6 vacation, 7 holiday, 9 on the phone,
         *  10 do not disturb, 12 appear offline, 14 offline, 8/15 other. */
        public int getStatus() { return status; }
        public void setStatus(int v) { status = v; }
        public String getNote() { return note; }
        public void setNote(String v) { note = v; }
    }

    public static class ChangeItem {
        private RosterItem item = new RosterItem();

        public ChangeItem() {}
        public ChangeItem(RosterItem item) { this.item = item; }

        public RosterItem getItem() { return item; }
        public void setItem(RosterItem v) { item = v; }
    }

    public static final class XmppRosterEvents {
        private XmppRosterEvents() {}

        public static class XmppRosterUpdateEvent {
            private boolean fullUpdate;
            private List<ChangeItem> added = new ArrayList<>();
            private List<ChangeItem> updated = new ArrayList<>();
            private List<RosterItem> removed = new ArrayList<>();

            public boolean getFullUpdate() { return fullUpdate; }
            public void setFullUpdate(boolean v) { fullUpdate = v; }
            public List<ChangeItem> getAddedList() { return added; }
            public int getAddedCount() { return added.size(); }
            public ChangeItem getAdded(int i) { return added.get(i); }
            public List<ChangeItem> getUpdatedList() { return updated; }
            public int getUpdatedCount() { return updated.size(); }
            public ChangeItem getUpdated(int i) { return updated.get(i); }
            public List<RosterItem> getRemovedList() { return removed; }
            public int getRemovedCount() { return removed.size(); }
            public RosterItem getRemoved(int i) { return removed.get(i); }
        }

        public static class XmppRosterPresenceEvent {
            private RosterItem rosterItem = new RosterItem();
            private String resource = "";
            private CannedPresence compositeCannedPresence;

            public RosterItem getRosterItem() { return rosterItem; }
            public void setRosterItem(RosterItem v) { rosterItem = v; }
            public String getResource() { return resource; }
            public void setResource(String v) { resource = v; }
            /** Null when the server gives no summed-up presence. */
            public CannedPresence getCompositeCannedPresence() { return compositeCannedPresence; }
            public boolean hasCompositeCannedPresence() { return compositeCannedPresence != null; }
            public void setCompositeCannedPresence(CannedPresence v) { compositeCannedPresence = v; }
        }

        public static class XmppRosterSubscriptionRequestEvent {
            private String address = "";
            private String msg = "";

            public String getAddress() { return address; }
            public void setAddress(String v) { address = v; }
            public String getMsg() { return msg; }
            public void setMsg(String v) { msg = v; }
        }
    }
}
