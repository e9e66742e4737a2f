/*
 * Unit tests for KmiProtocol's static parsers: the two-byte command code, the TOC taken from a
 * lookup request's XML, the request-type byte, and the big-endian packet size of a meta-info
 * request.
 */
package com.renvetro.kmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class KmiProtocolTest {
    @Test
    public void commandCodeNeedsTwoBytes() {
        // Null and one-byte input both give 0. Longer input uses only the first two bytes, read
        // big-endian, so {0x7f, 0xff, 0x01} gives 0x7fff.
        assertEquals(0, KmiProtocol.getCommandCode(null));
        assertEquals(0, KmiProtocol.getCommandCode(new byte[] {0x7f}));
        assertEquals(0x7fff, KmiProtocol.getCommandCode(new byte[] {0x7f, (byte) 0xff, 0x01}));
    }

    @Test
    public void tocIsTakenFromTheFirstTocRequestAfterTheHeader() {
        // Only the first TOCRequest counts. A document with no TOC gives an empty string, and XML
        // that cannot be parsed, such as an unclosed root, gives null.
        assertEquals("0000960038B4", KmiProtocol.KspCmdEventCdTocLookup.getTocInRequestFile(request(
                "<DbUpdateRequest><TOCRequest><TOC>0000960038B4</TOC></TOCRequest>"
                        + "<TOCRequest><TOC>000096000097</TOC></TOCRequest></DbUpdateRequest>")));
        assertEquals("", KmiProtocol.KspCmdEventCdTocLookup.getTocInRequestFile(request("<DbUpdateRequest/>")));
        assertNull(KmiProtocol.KspCmdEventCdTocLookup.getTocInRequestFile(request("<DbUpdateRequest>")));
    }

    @Test
    public void requestTypeIsTheByteAfterTheCommand() {
        byte[] request = request("<DbUpdateRequest/>");
        request[2] = '0';
        assertEquals('0', KmiProtocol.KspCmdEventCdTocLookup.getRequestType(request));
    }

    @Test
    public void packetSizeIsBigEndianAfterTheCommand() {
        assertEquals(0x01020304, KmiProtocol.KspCmdGetCdMetaInfo.getPacketSize(new byte[] {0x00, 0x12, 1, 2, 3, 4}));
    }

    /**
     * Builds a request with command 0x0010 in bytes 0–1, zeros in bytes 2–7, and the XML from
     * offset 8.
     */
    private static byte[] request(String xml) {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        byte[] request = new byte[8 + body.length];
        request[1] = 0x10;
        System.arraycopy(body, 0, request, 8, body.length);
        return request;
    }
}
