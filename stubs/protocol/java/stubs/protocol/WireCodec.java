package stubs.protocol;

import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.ReceiverInfo;
import com.renvivex.easiair.protocol.connect.ReportRequest;
import com.renvivex.easiair.protocol.desktopcast.DesktopCastPortMessage;
import com.renvivex.easiair.protocol.desktopcast.DesktopCastStreamResponse;
import com.renvivex.easiair.protocol.file.FileUploadRequest;
import com.renvivex.easiair.protocol.image.ImageLoadResponse;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.ImageShowRequest;
import com.renvivex.easiair.protocol.image.MultiImageLoadResponse;
import com.renvivex.easiair.protocol.image.MultiImageRequest;
import com.renvivex.easiair.protocol.image.MultiImageResponse;
import com.renvivex.easiair.protocol.image.MultiImageSupportCount;
import com.renvivex.easiair.protocol.media.MediaIdentify;
import com.renvivex.easiair.protocol.media.MediaPlayTime;
import com.renvivex.easiair.protocol.media.MediaProgress;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.protocol.media.MediaVolumn;
import com.renvivex.easiair.protocol.quiz.ModeStateChangeMessage;
import com.renvivex.easiair.protocol.quiz.ResultSubmitMessage;
import com.renvivex.easiair.protocol.quiz.StuSelectResultMessage;
import com.renvivex.easiair.protocol.remotecontrol.InputText;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlRequest;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyDirection;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyFunction;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyVolume;
import com.renvivex.easiair.protocol.remotecontrol.UdpPoint;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopResponse;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.easiair.protocol.screen.ScreenShareWindowDirection;
import com.renvivex.easiair.protocol.screencast.ScreenCastMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the codec inside libprotocol, the display maker's native library behind
 * SWSTProtocolSdk (stubs/protocol/protocol.c hands each call here). The display stand-in speaks
 * the same format.
 * <p>
 * Frame: int32 body length L (big-endian), version, command type, command id, int32 sequence,
 * then L body bytes. Body: the fields of the message class below Message, superclass first and by
 * name within a class: numbers big-endian, boolean one byte, String and array an int32 count (-1
 * for null) then UTF-8 bytes or elements, any other object a presence byte then its fields.
 */
public final class WireCodec {
    public static final int HEADER_LENGTH = 11;

    /** Message class by (command type << 8 | command id); phone ids are below 100, display ids 101 up. */
    private static final Map<Integer, Class<? extends Message>> TYPES = new HashMap<>();
    /** Bytes of an unfinished frame, by stream, until the rest arrives or the stream is released. */
    private static final Map<String, byte[]> PENDING = new ConcurrentHashMap<>();

    static {
        put(1, BaseGranted.class, 1);
        put(1, GrantedRequest.class, 101);
        put(1, ReportRequest.class, 102);
        put(1, ReceiverInfo.class, 103);
        put(3, RemoteControlRequest.class, 1);
        put(3, InputText.class, 3);
        put(3, UdpPoint.class, 21, 22, 23, 24, 25, 26, 27, 28, 29);
        put(3, UdpKeyDirection.class, 61);
        put(3, UdpKeyVolume.class, 62);
        put(3, UdpKeyFunction.class, 63);
        put(3, RemoteControlResponse.class, 101);
        put(3, CloseBaseResponse.class, 102);
        put(4, WindowSize.class, 1);
        put(4, RemoteDesktopResponse.class, 101);
        put(4, CloseBaseResponse.class, 103);
        for (int type = 6; type <= 7; type++) {
            put(type, ScreenShareRequest.class, 2);
            put(type, ScreenShareWindowDirection.class, 4);
            put(type, ScreenShareResponse.class, 102);
            put(type, CloseBaseResponse.class, 103);
            put(type, WindowSize.class, 105);
        }
        put(8, MediaTransformRequest.class, 1);
        put(8, MediaProgress.class, 3);
        put(8, MediaVolumn.class, 4);
        put(8, BaseResponse.class, 101, 103, 104, 106, 107, 108, 114);
        put(8, MediaPlayTime.class, 102);
        put(8, MediaIdentify.class, 109, 110, 111, 112);
        put(8, CloseBaseResponse.class, 113);
        put(8, LcxServerResponse.class, 115);
        put(9, ImageShowRequest.class, 1);
        put(9, ImageScaleBase.class, 4, 104);
        put(9, BaseResponse.class, 101);
        put(9, CloseBaseResponse.class, 102);
        put(9, ImageLoadResponse.class, 103);
        put(9, LcxServerResponse.class, 106);
        put(11, FileUploadRequest.class, 1);
        put(11, BaseResponse.class, 101, 103);
        put(11, LcxServerResponse.class, 104);
        put(13, ResultSubmitMessage.class, 5);
        put(13, ModeStateChangeMessage.class, 101, 102, 103);
        put(13, StuSelectResultMessage.class, 107);
        put(14, MultiImageRequest.class, 2);
        put(14, MultiImageSupportCount.class, 101);
        put(14, MultiImageResponse.class, 102);
        put(14, MultiImageLoadResponse.class, 103);
        put(14, LcxServerResponse.class, 105);
        put(15, DesktopCastPortMessage.class, 1, 102);
        put(15, DesktopCastStreamResponse.class, 2);
        put(15, ScreenCastMessage.class, 101, 103);
    }

    private WireCodec() {
    }

    private static void put(int type, Class<? extends Message> kind, int... ids) {
        for (int id : ids) {
            TYPES.put(type << 8 | id, kind);
        }
    }

    public static byte[] encode(Message message) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeFields(new DataOutputStream(body), message);
        ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + body.size());
        frame.putInt(body.size()).put(message.getVersion()).put(message.getCommandType())
                .put(message.getCommandId()).putInt(message.getSequence()).put(body.toByteArray());
        return frame.array();
    }

    /** Decodes the whole frames in bytes; a trailing part waits for the next call on the same stream. */
    public static Message[] decode(String streamId, byte[] bytes) throws Exception {
        byte[] rest = streamId == null ? null : PENDING.remove(streamId);
        if (rest != null) {
            byte[] joined = Arrays.copyOf(rest, rest.length + bytes.length);
            System.arraycopy(bytes, 0, joined, rest.length, bytes.length);
            bytes = joined;
        }
        ByteBuffer in = ByteBuffer.wrap(bytes);
        List<Message> messages = new ArrayList<>();
        while (in.remaining() >= HEADER_LENGTH && in.remaining() >= HEADER_LENGTH + in.getInt(in.position())) {
            byte[] body = new byte[in.getInt()];
            byte version = in.get();
            Message message = create(in.get(), in.get());
            message.setVersion(version);
            message.setSequence(in.getInt());
            in.get(body);
            readFields(new DataInputStream(new ByteArrayInputStream(body)), message);
            messages.add(message);
        }
        if (in.hasRemaining() && streamId != null) {
            PENDING.put(streamId, Arrays.copyOfRange(bytes, in.position(), bytes.length));
        }
        return messages.toArray(new Message[0]);
    }

    /** An empty message of the class registered for (type, id), a plain Message if none is. */
    public static Message create(int type, int id) throws Exception {
        Message message = TYPES.getOrDefault((type & 0xff) << 8 | (id & 0xff), Message.class)
                .getDeclaredConstructor().newInstance();
        message.setCommandType((byte) type);
        message.setCommandId((byte) id);
        return message;
    }

    public static void release(String streamId) {
        PENDING.remove(streamId);
    }

    /** The body fields of a class in wire order; also used by the display stand-in to log messages. */
    public static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        if (type == Message.class || type == Object.class) {
            return fields;
        }
        fields.addAll(fields(type.getSuperclass()));
        List<Field> own = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
                field.setAccessible(true);
                own.add(field);
            }
        }
        own.sort(Comparator.comparing(Field::getName));
        fields.addAll(own);
        return fields;
    }

    private static void writeFields(DataOutputStream out, Object object) throws Exception {
        for (Field field : fields(object.getClass())) {
            write(out, field.getType(), field.get(object));
        }
    }

    private static void readFields(DataInputStream in, Object object) throws Exception {
        for (Field field : fields(object.getClass())) {
            field.set(object, read(in, field.getType()));
        }
    }

    private static void write(DataOutputStream out, Class<?> type, Object value) throws Exception {
        if (type == int.class) {
            out.writeInt((Integer) value);
        } else if (type == double.class) {
            out.writeDouble((Double) value);
        } else if (type == boolean.class) {
            out.writeBoolean((Boolean) value);
        } else if (type == byte.class) {
            out.writeByte((Byte) value);
        } else if (type == long.class) {
            out.writeLong((Long) value);
        } else if (type == String.class) {
            byte[] text = value == null ? null : ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeInt(text == null ? -1 : text.length);
            if (text != null) {
                out.write(text);
            }
        } else if (type.isArray()) {
            int count = value == null ? -1 : Array.getLength(value);
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                write(out, type.getComponentType(), Array.get(value, i));
            }
        } else {
            out.writeBoolean(value != null);
            if (value != null) {
                writeFields(out, value);
            }
        }
    }

    private static Object read(DataInputStream in, Class<?> type) throws Exception {
        if (type == int.class) {
            return in.readInt();
        } else if (type == double.class) {
            return in.readDouble();
        } else if (type == boolean.class) {
            return in.readBoolean();
        } else if (type == byte.class) {
            return in.readByte();
        } else if (type == long.class) {
            return in.readLong();
        } else if (type == String.class || type.isArray()) {
            int count = in.readInt();
            if (count < 0) {
                return null;
            }
            if (type == String.class) {
                byte[] text = new byte[count];
                in.readFully(text);
                return new String(text, StandardCharsets.UTF_8);
            }
            Object array = Array.newInstance(type.getComponentType(), count);
            for (int i = 0; i < count; i++) {
                Array.set(array, i, read(in, type.getComponentType()));
            }
            return array;
        }
        if (!in.readBoolean()) {
            return null;
        }
        Object object = type.getDeclaredConstructor().newInstance();
        readFields(in, object);
        return object;
    }
}
