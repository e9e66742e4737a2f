package com.renvetro.jkpp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Test helper: a head unit on the app's RFCOMM socket. It speaks JKPP through the project's
 * FrameWriter and FrameReader and, while acking is set, ACKs each DATA frame the app sends with the
 * next expected number.
 */
public class HeadUnit {
    public static final long TIMEOUT_MS = 5000;

    public volatile boolean acking = true;
    private final OutputStream toApp;
    private final FrameWriter writer;
    private final BlockingQueue<JKPPFrame> acks = new LinkedBlockingQueue<>();
    private final BlockingQueue<JKPPFrame> data = new LinkedBlockingQueue<>();
    private int seq = 0;

    /** Waits until the app listens and connects to it. */
    public static HeadUnit connect() throws InterruptedException {
        ShadowBluetoothSocket socket = shadowOf(ShadowHeadUnitServerSocket.connect());
        return new HeadUnit(socket);
    }

    private HeadUnit(ShadowBluetoothSocket socket) {
        toApp = socket.getInputStreamFeeder();
        writer = new FrameWriter(toApp);
        final FrameReader reader = new FrameReader(socket.getOutputStreamSink());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    JKPPFrame frame = reader.readFrame();
                    if (frame.frameType == JKPPFrame.JKPP_FRAME_TYPE_ACK) {
                        acks.add(frame);
                    } else {
                        boolean ack = acking; // read before the test can see the frame
                        data.add(frame);
                        if (ack) {
                            write(JKPPFrame.JKPP_FRAME_TYPE_ACK, frame.sequenceNumber + 1, JKPPConst.EMPTY_BYTES);
                        }
                    }
                }
            } catch (Exception e) {
                // the link is closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void write(int type, int seq, byte[] payload) throws IOException {
        write(frame(type, seq, payload));
    }

    public synchronized void write(JKPPFrame frame) throws IOException {
        writer.writeFrame(frame);
    }

    public static JKPPFrame frame(int type, int seq, byte[] payload) {
        JKPPFrame frame = new JKPPFrame();
        frame.frameType = (byte) type;
        frame.sequenceNumber = (byte) (seq & 0x7f);
        frame.windowCount = 1;
        frame.payloadSize = payload.length;
        frame.payloadData = payload;
        return frame;
    }

    /** Sends a message as the next DATA frame and waits for its ACK. */
    public void send(byte... message) throws Exception {
        write(JKPPFrame.JKPP_FRAME_TYPE_DATA, seq, message);
        seq = nextAck().sequenceNumber;
    }

    public JKPPFrame nextAck() throws InterruptedException {
        JKPPFrame ack = acks.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertNotNull("no ACK", ack);
        return ack;
    }

    /** The next DATA frame's payload, or null when none comes within timeoutMs. */
    public byte[] receive(long timeoutMs) throws InterruptedException {
        JKPPFrame frame = data.poll(timeoutMs, TimeUnit.MILLISECONDS);
        return frame == null ? null : frame.payloadData;
    }

    public byte[] receive() throws InterruptedException {
        byte[] message = receive(TIMEOUT_MS);
        assertNotNull("no message", message);
        return message;
    }

    /** Closes the head unit's side, which ends the app's read. */
    public void drop() throws IOException {
        toApp.close();
    }

    /** Runs the main looper until the condition holds. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
