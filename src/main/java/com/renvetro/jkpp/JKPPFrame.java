/*
 * Plain mutable record of one protocol frame: type (0 DATA, 1 ACK), sequence number, window count,
 * payload size and bytes, and a crc field, filled in by JKPPComm before sending.
 */
package com.renvetro.jkpp;

public class JKPPFrame {
    private static final byte[] EMPTY_BYTES = JKPPConst.EMPTY_BYTES;
    public static final int JKPP_FRAME_TYPE_DATA = 0;
    public static final int JKPP_FRAME_TYPE_ACK = 1;
    public byte frameType = 0;
    public byte sequenceNumber = 0;
    public byte windowCount = 0;
    public long payloadSize = 0;
    public byte[] payloadData = EMPTY_BYTES;
    public int crc = 0;

    public void clear(){
        frameType = 0;
        sequenceNumber = 0;
        windowCount = 0;
        payloadSize = 0;
        payloadData = EMPTY_BYTES;
        crc = 0;
    }
    /**
     * Prints each payload byte as two hex digits and stops after the 21st byte with "...", which
     * appears even when the payload is exactly 21 bytes.
     */
    public String toString(){
        final StringBuilder buf = new StringBuilder();
        buf.append("type=" + frameType + " ");
        buf.append("seq=" + sequenceNumber + " ");
        buf.append("size=" + payloadSize + " ");
        buf.append("data(" + payloadData.length + "bytes)=");
        for(int i = 0; i < payloadData.length; i++){
            buf.append(String.format("%02x ", payloadData[i]));
            if (20 <= i) {
                buf.append("...");
                break;
            }
        }
        return buf.toString();
    }

}
