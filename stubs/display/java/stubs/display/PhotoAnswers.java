package stubs.display;

import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.image.ImageLoadResponse;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.MultiImageFail;
import com.renvivex.easiair.protocol.image.MultiImageLoadResponse;
import com.renvivex.easiair.protocol.image.MultiImageResponse;
import com.renvivex.easiair.protocol.image.MultiImageSupportCount;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.protocol.WireCodec;

/**
 * The display stand-in's photo answers (command types 9 and 14). A photo offered by the phone is
 * fetched over HTTP from the phone's own file server at the port and path the request carries,
 * and counts as received when its bytes match the request's MD5. A phone that asks for the relay
 * (9/6, 14/5) gets one opened here, and the next photo comes through it. Standard input: {@code
 * zoom CX CY SCALE} zooms the phone's view of the photo shown (9/104).
 */
public final class PhotoAnswers {
    /** How many more photos a multi-photo upload may bring (14/101). */
    public static volatile int allowedPhotos = 9;
    /** The answer to the next 9/1 when it is not 1: -101 the display is full, -102 it refuses. */
    public static volatile int playAnswer = 1;
    /** The photo the display shows, null once the phone closes it (9/2). */
    public static volatile String shownImage;
    /** The zoom of the photo shown, as the phone last set it (9/4). */
    public static volatile double shownScale = 1.0;
    /** Relays opened for a phone and the phone's relay clients that have connected to them. */
    private static final AtomicInteger relaysOpened = new AtomicInteger();
    private static final BlockingQueue<Socket> relayed = new LinkedBlockingQueue<>();

    private PhotoAnswers() {
    }

    static void install(DisplayStandIn d) {
        d.on(9, 1, (phone, m) -> {
            String uri = (String) get(m, "uri");
            if (playAnswer != 1) {
                phone.send(result(DisplayStandIn.reply(new BaseResponse(), m, 101), playAnswer, null));
                return;
            }
            boolean received = fetch(phone, (Integer) get(m, "port"), uri, (String) get(m, "md5"));
            phone.send(result(DisplayStandIn.reply(new BaseResponse(), m, 101), received ? 1 : -100,
                    received ? null : "fetch failed"));
            ImageLoadResponse loaded = result(DisplayStandIn.reply(new ImageLoadResponse(), m, 103),
                    received ? 1 : 0, received ? null : "fetch failed");
            set(loaded, "imageId", uri);
            phone.send(loaded);
            if (received) {
                shownImage = uri;
                shownScale = 1.0;
            }
        });
        d.on(9, 4, (phone, m) -> shownScale = (Double) get(m, "scale"));
        d.on(9, 2, (phone, m) -> {
            shownImage = null;
            System.out.println("photo closed");
        });
        d.on(14, 1, (phone, m) -> {
            MultiImageSupportCount count = DisplayStandIn.reply(new MultiImageSupportCount(), m, 101);
            set(count, "supportCount", allowedPhotos);
            phone.send(count);
        });
        d.on(14, 2, (phone, m) -> {
            Message[] pictures = (Message[]) get(m, "pictures");
            MultiImageResponse started = result(DisplayStandIn.reply(new MultiImageResponse(), m, 102),
                    pictures.length > allowedPhotos ? -101 : 1, null);
            set(started, "supportCount", allowedPhotos);
            phone.send(started);
            if (pictures.length > allowedPhotos) {
                return;
            }
            List<MultiImageFail> failed = new ArrayList<>();
            for (Message picture : pictures) {
                String uri = (String) get(picture, "uri");
                if (!fetch(phone, (Integer) get(picture, "port"), uri, (String) get(picture, "md5"))) {
                    MultiImageFail fail = new MultiImageFail();
                    set(fail, "uri", uri);
                    failed.add(fail);
                }
            }
            allowedPhotos -= pictures.length - failed.size();
            MultiImageLoadResponse loaded = result(DisplayStandIn.reply(new MultiImageLoadResponse(), m, 103),
                    failed.isEmpty() ? 1 : 0, null);
            set(loaded, "failPictures", failed.toArray(new MultiImageFail[0]));
            phone.send(loaded);
        });
        d.on(14, 4, (phone, m) -> System.out.println("photo upload cancelled"));
        d.on(9, 6, (phone, m) -> phone.send(openRelay(m, 106)));
        d.on(14, 5, (phone, m) -> phone.send(openRelay(m, 105)));
        d.commands.put("zoom", words -> {
            ImageScaleBase scale = DisplayStandIn.header(new ImageScaleBase(), 9, 104, 0);
            scale.setCenterX(Double.parseDouble(words[1]));
            scale.setCenterY(Double.parseDouble(words[2]));
            scale.setScale(Double.parseDouble(words[3]));
            scale.setImageId(shownImage);
            return scale;
        });
    }

    /** Fetches http://phone:port/uri and checks its MD5; false when it cannot be had whole. */
    private static boolean fetch(DisplayStandIn.Session phone, int port, String uri, String md5) {
        String url = "http://" + phone.socket.getInetAddress().getHostAddress() + ":" + port + "/" + uri;
        try {
            URI address = new URI("http", null, phone.socket.getInetAddress().getHostAddress(), port, "/" + uri,
                    null, null);
            Socket relay = relaysOpened.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? relayed.poll(5, TimeUnit.SECONDS) : null;
            byte[] bytes;
            if (relay != null) {
                url += " through the relay";
                bytes = fetchThrough(relay, address);
            } else {
                HttpURLConnection connection = (HttpURLConnection) address.toURL().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                bytes = readAll(connection.getInputStream());
            }
            String got = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
            boolean whole = md5 == null || md5.equalsIgnoreCase(got);
            System.out.println("fetched " + url + ": " + bytes.length + " bytes, md5 " + got
                    + (whole ? "" : " (expected " + md5 + ")"));
            return whole;
        } catch (Exception e) {
            System.out.println("fetch " + url + " failed: " + e);
            return false;
        }
    }

    /** One GET over the phone's relay client, which pipes it to the phone's file server. */
    private static byte[] fetchThrough(Socket relay, URI address) throws IOException {
        try (Socket socket = relay) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(("GET " + address.getRawPath() + " HTTP/1.1\r\nHost: "
                    + address.getHost() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] response = readAll(socket.getInputStream());
            String head = new String(response, StandardCharsets.ISO_8859_1);
            if (!head.startsWith("HTTP/1.1 200")) {
                throw new IOException(head.split("\r\n", 2)[0]);
            }
            return Arrays.copyOfRange(response, head.indexOf("\r\n\r\n") + 4, response.length);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = input) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    /** A relay on this display that the phone's relay client connects to (LcxServerResponse). */
    private static LcxServerResponse openRelay(Message request, int id) throws Exception {
        final ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        relaysOpened.incrementAndGet();
        Thread acceptor = new Thread(() -> {
            try (ServerSocket server = relay) {
                relayed.add(server.accept());
            } catch (IOException e) {
                System.out.println("relay failed: " + e);
            }
        }, "display-relay");
        acceptor.setDaemon(true);
        acceptor.start();
        LcxServerResponse response = DisplayStandIn.reply(new LcxServerResponse(), request, id);
        set(response, "lcxServerIp", "127.0.0.1");
        set(response, "lcxServerPort", relay.getLocalPort());
        return response;
    }

    private static <T extends BaseResponse> T result(T response, int resultType, String failReason) throws Exception {
        set(response, "resultType", resultType);
        set(response, "failReason", failReason);
        return response;
    }

    private static Field field(Object message, String name) {
        for (Field field : WireCodec.fields(message.getClass())) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException(message.getClass().getSimpleName() + " has no " + name);
    }

    static Object get(Object message, String name) throws IllegalAccessException {
        return field(message, name).get(message);
    }

    static void set(Object message, String name, Object value) throws IllegalAccessException {
        field(message, name).set(message, value);
    }
}
