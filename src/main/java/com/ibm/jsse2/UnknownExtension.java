package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

// An extension of a type this package does not parse, kept as its raw bytes.
final class UnknownExtension extends HelloExtension
{

    private final byte data[];

    UnknownExtension(HandshakeInputStream s, int len, ExtensionType type) throws IOException
    {
        super(type);
        data = new byte[len];
        s.read(data, 0, len);
    }

    int length()
    {
        return 4 + data.length;
    }

    void send(HandshakeOutputStream s) throws IOException
    {
        s.putInt16(type.id);
        s.putBytes16(data);
    }

    public String toString()
    {
        return type + ": " + Arrays.toString(data);
    }
}
