package stubs.display;

import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopResponse;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import stubs.protocol.WireCodec;

/**
 * The display's side of remote desktop (type 4) and remote control (type 3), standing in for the
 * display's desktop capture and input injection. 4/1 opens a video port and answers 4/101 with it
 * and the phone's size; a phone connecting there gets a few length-type-payload frames (made-up
 * bytes: nothing is encoded). 3/1 opens a UDP port, answered in 3/101; every datagram on it is
 * logged with its decoded fields. desktopResult makes it answer 4/1 otherwise. Standard input:
 * close-desktop [type] sends 4/103, close-control [type] sends 3/102.
 */
public final class RemoteAnswers {
    /** Frame type of SPS/PPS on the video stream; pictures follow as type 1. */
    private static final int FRAME_CONFIG = 0;
    private static final int FRAME_PICTURE = 1;
    private static final int PICTURES = 3;

    /** The answer to 4/1: 1 shows the desktop, -101 busy, -102 denied, -100 failed; 0 never answers. */
    public static volatile int desktopResult = 1;
    private static ServerSocket video;
    private static Socket streaming;
    private static DatagramSocket control;

    private RemoteAnswers() {
    }

    static void install(DisplayStandIn d) {
        d.on(4, 1, (phone, m) -> {
            if (desktopResult == 0) {
                return;
            }
            WindowSize size = (WindowSize) m;
            closeQuietly();
            int port = 0;
            if (desktopResult == 1) {
                video = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                port = video.getLocalPort();
                start("display-video", () -> stream(video));
            }
            phone.send(DisplayStandIn.reply(set(new RemoteDesktopResponse(), "resultType", desktopResult, "videoPort", port,
                    "screenWidth", size.getScreenWidth(), "screenHeight", size.getScreenHeight()), m, 101));
        });
        d.on(4, 3, (phone, m) -> closeQuietly());
        d.on(3, 1, (phone, m) -> {
            if (control != null) {
                control.close();
            }
            control = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            start("display-control", () -> receive(control));
            phone.send(DisplayStandIn.reply(set(new RemoteControlResponse(), "resultType", 1, "port", control.getLocalPort()), m, 101));
        });
        d.on(3, 2, (phone, m) -> control.close());
        d.commands.put("close-desktop", words -> close(4, 103, words));
        d.commands.put("close-control", words -> close(3, 102, words));
    }

    private static Message close(int type, int id, String[] words) throws Exception {
        return DisplayStandIn.header(set(new CloseBaseResponse(), "type", words.length > 1 ? Integer.parseInt(words[1]) : 1), type, id, 0);
    }

    /** Sends one phone the stream: config bytes, then a few pictures; stays open until stopped. */
    private static void stream(ServerSocket server) {
        try (Socket phone = server.accept()) {
            streaming = phone;
            System.out.println("video phone connected from " + phone.getRemoteSocketAddress());
            DataOutputStream out = new DataOutputStream(phone.getOutputStream());
            frame(out, FRAME_CONFIG, new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80});
            for (int i = 0; i < PICTURES; i++) {
                byte[] picture = new byte[64 + i];
                Arrays.fill(picture, (byte) i);
                picture[3] = 1;
                picture[4] = 0x65;
                frame(out, FRAME_PICTURE, picture);
            }
            System.out.println("video sent " + (PICTURES + 1) + " frames");
            while (phone.getInputStream().read() != -1) {
                // held open until the phone or a stop closes it
            }
        } catch (IOException e) {
            System.out.println("video closed: " + e.getMessage());
        }
    }

    private static void frame(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeInt(payload.length);
        out.writeInt(type);
        out.write(payload);
        out.flush();
    }

    private static void receive(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                for (Message m : WireCodec.decode(null, Arrays.copyOf(buffer, packet.getLength()))) {
                    System.out.println("udp <- " + DisplayStandIn.describe(m));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.out.println("udp failed: " + e);
                }
            }
        }
    }

    private static void closeQuietly() throws IOException {
        if (video != null) {
            video.close();
        }
        if (streaming != null) {
            streaming.close();
        }
    }

    private static void start(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Fills a reply's fields by name, as the display's own encoder would; replies have no setters. */
    private static <T extends Message> T set(T message, Object... namesAndValues) throws IllegalAccessException {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            for (Field field : WireCodec.fields(message.getClass())) {
                if (field.getName().equals(namesAndValues[i])) {
                    field.set(message, namesAndValues[i + 1]);
                }
            }
        }
        return message;
    }
}
