/*
 * Holds a shared zero-length byte array, used for frames that carry no payload, such as ACKs.
 */
package com.renvetro.jkpp;

public class JKPPConst {
    public static final byte[] EMPTY_BYTES = new byte[0];
}
