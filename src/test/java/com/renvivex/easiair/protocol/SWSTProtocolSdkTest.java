/*
 * Tests the protocol codec end to end. frameToBuffer turns a message into bytes, and bufferToFrame
 * turns bytes from a named source back into messages. The tests check the fixed header layout and
 * the nested device and function fields. They also check that several frames in one buffer decode
 * in order, and that a command with no class of its own decodes as a plain Message. Finally they
 * check that bufferToFrame keeps a partial frame per source until release drops it.
 */
package com.renvivex.easiair.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.display.DisplayStandIn.header;

import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.GrantedRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The codec through the native library, loaded by the app's class as the app loads it. */
@RunWith(RobolectricTestRunner.class)
public class SWSTProtocolSdkTest {

    /**
     * Builds a device with one function, so a round trip can show that nested arrays survive.
     */
    private static BaseGranted device(String identity, int functionType, int state) {
        Function function = new Function();
        function.setType(functionType);
        function.setState(state);
        BaseGranted device = new BaseGranted();
        device.setIdentity(identity);
        device.setName("phone " + identity);
        device.setType(2);
        device.setProtoVersion(3);
        device.setFunctions(new Function[] {function});
        return device;
    }

    @Test
    public void requestRoundTripKeepsHeaderAndNestedFields() {
        byte[] bytes = SWSTProtocolSdk.frameToBuffer(header(device("a1", 6, 17), 1, 1, 101));

        ByteBuffer frame = ByteBuffer.wrap(bytes);
        // The first int is the body length. The header takes 4+1+1+1+4 = 11 bytes, so a 40-byte
        // frame would carry 29.
        assertEquals(bytes.length - 11, frame.getInt());
        assertEquals(0xC, frame.get());
        assertEquals(1, frame.get());
        assertEquals(1, frame.get());
        // The last header field is the sequence, 101 here, which decoding returns through
        // getSequence.
        assertEquals(101, frame.getInt());

        Message[] messages = SWSTProtocolSdk.bufferToFrame("127.0.0.1", bytes);
        // A decoded frame comes back as the same subclass that was encoded, so the cast holds.
        BaseGranted decoded = (BaseGranted) messages[0];
        assertEquals(1, messages.length);
        assertEquals(101, decoded.getSequence());
        assertEquals("a1", decoded.getIdentity());
        assertEquals("phone a1", decoded.getName());
        assertEquals(3, decoded.getProtoVersion());
        assertEquals(17, decoded.getFunctions()[0].getState());
    }

    @Test
    public void repliesInOneBufferBecomeTheirClassesAndUnknownOnesPlainMessages() {
        // The third argument of header is the command id and the fourth the sequence, as the
        // checks on the second frame below show.
        GrantedRequest granted = header(new GrantedRequest(), 1, 101, 0);
        granted.setGranted(true);
        granted.setDevices(new BaseGranted[] {device("b2", 8, 3)});
        byte[] first = SWSTProtocolSdk.frameToBuffer(granted);
        byte[] second = SWSTProtocolSdk.frameToBuffer(header(new Message(), 2, 120, 7));
        // Puts both frames back to back in one buffer, as if they arrived in a single read.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);

        Message[] messages = SWSTProtocolSdk.bufferToFrame("127.0.0.1", both);

        assertEquals(2, messages.length);
        GrantedRequest reply = (GrantedRequest) messages[0];
        assertTrue(reply.isGranted());
        assertEquals(8, reply.getDevices()[0].getFunctions()[0].getType());
        // Command 120 decodes to the base Message class, with its header fields still filled.
        assertEquals(Message.class, messages[1].getClass());
        assertEquals(120, messages[1].getCommandId());
        assertEquals(7, messages[1].getSequence());
    }

    @Test
    public void partOfAFrameWaitsForTheRestUntilTheStreamIsReleased() {
        byte[] bytes = SWSTProtocolSdk.frameToBuffer(header(new Message(), 0, 0, 0));
        // Splits after 5 bytes, inside the 11-byte header, so the first call cannot finish a
        // frame.
        byte[] head = Arrays.copyOf(bytes, 5);
        byte[] tail = Arrays.copyOfRange(bytes, 5, bytes.length);

        // The partial frame yields no messages but stays held for source "s".
        assertEquals(0, SWSTProtocolSdk.bufferToFrame("s", head).length);
        // The tail completes the bytes held for "s", so exactly one message comes out.
        assertEquals(1, SWSTProtocolSdk.bufferToFrame("s", tail).length);

        SWSTProtocolSdk.bufferToFrame("s", head);
        // release drops the held head, so the tail alone is no frame and yields an empty array.
        SWSTProtocolSdk.release("s");
        assertArrayEquals(new Message[0], SWSTProtocolSdk.bufferToFrame("s", tail));
    }
}
