/*
 * Parses, re-encodes and prints the signature_algorithms hello extension, keeping the pairs as one
 * flat byte array.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

// RFC 5246 signature_algorithms: a 16-bit vector of (hash, signature) byte pairs.
final class SignatureAlgorithmsExtension extends HelloExtension
{

    private final byte algorithms[];

    SignatureAlgorithmsExtension(HandshakeInputStream s, int len) throws IOException
    {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        algorithms = s.readVector16();
        // The vector's 2-byte prefix must complete the body and the bytes must form whole pairs,
        // so a 5-byte vector is refused even with len 7.
        if (algorithms.length + 2 != len || algorithms.length % 2 != 0)
            throw new SSLProtocolException("signature_algorithms: vector of " + algorithms.length + " in an extension of " + len);
    }

    int length()
    {
        // 6 is 2 bytes of type, 2 of extension length and 2 of vector length, so 4 pairs encode in
        // 14.
        return 6 + algorithms.length;
    }

    void send(HandshakeOutputStream s) throws IOException
    {
        s.putInt16(type.id);
        s.putInt16(2 + algorithms.length);
        s.putBytes16(algorithms);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(type + ": [");
        // Steps two bytes at a time and prints both halves of a pair unsigned, so a byte 0xff
        // shows as 255.
        for (int i = 0; i < algorithms.length; i += 2) {
            sb.append(i == 0 ? "" : ", ").append("hash=").append(algorithms[i] & 0xff);
            sb.append("/signature=").append(algorithms[i + 1] & 0xff);
        }
        return sb.append("]").toString();
    }
}
