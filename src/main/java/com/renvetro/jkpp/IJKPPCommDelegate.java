/*
 * Declares the callbacks JKPPComm raises: connect and disconnect with the peer's property map, the
 * bytes of each received message, and failures tagged with a transport error kind.
 */
package com.renvetro.jkpp;

import java.util.Map;

/**
 * Callbacks raised by JKPPComm.
 */
public interface IJKPPCommDelegate {
    enum TransportErrorType {
        Unknown,
        TypeTx,
        TypeRx,
        TypeFrame,
        TypeSEQ,
    }

    void accessoryDidConnect(JKPPComm sender, Map<String, Object> accessoryProps);

    void accessoryDidDisconnect(JKPPComm sender, Map<String, Object> accessoryProps);

    void didReceiveMessage(JKPPComm sender, byte[] message);

    void didFailWithErrorType(JKPPComm sender, TransportErrorType errorType, Exception exception);
}
