/*
 * Stand-in for the maker's Venom relay library (com.renvivex.venom), which is not available. A
 * relay client lets a display that can't reach the phone fetch the phone's files: it connects out
 * to the relay server the display names and to the phone's own file server, and pipes the two
 * streams into each other until either side closes. Plain: one stream per start, no multiplexing.
 */
package com.renvivex.venom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class Venom {
    private static int nextId;

    private final Map<Integer, Client> clients = new HashMap<>();

    private static class Client {
        IVenomClientObserver observer;
        Socket relay;
        Socket local;
    }

    public synchronized ByteBuffer createClient() {
        ByteBuffer handle = ByteBuffer.allocate(4).putInt(0, ++nextId);
        clients.put(nextId, new Client());
        return handle;
    }

    private synchronized Client get(ByteBuffer handle) {
        return clients.get(handle.getInt(0));
    }

    public void setClientObserver(ByteBuffer handle, IVenomClientObserver observer) {
        get(handle).observer = observer;
    }

    public void startClient(ByteBuffer handle, final String relayIp, final int relayPort, final String localIp,
            final int localPort, final int timeoutMs) {
        final Client client = get(handle);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.relay = new Socket();
                    client.relay.connect(new InetSocketAddress(relayIp, relayPort), timeoutMs);
                    client.local = new Socket();
                    client.local.connect(new InetSocketAddress(localIp, localPort), timeoutMs);
                } catch (IOException e) {
                    close(client);
                    report(client, false);
                    return;
                }
                report(client, true);
                pipe(client, client.local, client.relay);
                pipe(client, client.relay, client.local);
            }
        }, "Venom").start();
    }

    private void pipe(final Client client, final Socket from, final Socket to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[16 * 1024];
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                        out.write(buffer, 0, read);
                        out.flush();
                    }
                } catch (IOException e) {
                    // Either side closed: the relay ends.
                }
                close(client);
            }
        }, "Venom-pipe").start();
    }

    private static void report(Client client, boolean connected) {
        IVenomClientObserver observer = client.observer;
        if (observer != null) {
            observer.onConnectStateCallback(connected);
        }
    }

    private static void close(Client client) {
        for (Socket socket : new Socket[]{client.relay, client.local}) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    public void stopClient(ByteBuffer handle) {
        close(get(handle));
    }

    public synchronized void releaseClient(ByteBuffer handle) {
        clients.remove(handle.getInt(0));
    }
}
