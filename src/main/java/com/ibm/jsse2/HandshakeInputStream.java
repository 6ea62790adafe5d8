/*
 * Wraps an InputRecord that accumulates handshake bytes appended through setSource. It reads
 * big-endian integers and length-prefixed vectors from those bytes. The InputRecord is handed the
 * HandshakeHash at construction. Every integer reader funnels through read(), and both read forms
 * raise an SSLException on a shortfall instead of returning partial data. Mark and reset are
 * delegated, so a parser can back up within the buffered bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLException;

public class HandshakeInputStream extends InputStream
{

    /**
     * Buffer that every read, skip, mark and reset is delegated to; setSource appends to it and
     * clearInput empties it.
     */
    InputRecord input;

    HandshakeInputStream(HandshakeHash src)
    {
        input = new InputRecord();
        input.setHandshakeHash(src);
    }

    public int available()
    {
        return input.available();
    }

    /**
     * End of data is raised as an SSLException rather than returned as -1, so parsers never see a
     * truncated value.
     */
    public int read() throws IOException
    {
        int thisByte = input.read();
        if (thisByte == -1)
            throw new SSLException(strings[1]);

        return thisByte;
    }

    /**
     * Any count other than len, including a partial read, throws, so callers get exactly len bytes
     * or an exception.
     */
    public int read(byte out[], int off, int len) throws IOException
    {
        int rlen = input.read(out, off, len);
        if (rlen != len) {
            throw new SSLException(strings[1]);
        }
        return rlen;
    }

    public long skip(long n) throws IOException
    {
        return input.skip(n);
    }

    public void mark(int limit)
    {
        input.mark(limit);
    }

    public void reset()
    {
        input.reset();
    }

    public boolean markSupported()
    {
        return true;
    }

    void setSource(InputRecord src) throws IOException
    {
        input.append(src);
    }

    void clearInput()
    {
        input.clear();
    }

    void setBufferSize(int size)
    {
        input.setSize(size);
    }

    int readUnsignedByte() throws IOException
    {
        return read();
    }

    /**
     * Big-endian: 0x01 then 0x02 gives 258. Java evaluates operands left to right, which keeps the
     * first byte as the high-order one.
     */
    int readUnsignedShort() throws IOException
    {
        return (0xff & readUnsignedByte()) << 8 | 0xff & readUnsignedByte();
    }

    /**
     * Three bytes big-endian, so 0x00 0x01 0x00 gives 256; the result never exceeds 0xFFFFFF.
     */
    int readUnsignedInt24() throws IOException
    {
        return (0xff & readUnsignedByte()) << 16 | (0xff & readUnsignedByte()) << 8 | 0xff & readUnsignedByte();
    }

    int readInt() throws IOException
    {
        int b1 = 0xff & readUnsignedByte();
        int b2 = 0xff & readUnsignedByte();
        int b3 = 0xff & readUnsignedByte();
        int b4 = 0xff & readUnsignedByte();
        return b1 << 24 | b2 << 16 | b3 << 8 | b4;
    }

    /**
     * Reads a one-byte length, then that many bytes. The availability check runs before
     * allocation, so a declared length beyond the buffered data fails without allocating an array
     * of that size.
     */
    byte[] readVector8() throws IOException
    {
        int len = readUnsignedByte();
        checkAvailable(len);
        byte b[] = new byte[len];
        read(b, 0, len);
        return b;
    }

    public byte[] readVector16() throws IOException
    {
        int len = readUnsignedShort();
        checkAvailable(len);
        byte b[] = new byte[len];
        read(b, 0, len);
        return b;
    }

    byte[] readVector24() throws IOException
    {
        int len = readUnsignedInt24();
        checkAvailable(len);
        byte b[] = new byte[len];
        read(b, 0, len);
        return b;
    }

    private void checkAvailable(int len) throws SSLException
    {
        if (len > available())
            throw new SSLException(strings[0]);
    }

    private static final String[] strings = {
        /*   0 */ decodeString("".toCharArray()),
        /*   1 */ decodeString("".toCharArray())
    };

    
    /**
     * XORs each character with one of five key characters, chosen by index modulo 5, and interns
     * the result.
     */
    private static String decodeString(char ac[]) {
        char c = (char)(0 ^ 0x5d);
        char c1 = (char)(0 ^ 0x22);
        char c2 = (char)(0 ^ 0x2b);
        char c3 = (char)(0 ^ 0xa);
        char c4 = (char)(0 ^ 0x79);
        for(int j = 0; j < ac.length; j++) {
 
            ac[j] = (char)(ac[j] ^ (j % 5 == 0 ? c : j % 5 == 1 ? c1 : j % 5 == 2 ? c2 : j % 5 == 3 ? c3 : c4));
            
        }

        return (new String(ac)).intern();
    }
}
