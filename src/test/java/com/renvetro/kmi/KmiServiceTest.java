/*
 * Starts KmiService from the intent that MainActivity recorded, connects a HeadUnit over the
 * shadowed RFCOMM socket, and exchanges KMI messages. Each message starts with a two-byte
 * big-endian command code, and each answer uses that code with its top bit set, so 0x0001 is
 * answered by 0x8001. Tests cover connect and disconnect commands with their UI, broadcast and
 * notification effects, a dropped link, echo, the CD TOC lookup with its later notify and
 * meta-info packets, error codes, and cancel. dropHeadUnit waits for the app's receiver thread to
 * end, so the next head unit meets a fresh listen.
 */
package com.renvetro.kmi;

import static com.renvetro.jkpp.HeadUnit.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.View;

import com.renvetro.jkpp.HeadUnit;
import com.renvetro.mediaserver.MediaServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * KmiService as Android starts it, with a head unit on Bluetooth sending KMI commands.
 */
@RunWith(RobolectricTestRunner.class)
public class KmiServiceTest {
    private static final String KNOWN_TOC = "0000960038B4";

    private Application app;
    private MainActivity activity;
    private ServiceController<KmiService> service;
    private HeadUnit headUnit;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        KmiApplication.getInstance().agreement();
        activity = Robolectric.setupActivity(MainActivity.class);
        // setupActivity has already asked to start KmiService, and the recorded intent builds and
        // creates the service as Android would.
        service = Robolectric.buildService(KmiService.class, shadowOf(app).getNextStartedService()).create();
    }

    @After
    public void stopService() throws Exception {
        dropHeadUnit();
        service.destroy();
    }

    @Test
    public void connectShowsConnectingAndDisconnectListensAgain() throws Exception {
        headUnit = HeadUnit.connect();
        headUnit.send(bytes(0x00, 0x01, 0x00));
        // Every byte of the answer is compared: 0x8001, five zero bytes, then 1 and 1.
        assertArrayEquals(bytes(0x80, 0x01, 0, 0, 0, 0, 0, 1, 1), headUnit.receive());
        // until runs the main looper, because the connected flag and the views change through
        // main-thread work.
        assertTrue(until(() -> KmiApplication.getInstance().isJkppConnected()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getAction().equals("JKPP_STATE_CHANGED") && intent.getBooleanExtra("state", false)));
        // While connected, connecting_view is visible, please_connect_view is hidden, and
        // notification 1 carries the app name and the notification text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connecting_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.please_connect_view).getVisibility());
        Notification notification = notifications().getNotification(1);
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notification), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Command 0x0002 ends the session from the head unit: the flag clears, please_connect_view
        // is shown again and notification 1 is removed.
        headUnit.send(bytes(0x00, 0x02));
        assertTrue(until(() -> !KmiApplication.getInstance().isJkppConnected()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.please_connect_view).getVisibility());
        assertNull(notifications().getNotification(1));

        // After the drop the service is listening again, so a new head unit's 0x0001 is answered
        // with 0x8001.
        dropHeadUnit();
        headUnit = HeadUnit.connect();
        headUnit.send(bytes(0x00, 0x01, 0x00));
        assertEquals(0x8001, code(headUnit.receive()));
    }

    @Test
    public void droppedLinkShowsPleaseConnectAndListensAgain() throws Exception {
        headUnit = HeadUnit.connect();
        headUnit.send(bytes(0x00, 0x01, 0x00));
        headUnit.receive();
        assertTrue(until(() -> KmiApplication.getInstance().isJkppConnected()));

        // A dropped link without 0x0002 clears the flag, view and notification in the same way.
        // The service then listens again, and the new link's first command, 0x7fff, is answered
        // without any 0x0001 before it.
        dropHeadUnit();
        assertTrue(until(() -> !KmiApplication.getInstance().isJkppConnected()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.please_connect_view).getVisibility());
        assertNull(notifications().getNotification(1));

        headUnit = HeadUnit.connect();
        headUnit.send(bytes(0x7f, 0xff));
        assertEquals(0xffff, code(headUnit.receive()));
    }

    @Test
    public void echoIsAnsweredAndUnknownCommandIsNot() throws Exception {
        headUnit = HeadUnit.connect();
        // 0x1234 is not a known command, so no answer comes within 500 ms. The link stays usable,
        // and 0x7fff gets 0xffff with no body.
        headUnit.send(bytes(0x12, 0x34));
        assertNull(headUnit.receive(500));
        headUnit.send(bytes(0x7f, 0xff));
        assertArrayEquals(bytes(0xff, 0xff, 0, 0, 0, 0, 0, 1), headUnit.receive());
    }

    @Test
    public void cdTocLookupThenMetaInfoInPackets() throws Exception {
        headUnit = HeadUnit.connect();
        int length = lookup(KNOWN_TOC, 0);
        assertTrue(length > 64);

        // With 32-byte packets, data of length L comes in (L + 31) / 32 packets. For L = 70 that
        // is 3 packets of 32, 32 and 6 bytes. Each packet holds 0x8012, a zero result byte, one
        // unchecked byte, the index and total as shorts, the size as an int, and then the data
        // from offset 12.
        headUnit.send(metaInfoRequest(32));
        int total = (length + 31) / 32;
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        for (int index = 0; index < total; index++) {
            ByteBuffer packet = ByteBuffer.wrap(headUnit.receive());
            assertEquals((short) 0x8012, packet.getShort());
            assertEquals(0, packet.get());
            packet.get();
            assertEquals(index, packet.getShort());
            assertEquals(total, packet.getShort());
            int size = packet.getInt();
            assertEquals(index < total - 1 ? 32 : length - 32 * (total - 1), size);
            assertEquals(size, packet.remaining());
            album.write(packet.array(), 12, size);
        }
        String data = new String(album.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(data, data.startsWith("<Album>") && data.endsWith("</Album>"));
    }

    @Test
    public void cdTocLookupResultCodes() throws Exception {
        headUnit = HeadUnit.connect();
        // A TOC that is one character short still gets the 0x8010 answer, but no notify follows
        // within a second.
        headUnit.send(tocLookupRequest("0000960038B"));
        assertEquals(0x8010, code(headUnit.receive()));
        assertNull(headUnit.receive(1000));
        // 000096000097 gives result 2 and an empty TOC gives result 1, both with a data length of
        // 0.
        assertEquals(0, lookup("000096000097", 2));
        assertEquals(0, lookup("", 1));
        // results the stand-in never gives: network, server and time-out errors, unknown codes
        int[][] results = {{4, 4}, {5, 4}, {6, 4}, {7, 19}};
        // Calling findAlbumsFromTocListener directly sends a notify with no request before it.
        // Listener codes 4, 5 and 6 are reported in byte 2 as 4, and code 7 as 19.
        for (int[] result : results) {
            MediaServer.INSTANCE.findAlbumsFromTocListener(result[0], null);
            byte[] notify = headUnit.receive();
            assertEquals(0x8011, code(notify));
            assertEquals(result[1], notify[2]);
        }
    }

    @Test
    public void metaInfoErrors() throws Exception {
        // Clears lookupResult by reflection so that meta-info is requested with no lookup result.
        // The answer is 0x8012 with result 19 and all other fields zero.
        Field lookupResult = KmiCommunication.class.getDeclaredField("lookupResult");
        lookupResult.setAccessible(true);
        lookupResult.set(KmiCommunication.INSTANCE, null);
        headUnit = HeadUnit.connect();

        headUnit.send(metaInfoRequest(32));
        assertArrayEquals(bytes(0x80, 0x12, 19, 0, 0, 0, 0, 0, 0, 0, 0, 0), headUnit.receive());

        lookup(KNOWN_TOC, 0);
        // After a lookup, a packet size given in only three bytes, or a size of zero, gets result
        // 1 with zeroed fields.
        headUnit.send(bytes(0x00, 0x12, 0, 0, 0));
        assertArrayEquals(bytes(0x80, 0x12, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0), headUnit.receive());
        headUnit.send(metaInfoRequest(0));
        assertArrayEquals(bytes(0x80, 0x12, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0), headUnit.receive());
    }

    @Test
    public void cancelStopsLookupAndIsAnswered() throws Exception {
        headUnit = HeadUnit.connect();
        // After the 0x8010 answer, command 0x0fff cancels the pending lookup. It is answered with
        // 0x8fff, and no notify follows within a second.
        headUnit.send(tocLookupRequest(KNOWN_TOC));
        assertEquals(0x8010, code(headUnit.receive()));
        headUnit.send(bytes(0x0f, 0xff));
        assertArrayEquals(bytes(0x8f, 0xff, 0, 0, 0, 0, 0, 1), headUnit.receive());
        assertNull(headUnit.receive(1000));
    }

    /** Sends a CD TOC lookup; checks both answers and returns the data length. */
    private int lookup(String toc, int result) throws Exception {
        // The request is answered at once with 0x8010 and result 0. Then comes the 12-byte notify,
        // with the lookup result in byte 2 and the data length in its last four bytes, read
        // big-endian by ByteBuffer.
        headUnit.send(tocLookupRequest(toc));
        assertArrayEquals(bytes(0x80, 0x10, 0, 0, 0, 0, 0, 1), headUnit.receive());
        byte[] notify = headUnit.receive();
        assertArrayEquals(bytes(0x80, 0x11, result, 0, 0, 0, 0, 1), Arrays.copyOf(notify, 8));
        assertEquals(12, notify.length);
        return ByteBuffer.wrap(notify, 8, 4).getInt();
    }

    private static byte[] tocLookupRequest(String toc) {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DbUpdateRequest><TOCRequest><TOC>"
                + toc + "</TOC></TOCRequest></DbUpdateRequest>").getBytes(StandardCharsets.UTF_8);
        // The header is 0x0010 plus six bytes, with byte 2 the request type that getRequestType
        // reads. The XML starts at offset 8, where getTocInRequestFile looks for it.
        return ByteBuffer.allocate(8 + xml.length).put(bytes(0x00, 0x10, 0, 0, 0, 1, 0, 0)).put(xml).array();
    }

    private static byte[] metaInfoRequest(int packetSize) {
        // Six bytes in all: 0x0012, then the packet size as a big-endian int.
        return ByteBuffer.allocate(6).putShort((short) 0x0012).putInt(packetSize).array();
    }

    private static int code(byte[] message) {
        // The mask turns the signed short into the unsigned code, so 0x8001 compares as 32769 and
        // not as a negative number.
        return ByteBuffer.wrap(message).getShort() & 0xffff;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The narrowing cast lets callers write 0x80 and above without casts; each value keeps
            // only its low eight bits.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The head unit closes its side; the app's reader ends before the next head unit connects. */
    private void dropHeadUnit() throws Exception {
        // headUnit is cleared so that the @After call does nothing once a test has already dropped
        // it. The wait then matches threads by the name prefix of JKPPComm's
        // AccessoryStreamReceiver.
        if (headUnit != null) {
            headUnit.drop();
            headUnit = null;
            assertTrue(until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                    thread.getName().startsWith("com.renvetro.jkpp.JKPPComm$AccessoryStreamReceiver"))));
        }
    }
}
