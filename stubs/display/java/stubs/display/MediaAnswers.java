/*
 * Registers this display's handlers for media (type 8) and document (type 11) messages, plus
 * standard-input commands, and starts a daemon clock thread. The fetching handlers (8/1, 11/1)
 * each run on a new thread, so a slow HTTP transfer does not hold up the phone's reader thread. A
 * relay request (8/15 or 11/4) leaves a pending socket in relays for that phone, and the next
 * fetch for the same phone takes it; otherwise the fetch connects straight to the phone's address
 * on the given port. While a document fetch is in flight, uploads holds its socket so that 11/2
 * can close it, and the cancelled set then stops the final 11/101 result from being sent. The
 * player, videoId, playing and playTime fields are shared by the handler threads, the command loop
 * and the clock, which sends 8/102 once a second only while playing is set and both a phone and a
 * video are recorded.
 */
package stubs.display;

import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.media.MediaIdentify;
import com.renvivex.easiair.protocol.media.MediaPlayTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The display's side of playing the phone's media (type 8) and opening its documents (type 11),
 * standing in for the display's player and document viewer. It fetches each offered file from the
 * phone's own file server over HTTP (or through a relay link the phone's Venom client opened),
 * answers with the result of that fetch, reports the play time once a second while playing, and
 * sends the player's own events when told: end, error, pause, play, close. Nothing is rendered.
 */
final class MediaAnswers {
    private static final int OK = 1;
    private static final int FAILED = -100;

    /** Relay links the phone's Venom client opened, by phone, until a fetch uses them. */
    private final Map<DisplayStandIn.Session, CompletableFuture<Socket>> relays = new ConcurrentHashMap<>();
    /** Document fetches in flight, by phone, so that a cancel can cut them. */
    private final Map<DisplayStandIn.Session, Socket> uploads = new ConcurrentHashMap<>();
    private final Set<DisplayStandIn.Session> cancelled = ConcurrentHashMap.newKeySet();
    private volatile DisplayStandIn.Session player;
    private volatile String videoId;
    private volatile boolean playing;
    private volatile int playTime;
    private int volume = 50;

    static void install(DisplayStandIn d) {
        MediaAnswers m = new MediaAnswers();
        d.on(8, 1, (phone, r) -> new Thread(() -> m.transform(phone, r), "display-media").start());
        d.on(8, 3, (phone, r) -> {
            System.out.println("media: seek to " + Math.round((double) get(r, "progress") * 100) + "%");
            phone.send(result(r, 103, OK, null));
        });
        d.on(8, 4, (phone, r) -> {
            m.volume = Math.max(0, Math.min(100, m.volume + (int) get(r, "increment") * 10));
            System.out.println("media: volume " + m.volume);
            phone.send(result(r, 104, OK, null));
        });
        d.on(8, 6, (phone, r) -> {
            m.playing = false;
            phone.send(result(r, 106, OK, null));
        });
        d.on(8, 7, (phone, r) -> {
            m.playing = m.videoId != null;
            phone.send(result(r, 107, m.playing ? OK : FAILED, m.playing ? null : "nothing to play"));
        });
        d.on(8, 8, (phone, r) -> {
            m.stop();
            phone.send(result(r, 108, OK, null));
        });
        d.on(8, 15, (phone, r) -> phone.send(m.openRelay(phone, r, 115)));
        d.on(11, 1, (phone, r) -> new Thread(() -> m.upload(phone, r), "display-document").start());
        d.on(11, 2, (phone, r) -> m.cancelUpload(phone));
        d.on(11, 4, (phone, r) -> phone.send(m.openRelay(phone, r, 104)));
        d.commands.put("end", words -> m.event(109));
        d.commands.put("error", words -> m.event(110));
        d.commands.put("pause", words -> m.event(111));
        d.commands.put("play", words -> m.event(112));
        d.commands.put("close", words -> {
            m.stop();
            CloseBaseResponse close = DisplayStandIn.header(new CloseBaseResponse(), 8, 113, 0);
            set(close, "type", words.length > 1 ? Integer.parseInt(words[1]) : 0);
            return close;
        });
        Thread clock = new Thread(m::tick, "display-media-clock");
        clock.setDaemon(true);
        clock.start();
    }

    /** 8/1: fetch the file as a player would (from its start, by range), then say how it went. */
    private void transform(DisplayStandIn.Session phone, Message request) {
        try {
            String uri = (String) get(request, "uri");
            String failure = fetch(phone, (int) get(request, "port"), uri, "bytes=0-", null);
            if (failure == null) {
                player = phone;
                videoId = uri;
                playTime = 0;
                playing = false;
            }
            phone.send(result(request, 101, failure == null ? OK : FAILED, failure));
        } catch (Exception e) {
            System.out.println("media: transform failed: " + e);
        }
    }

    /** 11/1: accept, fetch the whole document, check its MD5, then say how it went. */
    private void upload(DisplayStandIn.Session phone, Message request) {
        try {
            phone.send(result(request, 103, OK, null));
            String failure = fetch(phone, (int) get(request, "port"), (String) get(request, "uri"), null,
                    (String) get(request, "md5"));
            if (cancelled.remove(phone)) {
                return;
            }
            phone.send(result(request, 101, failure == null ? OK : FAILED, failure));
        } catch (Exception e) {
            System.out.println("document: upload failed: " + e);
        }
    }

    private void cancelUpload(DisplayStandIn.Session phone) throws IOException {
        Socket fetch = uploads.remove(phone);
        if (fetch != null) {
            cancelled.add(phone);
        }
        System.out.println("document: cancelled" + (fetch != null ? ", fetch cut" : ""));
        if (fetch != null) {
            fetch.close();
        }
    }

    /**
     * GETs /uri from the phone's file server, or through the phone's relay link when it opened one.
     * Null when the body arrived whole (and matches md5 when one is given), else why not.
     */
    private String fetch(DisplayStandIn.Session phone, int port, String uri, String range, String md5)
            throws Exception {
        CompletableFuture<Socket> relay = relays.remove(phone);
        InetAddress address = phone.socket.getInetAddress();
        String path = "/" + URLEncoder.encode(uri, "UTF-8").replace("%2F", "/");
        try (Socket socket = relay != null ? relay.get(5, TimeUnit.SECONDS) : new Socket(address, port)) {
            uploads.put(phone, socket);
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + address.getHostAddress() + ":" + port + "\r\n"
                    + (range != null ? "Range: " + range + "\r\n" : "") + "Connection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            long expected = -1;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    expected = Long.parseLong(line.substring(15).trim());
                }
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            long received = 0;
            byte[] buffer = new byte[64 * 1024];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                digest.update(buffer, 0, read);
                received += read;
            }
            System.out.println("fetched " + received + " bytes of " + path + " from the phone"
                    + (relay != null ? " through the relay" : "") + ": " + status);
            if (status == null || !(status.contains(" 200 ") || status.contains(" 206 "))) {
                return "fetch failed: " + status;
            }
            if (received != expected) {
                return "fetch cut after " + received + " of " + expected + " bytes";
            }
            if (md5 != null && !md5.equalsIgnoreCase(hex(digest.digest()))) {
                return "MD5 does not match";
            }
            return null;
        } catch (IOException e) {
            return "fetch failed: " + e.getMessage();
        } finally {
            uploads.remove(phone);
        }
    }

    /** 8/15, 11/4: a relay endpoint on this machine that the phone's Venom client links to. */
    private LcxServerResponse openRelay(DisplayStandIn.Session phone, Message request, int id) throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final CompletableFuture<Socket> link = new CompletableFuture<>();
        relays.put(phone, link);
        Thread acceptor = new Thread(() -> {
            try (ServerSocket closing = server) {
                server.setSoTimeout(30_000);
                link.complete(server.accept());
            } catch (IOException e) {
                link.completeExceptionally(e);
            }
        }, "display-relay");
        acceptor.setDaemon(true);
        acceptor.start();
        LcxServerResponse response = DisplayStandIn.reply(new LcxServerResponse(), request, id);
        set(response, "lcxServerIp", "127.0.0.1");
        set(response, "lcxServerPort", server.getLocalPort());
        return response;
    }

    /** The player's own events name the video they are about. */
    private Message event(int id) throws Exception {
        if (videoId == null) {
            throw new IllegalStateException("nothing is playing");
        }
        playing = id == 112;
        MediaIdentify event = DisplayStandIn.header(new MediaIdentify(), 8, id, 0);
        set(event, "videoId", videoId);
        return event;
    }

    private void stop() {
        playing = false;
        videoId = null;
        player = null;
    }

    private void tick() {
        while (true) {
            try {
                Thread.sleep(1000);
                DisplayStandIn.Session phone = player;
                String id = videoId;
                if (playing && phone != null && id != null) {
                    playTime += 1000;
                    MediaPlayTime time = DisplayStandIn.header(new MediaPlayTime(), 8, 102, 0);
                    set(time, "videoId", id);
                    set(time, "playTime", playTime);
                    phone.send(time);
                }
            } catch (Exception e) {
                System.out.println("media: play time not sent: " + e);
            }
        }
    }

    private static BaseResponse result(Message request, int id, int resultType, String failReason)
            throws Exception {
        BaseResponse response = DisplayStandIn.reply(new BaseResponse(), request, id);
        set(response, "resultType", resultType);
        set(response, "failReason", failReason);
        return response;
    }

    static Object get(Object message, String name) throws Exception {
        return field(message.getClass(), name).get(message);
    }

    static void set(Object message, String name, Object value) throws Exception {
        field(message.getClass(), name).set(message, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("US-ASCII");
    }
}
