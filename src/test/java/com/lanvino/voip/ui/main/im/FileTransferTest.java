/*
 * Drives the program under Robolectric from a licensed start with bob's XMPP account. In the test,
 * the far end offers a file in bob's chat with carol. The file is accepted from the conversation,
 * checked on disk and forwarded from its long-press menu to erin. The static helpers are shared
 * with FileSendTest and FileUploadErrorsTest: openChatWithCarol comes first, then storedFile and
 * pickAndSend, which goes through openPicker. All checks read FarEnd's received log and
 * Robolectric's latest dialog, so each step waits for the state that the one before it leaves.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.StartProgram.tapMenuItem;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.StartProgram.shownWithText;
import static com.lanvino.voip.ui.main.im.ChatTest.notificationTexts;
import static com.lanvino.voip.ui.main.im.ChatTest.openChatTab;
import static com.lanvino.voip.ui.main.im.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.SettingsSteps;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** File transfer from the start: a file the far end sends is offered, accepted and shown in the
 * conversation, and forwarded from there to a buddy (FileSendTest sends one). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileTransferTest {

    @Test
    public void aFileFromTheFarEndIsOfferedAcceptedAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application before licensedStart, so the program already holds the
        // permission when it starts.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AbstractActivity main = licensedStart(app, TestAccounts.data(EAccountType.Xmpp, "bob", "example.org"));
        // erin, a buddy accepted from the Buddies tab, gets the file forwarded at the end
        ChatRoomTest.acceptBuddy(main, "erin");
        // A temp file gets a generated name, so every later match uses notes.getName() and never a
        // fixed string.
        File notes = File.createTempFile("notes", ".txt");
        Files.write(notes.toPath(), "the notes".getBytes());
        // runUntil repeats the call until it returns true, so the offer is sent once the far end
        // accepts it.
        runUntil(() -> FarEnd.sendFile("bob@example.org", "carol@example.org", notes));

        RecyclerView messages = ChatTest.openTheConversation(main);
        // Waits for both the file's name and a shown accept button, because the row can be drawn
        // before its button is.
        runUntil(() -> text(messages).contains(notes.getName()) && accept(messages) != null);

        accept(messages).performClick();
        // The accepted file is expected under the recording folder's Files subfolder with the
        // sender's name: for a temp file named notes123.txt that is the folder plus
        // /Files/notes123.txt.
        File received = new File(RecordingUtils.getRecordingFolder(app) + "/Files/" + notes.getName());
        // The accept button going away shows that the conversation took in the finished transfer,
        // not just that bytes reached the disk.
        runUntil(() -> received.isFile() && accept(messages) == null);
        assertEquals("the notes", new String(Files.readAllBytes(received.toPath())));

        // the received file, forwarded from its long-press menu to erin, reaches her
        ChatRoomTest.row(messages, notes.getName()).performLongClick();
        // The long press opens an AlertDialog; its items are compared as strings with Forward, and
        // any item that matches is clicked.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Forward".equals(String.valueOf(menu.getItemAtPosition(i)))) menu.performItemClick(null, i, i);
        }
        RecyclerView buddies = SettingsSteps.dialog().findViewById(R.id.buddy_picker_screen_recycler);
        runUntil(() -> ChatRoomTest.row(buddies, "erin") != null);
        ChatRoomTest.row(buddies, "erin").performClick();
        // Done on the buddy picker's toolbar sends the forward to every buddy ticked, here only
        // erin.
        tapMenuItem(((ScreenHolderDialog) SettingsSteps.latestDialog()).getScreen().getToolbar(), R.id.picker_screen_menu_item_done);
        // A forward goes out as a chat message whose text starts with file: and ends with the
        // file's name.
        runUntil(() -> FarEnd.received().stream().anyMatch(l -> l.startsWith("XMPP message from bob@example.org to erin@example.org: file:")
                && l.endsWith(notes.getName())));

    }

    /** Starts with bob's XMPP account and opens the chat that carol's message starts. */
    static AbstractActivity openChatWithCarol() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Read permission lets the picker list files that storedFile writes to external storage.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        AbstractActivity main = licensedStart(app, TestAccounts.data(EAccountType.Xmpp, "bob", "example.org"));
        runUntil(() -> FarEnd.sendMessage("bob@example.org", "carol@example.org", "send me the file"));
        openChatTab(main);
        RecyclerView list = main.findViewById(R.id.conversation_list_recycler_view);
        // The helper expects carol's chat to be the only conversation, since it clicks the first
        // row.
        runUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        runUntil(() -> { StartProgram.frames(main); return shownScreens(main).contains(EMainScreenList.CONVERSATION); });
        return main;
    }

    /**
     * Writes the content at the top of external storage, replacing any file of that name, and
     * returns it.
     */
    static File storedFile(String name, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** The paper clip, "send a document", the file in the picker, Done. */
    static void pickAndSend(AbstractActivity main, File file) {
        ScreenHolderDialog picker = openPicker(main, R.id.compose_message_send_doc, file.getName());
        shownWithText(picker.getWindow().getDecorView(), file.getName()).performClick();
        tapMenuItem(picker.getScreen().getToolbar(), R.id.picker_screen_menu_item_done);
        // Returns only after the picker closes, so a later openPicker waits for a new dialog
        // rather than this one.
        runUntil(() -> !picker.isShowing());
    }

    /** The paper clip, then its button: the picker it opens, once it shows the text. */
    static ScreenHolderDialog openPicker(AbstractActivity main, int button, String shown) {
        runUntil(() -> main.findViewById(R.id.add_file) != null && main.findViewById(R.id.add_file).isShown());
        // Clicks the paper clip only while the wanted button is absent from the view tree, so a
        // second call finds the button already out and does not click the clip again.
        if (main.findViewById(button) == null) main.findViewById(R.id.add_file).performClick();
        runUntil(() -> main.findViewById(button) != null);
        main.findViewById(button).performClick();
        // Both conditions are needed: the latest dialog must be the picker, and it must show the
        // expected text, so a picker whose list is still loading does not pass.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof ScreenHolderDialog
                && shownWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown) != null);
        return (ScreenHolderDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the first shown accept button among the list's attached rows, or null when none
     * shows; rows not attached are not seen.
     */
    private static View accept(RecyclerView messages) {
        for (int i = 0; i < messages.getChildCount(); i++) {
            View button = messages.getChildAt(i).findViewById(R.id.im_item_accept_button);
            if (button != null && button.isShown()) return button;
        }
        return null;
    }
}
