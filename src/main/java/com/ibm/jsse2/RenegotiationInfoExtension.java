/*
 * Parses, re-encodes and prints the renegotiation_info hello extension.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

// RFC 5746 renegotiation_info: the 8-bit renegotiated_connection vector, empty on a first handshake.
final class RenegotiationInfoExtension extends HelloExtension
{

    private final byte renegotiatedConnection[];

    RenegotiationInfoExtension(HandshakeInputStream s, int len) throws IOException
    {
        super(ExtensionType.RENEGOTIATION_INFO);
        renegotiatedConnection = s.readVector8();
        // len counts the one-byte vector length too, so an empty vector must arrive with len 1;
        // any other mismatch is a protocol error.
        if (renegotiatedConnection.length + 1 != len)
            throw new SSLProtocolException("renegotiation_info: vector of " + renegotiatedConnection.length + " in an extension of " + len);
    }

    int length()
    {
        // 5 is 2 bytes of type, 2 of length and 1 of vector length, so an empty vector encodes as
        // ff 01 00 01 00.
        return 5 + renegotiatedConnection.length;
    }

    void send(HandshakeOutputStream s) throws IOException
    {
        s.putInt16(type.id);
        s.putInt16(1 + renegotiatedConnection.length);
        s.putBytes8(renegotiatedConnection);
    }

    public String toString()
    {
        return type + ": " + Arrays.toString(renegotiatedConnection);
    }
}
