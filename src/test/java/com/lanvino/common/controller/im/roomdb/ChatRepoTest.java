/*
 * Drives one scenario against a real chat repository built with the application context, an
 * initial owner address and a single-thread scheduled executor. A room is created, named and given
 * three messages: two incoming and one own. The test then checks the unread count, the last
 * message and the last interaction time, and marking the room read together with its observable.
 * Finally it switches the owner and back, and removes the room so that its messages go with it.
 */
package com.lanvino.common.controller.im.roomdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The chat rooms' store: messages join their room, unread ones are counted until the room is read, and each owner has its own rooms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatRepoTest {

    /**
     * The repository is handed this executor; tearDown shuts it down so its thread does not
     * outlive the test.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ChatRepoImpl repo = new ChatRepoImpl(RuntimeEnvironment.getApplication(), "alice@example.com", executor);

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    /**
     * Both timestamps are set to time and the external id is "ext-" plus the text. An own message
     * is created read with an empty remote address; any other message is created unread from the
     * second party. Here hello (1000) and anyone? (2000) are unread, and yes (3000) is read.
     */
    private Message message(ChatRoom room, String text, boolean mine, long time) {
        return new Message(room.getId(), ChatType.CHAT_ROOM, mine ? Message.MESSAGE_READ : Message.MESSAGE_UNREAD, time, time,
                text, "ext-" + text, mine, null, MessageReadState.NOT_SWIPED.INSTANCE, mine ? "" : "bob@example.com", false);
    }

    @Test
    public void unreadMessagesCountUntilTheRoomIsReadAndRemovingARoomRemovesItsMessages() {
        ChatRoom room = repo.addChatRoom(new ChatRoom());
        room.setName("Team");
        repo.updateChatRoom(room);
        repo.addMessage(message(room, "hello", false, 1000));
        repo.addMessage(message(room, "anyone?", false, 2000));
        repo.addMessage(message(room, "yes", true, 3000));
        // Each emission of the read observable is the list of messages that a read operation
        // marked, collected here for the checks after markRoomRead.
        List<List<Message>> read = new ArrayList<>();
        repo.getOnMessagesReadObservable().subscribe(read::add);

        // Only the two incoming messages count as unread. The last message and the last
        // interaction time both come from the own message at 3000.
        assertEquals(2, repo.getNumberOfUnreadMessagesForConversation(room.getId()));
        assertEquals("yes", repo.getLastMessageForConversation(room.getId()).getText());
        assertEquals(3000, repo.getChatRoom(room.getId()).getLastInteractionTime());
        assertEquals("Team", repo.getAllChatRooms().get(0).getName());

        repo.markRoomRead(room);
        assertEquals(0, repo.getNumberOfUnreadMessagesForConversation(room.getId()));
        // Marking the room read emits once, and that emission carries the two messages that were
        // unread.
        assertEquals(1, read.size());
        assertEquals(2, read.get(0).size());

        // Under another owner the room list is empty. The owner is switched back before removal,
        // so the removal acts on the original owner's room.
        repo.changeOwner("carol@example.com");
        assertTrue(repo.getAllChatRooms().isEmpty());
        repo.changeOwner("alice@example.com");
        repo.removeChatRoom(room);
        assertNull(repo.getChatRoom(room.getId()));
        // Removing the room also leaves no messages listed for it, and none can be found by
        // external id.
        assertTrue(repo.getAllMessagesForChat(room.getId()).blockingGet().isEmpty());
        assertNull(repo.getMessageByExternalId("ext-hello"));
    }
}
