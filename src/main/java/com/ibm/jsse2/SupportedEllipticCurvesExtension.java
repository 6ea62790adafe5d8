/*
 * Parses, re-encodes and prints the elliptic_curves hello extension, holding the curve ids as
 * ints.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

// RFC 4492 elliptic_curves: a 16-bit vector of 16-bit named curve ids.
final class SupportedEllipticCurvesExtension extends HelloExtension
{

    private final int curves[];

    SupportedEllipticCurvesExtension(HandshakeInputStream s, int len) throws IOException
    {
        super(ExtensionType.ELLIPTIC_CURVES);
        int listLength = s.readUnsignedShort();
        // listLength counts bytes, two per id, and with its own 2-byte prefix must equal len: 3
        // curves mean listLength 6 and len 8.
        if (listLength + 2 != len || listLength % 2 != 0)
            throw new SSLProtocolException("elliptic_curves: list of " + listLength + " in an extension of " + len);
        curves = new int[listLength / 2];
        for (int i = 0; i < curves.length; i++)
            curves[i] = s.readUnsignedShort();
    }

    int length()
    {
        // Type, extension length and list length take 6 bytes, then 2 per curve.
        return 6 + 2 * curves.length;
    }

    void send(HandshakeOutputStream s) throws IOException
    {
        s.putInt16(type.id);
        s.putInt16(2 + 2 * curves.length);
        // The list length is written in bytes, twice the number of curves.
        s.putInt16(2 * curves.length);
        for (int curve : curves)
            s.putInt16(curve);
    }

    public String toString()
    {
        return type + ": " + Arrays.toString(curves);
    }
}
