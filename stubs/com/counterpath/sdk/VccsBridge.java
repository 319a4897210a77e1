// Stand-in for the collaboration (VCCS) conference server that the SDK's conference accounts
// connect to: the far end's conference bridge. It keeps the conferences (one per owner, made on
// the owner's first request, or started by FarEnd), their settings, participants and their
// states, from what the accounts, their calls to the bridge and FarEnd send, and tells every
// subscribed account of each change. No network.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.VccsConference;
import com.counterpath.sdk.pb.VccsConference.ConferenceDetails;
import com.counterpath.sdk.pb.VccsConference.Option;
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VccsBridge {
    private VccsBridge() {}

    private static final class Conference {
        final ConferenceDetails details = new ConferenceDetails();
        final Map<Integer, ParticipantStatus> participants = new LinkedHashMap<>();
        final Map<VccsAccount, Integer> subscribers = new LinkedHashMap<>();
        final Map<Integer, SipConversation> calls = new HashMap<>();
    }

    private static final Map<String, Conference> CONFERENCES = new LinkedHashMap<>();
    private static int nextId = 1;
    private static int nextParticipant = 1;

    // ---------------------------------------------------------------- from the accounts

    static void sendOwnConferences(VccsAccount a) {
        final List<ConferenceDetails> list;
        synchronized (FarEnd.LOCK) {
            list = Collections.singletonList(own(a.getUserName(), a.getHost(), a.getDisplayName()).details.copy());
        }
        a.fire(h -> h.onConferenceListUpdated(a, list));
    }

    static void configure(VccsAccount a, int id, String pin, boolean moderated, int overrunMinutes) {
        synchronized (FarEnd.LOCK) {
            Conference c = byId(id);
            if (c != null && c.details.getOwner().equals(a.getUserName())) {
                c.details.setParticipantPin(pin == null ? "" : pin);
                c.details.setModerated(moderated);
                c.details.setNoModeratorOverrunMinutes(overrunMinutes);
                FarEnd.received("VCCS " + a.getUserName() + " configures conference " + c.details.getCode()
                        + ": PIN " + c.details.getParticipantPin() + ", moderated " + moderated + ", overrun " + overrunMinutes);
                updateLive(c);
                conferenceChanged(c);
            }
        }
        sendOwnConferences(a);
    }

    static void subscribe(VccsAccount a, String code, String pin) {
        synchronized (FarEnd.LOCK) {
            Conference c = CONFERENCES.get(code);
            VccsConference.SubscribeError error = null;
            if (c == null) {
                error = VccsConference.SubscribeError.NoSuchConference;
            } else if (!c.details.getOwner().equals(a.getUserName())) {
                String confPin = c.details.getParticipantPin();
                if (c.details.getOption(Option.Locked) == 1) error = VccsConference.SubscribeError.Locked;
                else if (!confPin.isEmpty() && (pin == null || pin.isEmpty())) error = VccsConference.SubscribeError.PinRequired;
                else if (!confPin.isEmpty() && !confPin.equals(pin)) error = VccsConference.SubscribeError.WrongPin;
            }
            if (error != null) {
                final VccsConference.SubscribeError e = error;
                FarEnd.received("VCCS " + a.getUserName() + " refused from conference " + code + ": " + e);
                a.fire(h -> h.onSubscribeFailed(a, code, e));
                return;
            }
            int number = nextParticipant++;
            c.subscribers.put(a, number);
            FarEnd.received("VCCS " + a.getUserName() + " subscribes to conference " + code);
            final ConferenceDetails d = c.details.copy();
            final List<ParticipantStatus> all = copies(c.participants.values());
            a.fire(h -> {
                h.onConferenceUpdated(a, d, number);
                h.onParticipantListChanged(a, d.getConferenceId(), all, new ArrayList<>(), new ArrayList<>());
            });
        }
    }

    static void unsubscribe(VccsAccount a, int id) {
        synchronized (FarEnd.LOCK) {
            Conference c = byId(id);
            Integer number = c == null ? null : c.subscribers.remove(a);
            if (number == null) return;
            FarEnd.received("VCCS " + a.getUserName() + " leaves conference " + c.details.getCode());
            ParticipantStatus p = c.participants.remove(number);
            if (p != null) changed(c, null, p, null);
        }
    }

    static void disconnect(VccsAccount a) {
        synchronized (FarEnd.LOCK) {
            for (Conference c : new ArrayList<>(CONFERENCES.values())) {
                if (c.subscribers.containsKey(a)) unsubscribe(a, c.details.getConferenceId());
            }
        }
    }

    static void mute(VccsAccount a, int id, int participant, boolean mute) {
        synchronized (FarEnd.LOCK) {
            Conference c = byId(id);
            ParticipantStatus p = c == null ? null : c.participants.get(participant);
            if (p == null || !(moderates(a, c) || Integer.valueOf(participant).equals(c.subscribers.get(a)))) return;
            p.setMuted(mute);
            FarEnd.received("VCCS " + a.getUserName() + (mute ? " mutes " : " unmutes ") + p.getDisplayName()
                    + " in conference " + c.details.getCode());
            changed(c, null, null, p);
        }
    }

    static void kick(VccsAccount a, int id, int participant) {
        synchronized (FarEnd.LOCK) {
            Conference c = byId(id);
            if (c == null || !moderates(a, c) || !c.participants.containsKey(participant)) return;
            ParticipantStatus p = c.participants.remove(participant);
            FarEnd.received("VCCS " + a.getUserName() + " removes " + p.getDisplayName() + " from conference " + c.details.getCode());
            changed(c, null, p, null);
            SipConversation call = c.calls.remove(participant);
            if (call != null) call.remoteHangUp();
        }
    }

    static void setOption(VccsAccount a, int id, Option option, int value) {
        synchronized (FarEnd.LOCK) {
            Conference c = byId(id);
            if (c == null || !moderates(a, c)) return;
            c.details.setOption(option, value);
            FarEnd.received("VCCS " + a.getUserName() + " sets " + option + " of conference " + c.details.getCode() + " to " + value);
            if (option == Option.MuteAll) {
                for (ParticipantStatus p : c.participants.values()) {
                    if (!p.isModerator() && p.isMuted() != (value == 1)) {
                        p.setMuted(value == 1);
                        changed(c, null, null, p);
                    }
                }
            }
            conferenceChanged(c);
        }
    }

    // ---------------------------------------------------------------- from the calls to the bridge

    /** A call to a conference's bridge address connected: its caller joins the conference. */
    static void callConnected(SipConversation call) {
        synchronized (FarEnd.LOCK) {
            Conference c = byBridgeAddress(call.getRemoteAddress());
            if (c == null) return;
            String caller = call.getAccount().getUserAtDomain();
            String name = caller;
            Integer number = null;
            for (Map.Entry<VccsAccount, Integer> s : c.subscribers.entrySet()) {
                if (s.getKey().getUserName().equals(caller)) {
                    number = s.getValue();
                    if (!s.getKey().getDisplayName().isEmpty()) name = s.getKey().getDisplayName();
                }
            }
            if (number == null) number = nextParticipant++;
            c.calls.put(number, call);
            changed(c, participant(number, name, caller, c.details.getOwner().equals(caller)), null, null);
        }
    }

    /** A call to a bridge ended: its participant leaves, and its account's subscription ends. */
    static void callEnded(SipConversation call) {
        synchronized (FarEnd.LOCK) {
            for (Conference c : CONFERENCES.values()) {
                for (Map.Entry<Integer, SipConversation> e : c.calls.entrySet()) {
                    if (e.getValue() != call) continue;
                    c.calls.remove(e.getKey());
                    c.subscribers.values().remove(e.getKey());
                    ParticipantStatus p = c.participants.remove(e.getKey());
                    if (p != null) changed(c, null, p, null);
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- from FarEnd

    static String start(String owner, String title, String pin) {
        synchronized (FarEnd.LOCK) {
            Conference c = own(owner, "localhost", title);
            c.details.setTitle(title);
            c.details.setParticipantPin(pin == null ? "" : pin);
            changed(c, participant(nextParticipant++, title, owner, true), null, null);
            return c.details.getJoinUrl();
        }
    }

    static int join(String link, String displayName, String sipUser) {
        synchronized (FarEnd.LOCK) {
            Conference c = byLink(link);
            if (c == null || c.details.getOption(Option.Locked) == 1) return -1;
            int number = nextParticipant++;
            changed(c, participant(number, displayName, sipUser, false), null, null);
            return number;
        }
    }

    static void lock(String link, boolean locked) {
        synchronized (FarEnd.LOCK) {
            Conference c = byLink(link);
            if (c == null) return;
            c.details.setOption(Option.Locked, locked ? 1 : 0);
            conferenceChanged(c);
        }
    }

    static ConferenceDetails details(String link) {
        synchronized (FarEnd.LOCK) {
            Conference c = byLink(link);
            return c == null ? null : c.details.copy();
        }
    }

    static List<ParticipantStatus> participants(String link) {
        synchronized (FarEnd.LOCK) {
            Conference c = byLink(link);
            return c == null ? new ArrayList<>() : copies(c.participants.values());
        }
    }

    // ---------------------------------------------------------------- the bridge's own

    /** The owner's conference, made on its first request; its links name the server's host. */
    private static Conference own(String owner, String host, String title) {
        for (Conference c : CONFERENCES.values()) {
            if (c.details.getOwner().equals(owner)) return c;
        }
        String code = owner.split("@")[0];
        for (int i = 2; CONFERENCES.containsKey(code); i++) code = owner.split("@")[0] + i;
        Conference c = new Conference();
        ConferenceDetails d = c.details;
        d.setConferenceId(nextId++);
        d.setCode(code);
        d.setOwner(owner);
        d.setTitle(title == null || title.isEmpty() ? owner : title);
        d.setJoinUrl("https://" + host + "/join/" + code);
        d.setBridgeAddress("sip:" + code + "@" + host);
        d.setDropBox(true);
        d.setLive(true);
        CONFERENCES.put(code, c);
        return c;
    }

    private static ParticipantStatus participant(int number, String name, String sipUser, boolean moderator) {
        ParticipantStatus p = new ParticipantStatus();
        p.setParticipantNumber(number);
        p.setDisplayName(name);
        p.setSipUsername(sipUser);
        p.setModerator(moderator);
        return p;
    }

    private static boolean moderates(VccsAccount a, Conference c) {
        return c.details.getOwner().equals(a.getUserName());
    }

    /** Records the change and tells every subscriber; each argument may be null. */
    private static void changed(Conference c, ParticipantStatus added, ParticipantStatus removed, ParticipantStatus updated) {
        if (added != null) {
            c.participants.put(added.getParticipantNumber(), added);
            FarEnd.received("VCCS " + added.getDisplayName() + " joins conference " + c.details.getCode());
            if (c.details.getOption(Option.MuteAll) == 1 && !added.isModerator()) added.setMuted(true);
        }
        if (removed != null) FarEnd.received("VCCS " + removed.getDisplayName() + " leaves conference " + c.details.getCode());
        final int id = c.details.getConferenceId();
        for (VccsAccount a : c.subscribers.keySet()) {
            final List<ParticipantStatus> add = one(added), rem = one(removed), upd = one(updated);
            a.fire(h -> h.onParticipantListChanged(a, id, add, rem, upd));
        }
        if (updateLive(c)) conferenceChanged(c);
    }

    private static void conferenceChanged(Conference c) {
        for (Map.Entry<VccsAccount, Integer> s : c.subscribers.entrySet()) {
            final VccsAccount a = s.getKey();
            final int number = s.getValue();
            final ConferenceDetails d = c.details.copy();
            a.fire(h -> h.onConferenceUpdated(a, d, number));
        }
    }

    /** A moderated conference is live while a moderator is in it. Tells whether that changed. */
    private static boolean updateLive(Conference c) {
        boolean live = !c.details.getModerated();
        for (ParticipantStatus p : c.participants.values()) live |= p.isModerator();
        boolean changed = live != c.details.getLive();
        c.details.setLive(live);
        return changed;
    }

    private static List<ParticipantStatus> one(ParticipantStatus p) {
        List<ParticipantStatus> list = new ArrayList<>();
        if (p != null) list.add(p.copy());
        return list;
    }

    private static List<ParticipantStatus> copies(Iterable<ParticipantStatus> participants) {
        List<ParticipantStatus> list = new ArrayList<>();
        for (ParticipantStatus p : participants) list.add(p.copy());
        return list;
    }

    private static Conference byId(int id) {
        for (Conference c : CONFERENCES.values()) {
            if (c.details.getConferenceId() == id) return c;
        }
        return null;
    }

    private static Conference byBridgeAddress(String address) {
        for (Conference c : CONFERENCES.values()) {
            if (c.details.getBridgeAddress().equals(address)) return c;
        }
        return null;
    }

    private static Conference byLink(String link) {
        String path = link.replaceAll("[?#].*$", "");
        return CONFERENCES.get(path.substring(path.lastIndexOf('/') + 1));
    }
}
