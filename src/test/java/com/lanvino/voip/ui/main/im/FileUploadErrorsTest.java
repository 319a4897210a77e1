/*
 * Sends files whose size is over the upload service's limit from the chat with carol, and checks
 * where each one goes. With file transfer on, the file goes straight to carol. With file transfer
 * off, a toast reports the sizes and nothing is sent. The limit is state on FarEnd, so the test
 * restores it whatever happens.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.ui.main.im.FileTransferTest.openChatWithCarol;
import static com.lanvino.voip.ui.main.im.FileTransferTest.pickAndSend;
import static com.lanvino.voip.ui.main.im.FileTransferTest.storedFile;
import static org.junit.Assert.assertFalse;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.activities.AbstractActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Upload errors: what the conversation does with a file that the upload service can't take. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUploadErrorsTest {

    /** A file bigger than the upload service takes goes peer to peer; without file transfer its error shows. */
    @Test
    public void aFileTooBigToUploadGoesPeerToPeerElseItsErrorShows() throws Exception {
        // A 4-byte limit makes any test content too big; big.txt holds 17 bytes.
        FarEnd.setUploadMaxFileSize(4);
        try {
            AbstractActivity main = openChatWithCarol();
            pickAndSend(main, storedFile("big.txt", "too big to upload"));
            // Over the limit with file transfer on, the file goes to carol herself and never to
            // upload.example.org.
            runUntil(() -> FarEnd.received().contains("File big.txt from bob@example.org to carol@example.org"));
            assertFalse(FarEnd.received().contains("File big.txt from bob@example.org to upload.example.org"));

            // Turning the setting off mid-test removes the peer-to-peer path for the next pick.
            Settings.get(main).set(ESetting.FileTransferEnabled, false);
            File bigger = storedFile("bigger.txt", "too big, and no file transfer");
            pickAndSend(main, bigger);
            // bigger.txt's content is 29 bytes long, so the toast names 29 against the 4-byte
            // limit.
            runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("bigger.txt (29 bytes) is bigger than the 4 bytes supported"));
            assertFalse(FarEnd.received().stream().anyMatch(l -> l.startsWith("File bigger.txt")));
        } finally {
            // Reset in finally so that later tests in the same process get a 100 MiB limit
            // (104857600 bytes) even when an assertion fails.
            FarEnd.setUploadMaxFileSize(100L * 1024 * 1024);
        }
    }

}
