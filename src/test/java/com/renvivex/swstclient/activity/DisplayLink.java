package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertTrue;

import com.renvivex.swstclient.connect.CommandClient;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import stubs.display.DisplayStandIn;

/** The display stand-in on an ephemeral port, the app's command channel linked to it, and its log. */
class DisplayLink {
    final DisplayStandIn display;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream out = System.out;

    DisplayLink() throws Exception {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (log) {
                    log.write(b);
                }
                out.write(b);
            }
        }, true));
        display = new DisplayStandIn(0);
        display.start();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        await(() -> CommandClient.getInstance().isConnected());
    }

    /** The display's log holds all these parts on one line. */
    boolean logged(String... parts) {
        String text;
        synchronized (log) {
            text = log.toString();
        }
        for (String line : text.split("\n")) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    void close() throws Exception {
        CommandClient.getInstance().disconnect();
        display.close();
        System.setOut(out);
    }
}
