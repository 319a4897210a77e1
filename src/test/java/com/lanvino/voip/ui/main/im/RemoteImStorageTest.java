/*
 * Checks that an XMPP account with remote sync turned on mirrors its messages to the sync server
 * that FarEnd plays, and that opening a conversation shows history the server got from another
 * device. The test has the far end send a message and reads back the synced item. It then builds
 * an earlier item in the same conversation, with sender and recipient swapped, and opens the chat.
 * It waits for both texts, the read flag and an item for the user's own reply. The item helper
 * matches on exact content, so each message text in the test must differ.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.ui.main.im.ChatTest.send;
import static com.lanvino.voip.ui.main.im.ChatTest.text;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Optional;

/** XMPP messages are kept at the account's remote sync server, and a conversation loads its history from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteImStorageTest {

    @Test
    public void aConversationLoadsTheHistoryOfTheSyncServerAndItsMessagesAreStoredThere() throws Exception {
        AbstractActivity main = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Xmpp, "bob", "example.org",
                        EAccountSetting.RemoteSyncEnabled, true, EAccountSetting.RemoteSyncServer, "wss://localhost/sync"));
        // The send is handed to runUntil, so it is repeated until it reports true rather than
        // tried only once.
        runUntil(() -> FarEnd.sendMessage("bob@example.org", "carol@example.org", "hello bob"));
        runUntil(() -> item("hello bob").isPresent());
        // The wait above has seen the item, so get() here finds it.
        RemoteSyncItem received = item("hello bob").get();

        // the user's other device had written to carol before
        RemoteSyncItem earlier = new RemoteSyncItem();
        // Copying the account and conversation ID places the earlier item in the same conversation
        // as the received one.
        earlier.setAccount(received.getAccount());
        earlier.setConversationID(received.getConversationID());
        // Sender and recipient are swapped, so the item reads as bob writing to carol.
        earlier.setFrom(received.getTo());
        earlier.setTo(received.getFrom());
        // Source 1 is what the last check demands of the message the user sends, so this item is
        // marked as sent by the user.
        earlier.setSource(1);
        earlier.setUniqueID("desk-1:thread-1");
        earlier.setClientID("desk-1:thread-1");
        earlier.setContent("written at my desk");
        // Subtracting 60 000 makes its client timestamp smaller than the received message's, e.g.
        // 1 000 000 becomes 940 000.
        earlier.setClientTimestamp(received.getClientTimestamp() - 60_000);
        FarEnd.syncItemFromAnotherDevice(earlier);

        RecyclerView messages = ChatTest.openTheConversation(main);
        // Frames are drawn on each try so the recycler view lays out the rows loaded from the
        // server before text() reads them.
        runUntil(() -> {
            StartProgram.frames(main);
            String shown = text(messages);
            return shown.contains("written at my desk") && shown.contains("hello bob");
        });
        // opened, the received message counts as read there too
        runUntil(() -> item("hello bob").get().getItemRead());

        send(main, "hi carol");
        // map turns the item into the condition, and orElse(false) keeps the wait going while no
        // item with that content exists yet.
        runUntil(() -> item("hi carol").map(i -> i.getSource() == 1 && i.getTo().equals("carol@example.org")).orElse(false));
    }

    /**
     * Scans FarEnd's synced items on every call and returns the first whose content equals the
     * text exactly, or empty if none does.
     */
    private static Optional<RemoteSyncItem> item(String content) {
        return FarEnd.syncItems().stream().filter(i -> i.getContent().equals(content)).findFirst();
    }
}
