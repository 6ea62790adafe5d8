/*
 * Parses, re-encodes and prints the ec_point_formats hello extension as its raw format bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

// RFC 4492 ec_point_formats: an 8-bit vector of 8-bit point format ids.
final class SupportedEllipticPointFormatsExtension extends HelloExtension
{

    private final byte formats[];

    SupportedEllipticPointFormatsExtension(HandshakeInputStream s, int len) throws IOException
    {
        super(ExtensionType.EC_POINT_FORMATS);
        formats = s.readVector8();
        // The one-byte vector length is part of len: the example block's 01 00 gives one format
        // with len 2.
        if (formats.length + 1 != len)
            throw new SSLProtocolException("ec_point_formats: vector of " + formats.length + " in an extension of " + len);
    }

    int length()
    {
        // Type, length and vector length take 5 bytes, so one format encodes in 6.
        return 5 + formats.length;
    }

    void send(HandshakeOutputStream s) throws IOException
    {
        s.putInt16(type.id);
        s.putInt16(1 + formats.length);
        s.putBytes8(formats);
    }

    public String toString()
    {
        return type + ": " + Arrays.toString(formats);
    }
}
