/*
 * Adapts a RecordOutputStream to OutputStream and adds the big-endian integer and length-prefixed
 * vector writers that the extension send methods use.
 */
package com.ibm.jsse2;

import java.io.OutputStream;

final class HandshakeOutputStream extends OutputStream
{

    private final RecordOutputStream record;

    HandshakeOutputStream(RecordOutputStream record)
    {
        this.record = record;
    }

    public void write(int b)
    {
        record.write(b);
    }

    public void write(byte b[], int off, int len)
    {
        record.write(b, off, len);
    }

    void putInt8(int i)
    {
        record.write(i);
    }

    void putInt16(int i)
    {
        // i >> 8 is passed first, so the high byte leads, the same order InputRecord uses when it
        // reads a record length.
        record.write(i >> 8);
        record.write(i);
    }

    void putBytes8(byte b[])
    {
        // The length goes in one byte ahead of the data, the layout of the ec_point_formats and
        // renegotiation_info vectors.
        putInt8(b.length);
        write(b, 0, b.length);
    }

    void putBytes16(byte b[])
    {
        putInt16(b.length);
        write(b, 0, b.length);
    }
}
