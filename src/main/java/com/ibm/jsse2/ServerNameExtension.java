/*
 * Parses, re-encodes and prints the server_name hello extension, keeping each entry's name type
 * and raw name bytes in two parallel lists indexed alike.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

// RFC 6066 server_name: a 16-bit list of (8-bit name type, 16-bit name) entries; empty in a server's reply.
final class ServerNameExtension extends HelloExtension
{

    private final List<Integer> nameTypes = new ArrayList<Integer>();

    private final List<byte[]> names = new ArrayList<byte[]>();

    /**
     * The body length as received; length and send reuse it rather than recounting the entries.
     */
    private final int dataLength;

    ServerNameExtension(HandshakeInputStream s, int len) throws IOException
    {
        super(ExtensionType.SERVER_NAME);
        dataLength = len;
        // A zero-length body has no list at all and leaves both lists empty.
        if (len == 0)
            return;
        int remaining = s.readUnsignedShort();
        // The list's own 2-byte length must account for the rest of the body: in the example
        // block, 8 + 2 = 10.
        if (remaining + 2 != len)
            throw new SSLProtocolException("server_name: list length " + remaining + " in an extension of " + len);
        while (remaining > 0) {
            nameTypes.add(s.readUnsignedByte());
            byte name[] = s.readVector16();
            names.add(name);
            // Each entry costs 1 type byte, 2 length bytes and the name, so host1 takes 3 + 5 = 8
            // and brings remaining to 0.
            remaining -= 3 + name.length;
        }
        // An entry longer than what was left drives remaining below zero, ending the loop, and the
        // message gives the excess.
        if (remaining != 0)
            throw new SSLProtocolException("server_name: entries overrun the list by " + -remaining);
    }

    int length()
    {
        return 4 + dataLength;
    }

    void send(HandshakeOutputStream s) throws IOException
    {
        s.putInt16(type.id);
        s.putInt16(dataLength);
        if (dataLength == 0)
            return;
        // dataLength - 2 restores the list length the constructor checked.
        s.putInt16(dataLength - 2);
        for (int i = 0; i < names.size(); i++) {
            s.putInt8(nameTypes.get(i));
            s.putBytes16(names.get(i));
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(type + ": [");
        for (int i = 0; i < names.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append("type=").append(nameTypes.get(i));
            // Names are shown as US-ASCII.
            sb.append(" name=").append(new String(names.get(i), StandardCharsets.US_ASCII));
        }
        return sb.append("]").toString();
    }
}
