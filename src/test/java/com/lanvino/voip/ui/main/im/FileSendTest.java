package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.FileTransferTest.openChatWithCarol;
import static com.lanvino.voip.ui.main.im.FileTransferTest.pickAndSend;
import static com.lanvino.voip.ui.main.im.FileTransferTest.storedFile;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.ui.main.im.ChatTest.notificationTexts;
import static com.lanvino.voip.ui.main.im.ChatTest.openChatTab;
import static com.lanvino.voip.ui.main.im.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** A file the user sends in a chat is uploaded, its link reaches the far end and the upload shows as a notification while under way (a class of its own: the program's graph outlives a test within a class); a picture picked in the gallery (its title and folders read whole) is sent too, and again from a gallery opened afresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileSendTest {

    @Test
    public void aFileSentIsUploadedAndItsLinkReachesTheFarEnd() throws Exception {
        AbstractActivity main = openChatWithCarol();
        File report = storedFile("report.txt", "the report");
        pickAndSend(main, report);
        AtomicBoolean notified = new AtomicBoolean();
        try {
            runUntil(() -> {
                if (notificationTexts().stream().anyMatch(t -> t.matches("Sent \\d+%"))) notified.set(true);
                return FarEnd.received().contains("File report.txt from bob@example.org to upload.example.org")
                        && FarEnd.received().stream().anyMatch(l -> l.startsWith("XMPP message from bob@example.org to carol@example.org: file:")
                                && l.endsWith("report.txt"));
            });
        } catch (AssertionError e) {
            throw new AssertionError("the far end got " + FarEnd.received(), e);
        }
        // the upload showed as a notification while under way, gone once sent
        assertTrue(notified.get());
        runUntil(() -> notificationTexts().stream().noneMatch(t -> t.startsWith("Sent ")));
        RecyclerView messages = main.findViewById(R.id.conversation_screen_recycler_view);
        runUntil(() -> { StartProgram.frames(main); return text(messages).contains("report.txt"); });

        // a picture on the device's storage, picked in the gallery's Pictures folder, reaches the far end
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "photo.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // opened a second time, the gallery starts afresh at the folders, its cells sized, and sends the new pick
        for (int round = 1; round <= 2; round++) {
            ScreenHolderDialog gallery = FileTransferTest.openPicker(main, R.id.compose_message_send_image, pictures.getName());
            RecyclerView grid = gallery.findViewById(R.id.gallery_screen_recycler_view);
            runUntil(() -> grid.getChildCount() == 1 && text(grid.getChildAt(0)).trim().equals(pictures.getName())
                    && grid.getChildAt(0).getHeight() > 0);
            // its title and the folder's name read whole
            assertTrue(StartProgram.readable(SettingsSteps.findText(gallery.getWindow().getDecorView(), gallery.getScreen().getToolbar().getTitle().toString())));
            assertTrue(StartProgram.readable(SettingsSteps.findText(grid, pictures.getName())));
            grid.getChildAt(0).performClick();
            runUntil(() -> grid.getChildCount() == 1 && text(grid.getChildAt(0)).trim().isEmpty() && grid.getChildAt(0).getHeight() > 0);
            grid.getChildAt(0).performClick();
            StartProgram.tapMenuItem(gallery.getScreen().getToolbar(), R.id.picker_screen_menu_item_done);
            long sent = round;
            runUntil(() -> FarEnd.received().stream().filter(l -> l.equals("File photo.png from bob@example.org to upload.example.org")).count() == sent
                    && FarEnd.received().stream().filter(l -> l.startsWith("XMPP message from bob@example.org to carol@example.org: file:")
                            && l.endsWith("photo.png")).count() == sent);
        }
    }
}
