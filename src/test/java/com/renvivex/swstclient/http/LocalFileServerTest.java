package com.renvivex.swstclient.http;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalFileServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LocalFileServer server = new LocalFileServer();

    @After
    public void stop() {
        server.reset();
    }

    @Test
    public void servesOnlyOfferedFilesWholeOrByRange() throws Exception {
        File offered = folder.newFile("photo.jpg");
        Files.write(offered.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        File other = folder.newFile("secret.txt");
        server.addFile(offered.getAbsolutePath(), "photo.jpg", 3);
        server.start();

        HttpURLConnection whole = open(offered);
        assertEquals(200, whole.getResponseCode());
        assertEquals("0123456789", read(whole.getInputStream()));

        HttpURLConnection part = open(offered);
        part.setRequestProperty("Range", "bytes=4-6");
        assertEquals(206, part.getResponseCode());
        assertEquals("456", read(part.getInputStream()));

        assertEquals(404, open(other).getResponseCode());
    }

    private HttpURLConnection open(File file) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + file.getAbsolutePath())
                .openConnection();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("US-ASCII");
    }
}
