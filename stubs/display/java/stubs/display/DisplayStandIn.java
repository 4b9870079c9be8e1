package stubs.display;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.ReceiverInfo;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.protocol.WireCodec;

/**
 * Stands in for the classroom display (a device) that the app reaches by its connect code. It
 * listens on 127.0.0.1 on one of PinController's four ports, prints the code, speaks the wire
 * format through stubs.protocol.WireCodec, logs every message, answers through the table filled in
 * the constructor and sends what a display starts when told on standard input. No rendering, no
 * classroom logic.
 * <p>
 * Alone: {@code java -cp <test class path> stubs.display.DisplayStandIn [port index 0..3] [advanced] [relay]}
 */
public class DisplayStandIn {
    /** PinController's port table; the connect code carries the index. */
    public static final int[] PORTS = {7385, 29736, 2067, 39458};
    /** 127.0.0.1 with the first octet in the lowest byte, as the app holds addresses. */
    public static final int LOCALHOST = 127 | 1 << 24;

    /** The display's answer to one kind of message from a phone. */
    public interface Answer {
        void answer(Session phone, Message request) throws Exception;
    }

    /** Something the display starts on its own, built from a standard-input line's words. */
    public interface Command {
        Message start(String[] words) throws Exception;
    }

    /** The display's functions, told to each phone on connect: every command type of the app. */
    public int[] functions = {3, 4, 6, 7, 8, 9, 11, 13, 14, 15};
    /** Phones the display takes; 11 or more makes the phone send files through the relay. */
    public int maxConnections = 4;

    private final Map<Integer, Answer> answers = new HashMap<>();
    final Map<String, Command> commands = new LinkedHashMap<>();
    final List<Session> phones = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public DisplayStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // The heartbeat is echoed, which keeps re-arming the phone's 20 s timeout.
        on(0, 0, (phone, m) -> phone.send(reply(new Message(), m, 0)));
        // Later parts add here: on(type, id, answer) for what a phone asks, and
        // commands.put(word, command) for what the display starts.
        QuizAnswers.install(this);
        RemoteAnswers.install(this);
        PhotoAnswers.install(this);
        ConnectAnswers.install(this);
        MediaAnswers.install(this);
        ScreenAnswers.install(this);
        commands.put("send", words -> header(WireCodec.create(Integer.parseInt(words[1]), Integer.parseInt(words[2])),
                Integer.parseInt(words[1]), Integer.parseInt(words[2]), 0));
    }

    public void on(int type, int id, Answer answer) {
        answers.put(type << 8 | id, answer);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** What the display sends as soon as a phone connects: the phone is let in, and the display's kind. */
    private void greet(Session phone) throws Exception {
        GrantedRequest granted = header(new GrantedRequest(), 1, 101, 0);
        granted.setGranted(true);
        granted.setDevices(new BaseGranted[0]);
        phone.send(granted);
        ReceiverInfo receiver = header(new ReceiverInfo(), 1, 103, 0);
        receiver.setReceiverType(1);
        receiver.setReceiverId(1);
        receiver.setFunctions(functions);
        receiver.setMaxConnections(maxConnections);
        phone.send(receiver);
    }

    public static <T extends Message> T header(T message, int type, int id, int sequence) {
        message.setVersion((byte) 0xC);
        message.setCommandType((byte) type);
        message.setCommandId((byte) id);
        message.setSequence(sequence);
        return message;
    }

    /** A reply of the same type and sequence as the request, so the phone can match it. */
    public static <T extends Message> T reply(T message, Message request, int id) {
        return header(message, request.getCommandType(), id, request.getSequence());
    }

    /** The inverse of the app's PINManager.parsePin: the code a display at ip shows for a port index. */
    public static String connectCode(int ip, int portIndex, boolean advanced) {
        int carriedBits = advanced ? 24 : 16;
        return String.format(advanced ? "%09d" : "%06d", (ip >>> (32 - carriedBits)) << 2 | portIndex);
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Session phone = new Session(server.accept());
                    phones.add(phone);
                    Thread reader = new Thread(phone, "display-phone");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        System.out.println("accept failed: " + e);
                    }
                }
            }
        }, "display-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() throws IOException {
        server.close();
        for (Session phone : phones) {
            phone.socket.close();
        }
    }

    /** Sends a message to every connected phone. */
    public void broadcast(Message message) throws Exception {
        for (Session phone : phones) {
            phone.send(message);
        }
    }

    /** Runs standard-input commands until the input ends. */
    public void commandLoop(InputStream input) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            Command command = commands.get(words[0]);
            if (command == null) {
                System.out.println("commands: " + commands.keySet() + " (send TYPE ID: that message with empty fields)");
                continue;
            }
            try {
                // A command that acts on the links itself (such as closing them) sends nothing.
                Message message = command.start(words);
                if (message != null) {
                    broadcast(message);
                }
            } catch (Exception e) {
                System.out.println(words[0] + " failed: " + e);
            }
        }
    }

    static String describe(Message m) throws IllegalAccessException {
        StringBuilder text = new StringBuilder(m.getCommandType() + "/" + (m.getCommandId() & 0xff)
                + " seq " + m.getSequence() + " " + m.getClass().getSimpleName() + " {");
        for (Field field : WireCodec.fields(m.getClass())) {
            Object value = field.get(m);
            text.append(' ').append(field.getName()).append('=')
                    .append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
        }
        return text.append(" }").toString();
    }

    /** One connected phone: reads its frames on its own thread and answers them. */
    public class Session implements Runnable {
        final Socket socket;
        private final DataOutputStream out;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        public synchronized void send(Message message) throws Exception {
            out.write(WireCodec.encode(message));
            out.flush();
            System.out.println("-> " + describe(message));
        }

        @Override
        public void run() {
            System.out.println("phone connected from " + socket.getRemoteSocketAddress());
            try (Socket closing = socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                greet(this);
                while (true) {
                    int length = in.readInt();
                    byte[] frame = new byte[WireCodec.HEADER_LENGTH + length];
                    ByteBuffer.wrap(frame).putInt(length);
                    in.readFully(frame, 4, frame.length - 4);
                    for (Message m : WireCodec.decode(null, frame)) {
                        System.out.println("<- " + describe(m));
                        Answer answer = answers.get(m.getCommandType() << 8 | m.getCommandId() & 0xff);
                        if (answer != null) {
                            answer.answer(this, m);
                        }
                    }
                }
            } catch (EOFException e) {
                // the phone closed the connection
            } catch (Exception e) {
                System.out.println("phone link failed: " + e);
            } finally {
                phones.remove(this);
                System.out.println("phone disconnected");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int index = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        boolean advanced = Arrays.asList(args).contains("advanced");
        DisplayStandIn display = new DisplayStandIn(PORTS[index]);
        if (Arrays.asList(args).contains("relay")) {
            display.maxConnections = 11;
        }
        display.start();
        System.out.println("display on 127.0.0.1:" + PORTS[index] + ", connect code "
                + connectCode(LOCALHOST, index, advanced) + (advanced ? " (advanced, 9 digits)" : ""));
        display.commandLoop(System.in);
        System.out.println("standard input closed; still serving until stopped");
        Thread.sleep(Long.MAX_VALUE);
    }
}
