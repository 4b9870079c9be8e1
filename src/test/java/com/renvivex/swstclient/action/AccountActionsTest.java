/*
 * Checks that an uncaught exception on a background thread leaves one crash log on disk. It then
 * checks that the next launch of the signed-in app uploads that log to the account server and
 * removes the log directory.
 */
package com.renvivex.swstclient.action;

import com.renvivex.swstclient.http.SignedInAccount;
import com.renvivex.swstclient.transport.CrashLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static com.renvivex.swstclient.http.SignedInAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountActionsTest {
    private SignedInAccount account;

    @After
    public void tearDown() {
        account.close();
    }

    /** A crash is saved by the app's handler; the next launch sends it to the account server and deletes it. */
    @Test
    public void aCrashIsSentAtTheNextLaunch() throws Exception {
        account = new SignedInAccount("13800003333", "Carol");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("display gone");
        });
        crashing.start();
        // The uncaught-exception handler runs on the dying thread, so joining it means the log is
        // written before the directory is listed.
        crashing.join();
        final File saved = CrashLogger.findCrashLogDir();
        File[] logs = saved.listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("display gone"));

        account.launch();
        // Waits for the directory itself to disappear, not just the file, and only then compares
        // what the server received.
        await(() -> !saved.exists());
        assertEquals(Collections.singletonList(logs[0].getName()), account.server.crashLogsReceived());
    }
}
