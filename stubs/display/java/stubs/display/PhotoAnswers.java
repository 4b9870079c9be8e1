package stubs.display;

import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.image.ImageLoadResponse;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.MultiImageFail;
import com.renvivex.easiair.protocol.image.MultiImageLoadResponse;
import com.renvivex.easiair.protocol.image.MultiImageResponse;
import com.renvivex.easiair.protocol.image.MultiImageSupportCount;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import stubs.protocol.WireCodec;

/**
 * The display stand-in's photo answers (command types 9 and 14). A photo offered by the phone is
 * fetched over HTTP from the phone's own file server at the port and path the request carries,
 * and counts as received when its bytes match the request's MD5. Standard input: {@code zoom CX
 * CY SCALE} zooms the phone's view of the photo shown (9/104).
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
            URL address = new URI("http", null, phone.socket.getInetAddress().getHostAddress(), port, "/" + uri,
                    null, null).toURL();
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            String got = String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(bytes.toByteArray())));
            boolean whole = md5 == null || md5.equalsIgnoreCase(got);
            System.out.println("fetched " + url + ": " + bytes.size() + " bytes, md5 " + got
                    + (whole ? "" : " (expected " + md5 + ")"));
            return whole;
        } catch (Exception e) {
            System.out.println("fetch " + url + " failed: " + e);
            return false;
        }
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
