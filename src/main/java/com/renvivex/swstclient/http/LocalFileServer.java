/*
 * Serves added files over a hand-written HTTP/1.1 responder on a port the system picks. start
 * opens the socket and a daemon acceptor thread, and each connection gets its own thread running
 * serve. serve reads the request line and headers, answers 404 unless the decoded path exactly
 * matches an added entry and names a regular file, and otherwise hands off to sendFile. sendFile
 * honours a single "bytes=start-end" range and reports percent progress to the listener. entries
 * and serverSocket are guarded by the instance lock, because the request threads read entries
 * while callers add files or call reset.
 */
package com.renvivex.swstclient.http;

import com.renvivex.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's own small HTTP server that offers files to the display: each added file is served
 * at its absolute path ("http://phone:port/sdcard/a.jpg"), and nothing else. Ranges are served so
 * the display can seek in media.
 */
public class LocalFileServer {
    private static final String TAG = "LocalFileServer";
    /**
     * Matches "bytes=100-" and "bytes=100-199"; a suffix form such as "bytes=-500" does not match
     * and gets the whole file with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /**
     * Read by request threads through isOffered, so every access goes through synchronized
     * methods.
     */
    private final List<Entry> entries = new ArrayList<>();
    private ServerSocket serverSocket;
    /**
     * Called on the request threads, not on the thread that set it.
     */
    private ProgressListener progressListener;

    /** Reports how much of a file the display has fetched, in percent. */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    private static class Entry {
        final String path;
        final String name;
        final int type;

        Entry(String path, String name, int type) {
            this.path = path;
            this.name = name;
            this.type = type;
        }
    }

    /** Offers a file; its type tells the display what it is (1 video, 2 audio, 3 photo, 4 document). */
    public synchronized void addFile(String path, String name, int type) {
        // Duplicates are kept, and the first entry added is the one the getFirst methods report.
        entries.add(new Entry(path, name, type));
    }

    public synchronized String getFirstPath() {
        return entries.isEmpty() ? null : entries.get(0).path;
    }

    public synchronized String getFirstName() {
        return entries.isEmpty() ? null : entries.get(0).name;
    }

    /** The type of the first file offered, or 0 when none is. */
    public synchronized int getFirstType() {
        return entries.isEmpty() ? 0 : entries.get(0).type;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public synchronized boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    /** The port the server listens on, or -1 before it starts. */
    public synchronized int getPort() {
        return isRunning() ? serverSocket.getLocalPort() : -1;
    }

    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        try {
            // Port 0 lets the system choose a free port, which getPort then reports.
            serverSocket = new ServerSocket(0);
        } catch (IOException e) {
            Logger.error(TAG, "start", e);
            return;
        }
        // The acceptor keeps its own reference, so reset setting the field to null, or a later
        // start opening a new socket, does not change the socket this thread loops on.
        final ServerSocket socket = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // reset closes the socket, accept throws, the exception is logged, and the closed
                // check ends the loop.
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        // One thread per connection, so a slow media download does not block other
                        // requests.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, TAG).start();
                    } catch (IOException e) {
                        Logger.debug(TAG, "stopped accepting: " + e.getMessage());
                    }
                }
            }
        }, TAG);
        // A daemon thread, so it does not keep the process alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops serving and forgets the offered files. */
    public synchronized void reset() {
        // Clearing the entries makes any request still being handled answer 404 from then on.
        entries.clear();
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Logger.error(TAG, "reset", e);
            }
            serverSocket = null;
        }
    }

    private synchronized boolean isOffered(String path) {
        for (Entry entry : entries) {
            if (entry.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private void serve(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream();
             OutputStream out = socket.getOutputStream()) {
            // The request line is read first, then header lines up to the blank line; only the
            // Range header is kept.
            String requestLine = readLine(in);
            String range = null;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                // Header names are matched in any letter case, as HTTP allows.
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            // "GET /sdcard/a%20b.mp3 HTTP/1.1" gives parts[1] "/sdcard/a%20b.mp3", which is
            // decoded to "/sdcard/a b.mp3" before it is compared with the added paths.
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String path = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            File file = new File(path);
            // Both checks must pass: the path must equal an added entry exactly, and it must still
            // be a regular file on disk.
            if (!isOffered(path) || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // HEAD gets the same headers as GET without the body.
            sendFile(out, file, range, "HEAD".equals(parts[0]));
        } catch (IOException e) {
            Logger.debug(TAG, "serve: " + e.getMessage());
        }
    }

    private void sendFile(OutputStream out, File file, String range, boolean headOnly) throws IOException {
        long length = file.length();
        long start = 0;
        // end is inclusive, so the full file spans 0 to length - 1.
        long end = length - 1;
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        boolean partial = matcher != null && matcher.matches();
        if (partial) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                // The requested end is clamped to the last byte: for a 1000-byte file,
                // "bytes=900-1999" is served as 900-999 with Content-Length 100.
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
        }
        String header = (partial ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + end
                + "/" + length + "\r\n" : "HTTP/1.1 200 OK\r\n")
                + "Content-Length: " + (end - start + 1) + "\r\nAccept-Ranges: bytes\r\n"
                + "Content-Type: application/octet-stream\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        if (headOnly) {
            return;
        }
        try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
            data.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = end - start + 1;
            long sent = 0;
            int lastPercent = -1;
            while (left > 0) {
                // Reads at most one buffer, and never past the requested range.
                int read = data.read(buffer, 0, (int) Math.min(buffer.length, left));
                // If the file shrinks while being sent, the loop stops early, even though fewer
                // bytes than Content-Length were written.
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
                sent += read;
                // Progress counts from the start of the file, not of the range: for start 500 in
                // 1000 bytes, 250 sent gives 75. max(length, 1) avoids division by zero for an
                // empty file.
                int percent = (int) ((start + sent) * 100 / Math.max(length, 1));
                // The listener is called only when the whole percent changes, so at most about 101
                // times per response.
                if (percent != lastPercent && progressListener != null) {
                    lastPercent = percent;
                    progressListener.onProgress(percent);
                }
            }
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        // Returns null only when the stream ends before any character, while a blank line returns
        // ""; carriage returns are dropped, and a newline ends the line.
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
}
