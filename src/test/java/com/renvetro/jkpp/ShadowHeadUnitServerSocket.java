package com.renvetro.jkpp;

import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Test shadow of the app's RFCOMM server socket (robolectric.properties): a head unit connects to
 * the socket the app is accepting on, and close() wakes a blocked accept() as on a phone.
 */
@Implements(BluetoothServerSocket.class)
public class ShadowHeadUnitServerSocket {
    private static final BlockingQueue<ShadowHeadUnitServerSocket> accepting = new LinkedBlockingQueue<>();
    private final BlockingQueue<Optional<BluetoothSocket>> sockets = new LinkedBlockingQueue<>();

    @Implementation
    protected BluetoothSocket accept(int timeout) throws IOException {
        accepting.add(this);
        try {
            return sockets.take().orElseThrow(() -> new IOException("Socket closed"));
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            accepting.remove(this);
        }
    }

    @Implementation
    protected void close() {
        accepting.remove(this);
        sockets.add(Optional.empty());
    }

    /** Waits until the app accepts, and connects a head unit to it. */
    static BluetoothSocket connect() throws InterruptedException {
        ShadowHeadUnitServerSocket server = accepting.poll(5, TimeUnit.SECONDS);
        assertNotNull("the app is not listening", server);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        server.sockets.add(Optional.of(socket));
        return socket;
    }
}
