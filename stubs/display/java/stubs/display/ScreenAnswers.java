package stubs.display;

import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.desktopcast.DesktopCastPortMessage;
import com.renvivex.easiair.protocol.desktopcast.DesktopCastStreamResponse;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.easiair.protocol.screencast.ScreenCastMessage;

import java.io.DataInputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicIntegerArray;

import stubs.protocol.WireCodec;

/**
 * The display's side of a phone's screen (type 6) and camera (type 7), and of the display's own
 * broadcast (type 15). A share request is accepted with a video port where the display reads the
 * length-type-payload stream and counts SPS/PPS and frames; it decodes nothing. On standard input:
 * mirror-ask, mirror-exit [type], mirror-size W H, cast-start, cast-push (after the phone's 15/1:
 * 15/102 with the phone's address, then datagrams to it until the phone reports the first frame),
 * cast-stop.
 */
public final class ScreenAnswers {
    /** Config payloads (SPS or PPS) and picture frames received, by command type. */
    public static final AtomicIntegerArray CONFIGS = new AtomicIntegerArray(8);
    public static final AtomicIntegerArray FRAMES = new AtomicIntegerArray(8);
    private static final int DATAGRAMS = 200;

    /** Where the phone receives the broadcast (its 15/1). */
    public static volatile DesktopCastPortMessage castAddress;
    private static volatile boolean pushing;

    private ScreenAnswers() {
    }

    static void install(DisplayStandIn d) {
        for (int type = 6; type <= 7; type++) {
            d.on(type, 2, (phone, request) -> phone.send(accept(request)));
        }
        d.on(15, 1, (phone, m) -> castAddress = (DesktopCastPortMessage) m);
        d.on(15, 2, (phone, m) -> pushing &= !((DesktopCastStreamResponse) m).getIsCasting());
        d.commands.put("mirror-ask", words -> DisplayStandIn.header(new Message(), 6, 101, 0));
        d.commands.put("mirror-exit", words -> set(DisplayStandIn.header(new CloseBaseResponse(), 6, 103, 0),
                "type", words.length > 1 ? Integer.parseInt(words[1]) : 0));
        d.commands.put("mirror-size", words -> {
            WindowSize size = DisplayStandIn.header(new WindowSize(), 6, 105, 0);
            size.setScreenWidth(Integer.parseInt(words[1]));
            size.setScreenHeight(Integer.parseInt(words[2]));
            return size;
        });
        d.commands.put("cast-start", words -> DisplayStandIn.header(new ScreenCastMessage(), 15, 101, 0));
        d.commands.put("cast-push", words -> push());
        d.commands.put("cast-stop", words -> {
            pushing = false;
            return DisplayStandIn.header(new ScreenCastMessage(), 15, 103, 0);
        });
    }

    /** x/102 success with a fresh video port, whose one connection is read on its own thread. */
    private static Message accept(Message request) throws Exception {
        int type = request.getCommandType();
        ServerSocket video = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread reader = new Thread(() -> readVideo(video, type), "display-video");
        reader.setDaemon(true);
        reader.start();
        ScreenShareResponse response = DisplayStandIn.reply(new ScreenShareResponse(), request, 102);
        set(response, "resultType", 1);
        return set(response, "videoPort", video.getLocalPort());
    }

    private static void readVideo(ServerSocket video, int type) {
        try (ServerSocket closing = video; Socket phone = video.accept()) {
            System.out.println("video " + type + ": phone connected");
            DataInputStream in = new DataInputStream(phone.getInputStream());
            while (true) {
                byte[] payload = new byte[in.readInt()];
                int payloadType = in.readInt();
                in.readFully(payload);
                if (payloadType == 0) {
                    System.out.println("video " + type + ": SPS/PPS " + payload.length + " bytes, config "
                            + CONFIGS.incrementAndGet(type));
                } else if (FRAMES.incrementAndGet(type) % 30 == 1) {
                    System.out.println("video " + type + ": frame " + FRAMES.get(type) + ", " + payload.length + " bytes");
                }
            }
        } catch (EOFException e) {
            System.out.println("video " + type + ": closed after " + FRAMES.get(type) + " frames");
        } catch (Exception e) {
            System.out.println("video " + type + ": " + e);
        }
    }

    /** 15/102 to the address the phone gave; datagrams follow until it shows the first frame. */
    private static Message push() throws Exception {
        DesktopCastPortMessage to = castAddress;
        if (to == null) {
            throw new IllegalStateException("no 15/1 from the phone yet");
        }
        DesktopCastPortMessage message = DisplayStandIn.header(new DesktopCastPortMessage(), 15, 102, 0);
        message.setIp(to.getIp());
        message.setPort(to.getPort());
        pushing = true;
        Thread sender = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                byte[] datagram = new byte[1000];
                for (int i = 0; i < DATAGRAMS && pushing; i++) {
                    socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName(to.getIp()), to.getPort()));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                System.out.println("cast: " + e);
            }
        }, "display-cast");
        sender.setDaemon(true);
        sender.start();
        return message;
    }

    /** Sets a body field that the message class has no setter for. */
    static <T extends Message> T set(T message, String name, Object value) throws IllegalAccessException {
        for (Field field : WireCodec.fields(message.getClass())) {
            if (field.getName().equals(name)) {
                field.set(message, value);
            }
        }
        return message;
    }
}
