/*
 * Runs JKPPComm over BluetoothAccessoryListener under Robolectric, with the RFCOMM server socket
 * shadowed so a HeadUnit can connect from the test thread. Each test starts the comm and waits for
 * the connect callback. The delegate turns each callback into a string in a queue, so tests check
 * events in order with nextEvent. The head unit ACKs the app's DATA frames unless acking is
 * cleared, and it sends frames with chosen sequence numbers to exercise numbering, duplicates,
 * wrap-around and errors. Two tests drive FrameWriter and FrameReader on byte arrays with no link
 * at all.
 */
package com.renvetro.jkpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.renvetro.jkpphelper.accessories.BluetoothAccessoryListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * JKPPComm listening through BluetoothAccessoryListener, with a head unit on the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class JKPPCommTest {
    private static final int DATA = JKPPFrame.JKPP_FRAME_TYPE_DATA;

    /** A deadlocked link fails its test instead of hanging the run. */
    @Rule
    public final Timeout timeout = Timeout.seconds(30);

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private JKPPComm comm;
    private HeadUnit headUnit;

    @Before
    public void connect() throws Exception {
        // The adapter is switched on before start so listenUsingRfcommWithServiceRecord can open
        // the server socket. The UUID below is the standard Serial Port Profile one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        comm = new JKPPComm(new BluetoothAccessoryListener("JKPP test", "00001101-0000-1000-8000-00805f9b34fb"));
        comm.setDeleage(new IJKPPCommDelegate() {
            public void accessoryDidConnect(JKPPComm sender, Map<String, Object> accessoryProps) {
                events.add("connect");
            }
            public void accessoryDidDisconnect(JKPPComm sender, Map<String, Object> accessoryProps) {
                events.add("disconnect");
            }
            public void didReceiveMessage(JKPPComm sender, byte[] message) {
                events.add("message " + message[0]);
            }
            public void didFailWithErrorType(JKPPComm sender, TransportErrorType errorType, Exception exception) {
                events.add("fail " + errorType);
            }
        });
        comm.start();
        // HeadUnit.connect blocks until the comm's listen is accepting, so comm.start() has to
        // come first.
        headUnit = HeadUnit.connect();
        assertEquals("connect", nextEvent());
    }

    @After
    public void disconnect() throws Exception {
        comm.stop();
        headUnit.drop();
    }

    @Test
    public void messagesBothWaysAndTheSendQueue() throws Exception {
        headUnit.send((byte) 7);
        assertEquals("message 7", nextEvent());
        assertTrue(comm.sendMessage(new byte[] {1}));
        assertArrayEquals(new byte[] {1}, headUnit.receive());
        // After one message has been acknowledged each way, the flags must be exactly 0x6.
        assertEquals(0x6, comm.threadCondition());

        // With acking off, frame 2 is never acknowledged, so 3 and 4 wait in the send queue.
        // getCount is 2 once frame 2 arrives, and cancel empties the queue.
        headUnit.acking = false;
        comm.sendMessage(new byte[] {2});
        comm.sendMessage(new byte[] {3});
        comm.sendMessage(new byte[] {4});
        assertArrayEquals(new byte[] {2}, headUnit.receive());
        assertEquals(2, comm.getCount());
        comm.cancel();
        assertEquals(0, comm.getCount());

        // closeSession raises the disconnect callback. Afterwards bit 0x1 must be set and bit 0x4
        // clear, and bit 0x2 is not checked.
        comm.closeSession();
        assertEquals("disconnect", nextEvent());
        assertEquals(0x1, comm.threadCondition() & 0x5);
    }

    @Test
    public void framesRoundTripWithMarkersEscaped() throws Exception {
        // Every header field and most payload bytes are the start marker 0xfe, the end marker 0xfc
        // or 0xfd, so each has to survive writing. payloadSize and crc deliberately disagree with
        // the 5-byte payload, and the reader must still return them exactly as written.
        JKPPFrame frame = HeadUnit.frame(0xfe, 0, new byte[] {(byte) 0xfe, 0x5e, (byte) 0xfd, (byte) 0xfc, 0x00});
        frame.sequenceNumber = (byte) 0xfd;
        frame.windowCount = (byte) 0xfc;
        frame.payloadSize = 0xfcfdfeL;
        frame.crc = 0x8180;
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new FrameWriter(wire).writeFrame(frame);

        byte[] bytes = wire.toByteArray();
        assertEquals((byte) 0xfe, bytes[0]);
        assertEquals((byte) 0xfc, bytes[bytes.length - 1]);
        // Between the two markers no raw marker byte may appear, so every 0xfe and 0xfc inside the
        // frame must have been written as some other byte sequence.
        for (int i = 1; i < bytes.length - 1; i++) {
            assertTrue(bytes[i] != (byte) 0xfe && bytes[i] != (byte) 0xfc);
        }
        JKPPFrame read = new FrameReader(new ByteArrayInputStream(bytes)).readFrame();
        assertEquals(frame.frameType, read.frameType);
        assertEquals(frame.sequenceNumber, read.sequenceNumber);
        assertEquals(frame.windowCount, read.windowCount);
        assertEquals(frame.payloadSize, read.payloadSize);
        assertArrayEquals(frame.payloadData, read.payloadData);
        assertEquals(frame.crc, read.crc);
    }

    @Test
    public void newLinkWhileTheOldReaderIsStillEndingConnects() throws Exception {
        // Bit 0x1 is taken as the first listen's thread still running; the test waits for it to
        // clear before calling restart.
        while ((comm.threadCondition() & 0x1) != 0) {
            Thread.sleep(10); // the first listen's thread ends after the connect
        }
        comm.restart();
        // The second head unit connects before the first one is dropped, so the old reader is
        // still ending while the new link comes up. Exactly one more connect event is expected,
        // and messages must flow on the new link.
        HeadUnit second = HeadUnit.connect();
        headUnit.drop();
        assertEquals("connect", nextEvent());
        second.send((byte) 3);
        assertEquals("message 3", nextEvent());
        second.drop();
    }

    @Test
    public void startMarkerInsideFrameRestartsIt() throws Exception {
        // The first frame breaks off after four header bytes at a second 0xfe. The reader starts
        // over there and reads type 0, number 6, window 1, a four-byte size of 1, payload 9 and
        // two crc bytes, then ends at 0xfc.
        byte[] bytes = {(byte) 0xfe, 0, 5, 1, 0, (byte) 0xfe, 0, 6, 1, 0, 0, 0, 1, 9, 0, 0, (byte) 0xfc};
        JKPPFrame read = new FrameReader(new ByteArrayInputStream(bytes)).readFrame();
        assertEquals(6, read.sequenceNumber);
        assertArrayEquals(new byte[] {9}, read.payloadData);
    }

    @Test
    public void dataIsAckedWithTheNextNumberAndWrapsAfter127() throws Exception {
        // Sequence numbers are seven bits, so the ACK for 127 is 0. After the wrap, a DATA frame
        // numbered 0 is accepted again and acknowledged with 1.
        for (int seq = 0; seq < 128; seq++) {
            headUnit.write(DATA, seq, new byte[] {(byte) seq});
            assertEquals((seq + 1) & 0x7f, headUnit.nextAck().sequenceNumber);
            assertEquals("message " + (byte) seq, nextEvent());
        }
        headUnit.write(DATA, 0, new byte[] {5});
        assertEquals(1, headUnit.nextAck().sequenceNumber);
        assertEquals("message 5", nextEvent());
    }

    @Test
    public void repeatedFrameIsAckedAgainButDeliveredOnce() throws Exception {
        // The second frame 0 repeats one that was already accepted. The app ACKs it again with 1
        // but does not deliver it, so only messages 1 and 2 arrive.
        headUnit.write(DATA, 0, new byte[] {1});
        assertEquals(1, headUnit.nextAck().sequenceNumber);
        headUnit.write(DATA, 0, new byte[] {1});
        assertEquals(1, headUnit.nextAck().sequenceNumber);
        headUnit.write(DATA, 1, new byte[] {2});
        assertEquals(2, headUnit.nextAck().sequenceNumber);
        assertEquals("message 1", nextEvent());
        assertEquals("message 2", nextEvent());
    }

    @Test
    public void badSequenceNumberReportsTypeSeqAndDisconnects() throws Exception {
        // The app expects number 0 here. A frame numbered 5 is reported as TypeSEQ and the link is
        // closed.
        headUnit.write(DATA, 5, new byte[] {1});
        assertEquals("fail TypeSEQ", nextEvent());
        assertEquals("disconnect", nextEvent());
    }

    @Test
    public void payloadSizeMismatchReportsTypeFrame() throws Exception {
        // The header claims three payload bytes for a one-byte payload. The app reports TypeFrame
        // but keeps the link, and the next frame, still numbered 0, is accepted.
        JKPPFrame frame = HeadUnit.frame(DATA, 0, new byte[] {1});
        frame.payloadSize = 3;
        headUnit.write(frame);
        assertEquals("fail TypeFrame", nextEvent());
        headUnit.send((byte) 2);
        assertEquals("message 2", nextEvent());
    }

    @Test
    public void unackedFrameIsSentFiveTimesThenTypeTxAndDisconnect() throws Exception {
        // Without ACKs the same frame arrives five times. The app then reports TypeTx and
        // disconnects, and the 100 ms poll checks that no sixth copy follows.
        headUnit.acking = false;
        comm.sendMessage(new byte[] {1});
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(new byte[] {1}, headUnit.receive());
        }
        assertEquals("fail TypeTx", nextEvent());
        assertEquals("disconnect", nextEvent());
        assertNull(headUnit.receive(100));
    }

    @Test
    public void ignoreSeqCheckCmdsAcceptsARepeatedNumberForListedCommands() throws Exception {
        // Command 0x0010 matches the first two payload bytes read big-endian. A repeated number 1
        // with 0x0010 is ACKed with 2 and delivered again, while a repeat with 0x0011 is ACKed but
        // dropped. The three events all read message 0 because only the first byte is recorded,
        // and no fourth event may follow.
        comm.setIgnoreSeqCheckCmds(new Integer[] {0x0010});
        headUnit.write(DATA, 0, new byte[] {0x00, 0x01});
        assertEquals(1, headUnit.nextAck().sequenceNumber);
        headUnit.write(DATA, 1, new byte[] {0x00, 0x10});
        assertEquals(2, headUnit.nextAck().sequenceNumber);
        headUnit.write(DATA, 1, new byte[] {0x00, 0x10});
        assertEquals(2, headUnit.nextAck().sequenceNumber);
        headUnit.write(DATA, 1, new byte[] {0x00, 0x11});
        assertEquals(2, headUnit.nextAck().sequenceNumber);
        for (int i = 0; i < 3; i++) {
            assertEquals("message 0", nextEvent());
        }
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Returns null after TIMEOUT_MS, so a missing event fails the next assertEquals instead of
     * hanging the test.
     */
    private String nextEvent() throws InterruptedException {
        return events.poll(HeadUnit.TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
}
