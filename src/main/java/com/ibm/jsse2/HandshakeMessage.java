/*
 * Base for handshake messages: each reports its type and length, writes itself to a
 * HandshakeOutputStream and prints itself.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;

abstract class HandshakeMessage {

    /**
     * Null unless javax.net.debug names ssl or all when this class initializes.
     */
    static final Debug debug = Debug.getInstance("ssl");

    abstract int getMessageType();

    abstract int getMessageLength();

    abstract void send(HandshakeOutputStream s) throws IOException;

    abstract void print(PrintStream p) throws IOException;
}
