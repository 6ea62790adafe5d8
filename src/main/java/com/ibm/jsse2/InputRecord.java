/*
 * Holds one TLS record's fragment as a ByteArrayInputStream so handshake parsing can read it with
 * ordinary stream calls. readRecord replaces the buffer with a freshly read fragment and records
 * its content type and version. append instead grows the buffer with another record's unread bytes
 * and, when a HandshakeHash has been set, feeds exactly those bytes into it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class InputRecord extends ByteArrayInputStream
{

    private HandshakeHash handshakeHash;

    byte contentType;

    ProtocolVersion protocolVersion;

    InputRecord()
    {
        super(new byte[0]);
    }

    void setHandshakeHash(HandshakeHash handshakeHash)
    {
        this.handshakeHash = handshakeHash;
    }

    // Reads one record as RecordOutputStream.sendRecord writes it: type, version, 16-bit length, fragment.
    void readRecord(InputStream s) throws IOException
    {
        DataInputStream in = new DataInputStream(s);
        byte header[] = new byte[5];
        in.readFully(header);
        contentType = header[0];
        protocolVersion = ProtocolVersion.valueOf(header[1], header[2]);
        // Both length bytes are masked so a byte of 0x80 or more reads unsigned: 0x01, 0x02 gives
        // 258, and the largest possible is 65535.
        byte fragment[] = new byte[(header[3] & 0xff) << 8 | header[4] & 0xff];
        in.readFully(fragment);
        // Swapping in the new array and resetting pos, mark and count discards anything left from
        // the previous record.
        buf = fragment;
        pos = 0;
        mark = 0;
        count = fragment.length;
    }

    public synchronized int read(byte b[], int off, int len)
    {
        // ByteArrayInputStream returns -1 at the end of the data even for a zero-length request;
        // this returns 0 instead.
        return len == 0 ? 0 : super.read(b, off, len);
    }

    // Moves the unread bytes of src to the end of this record, feeding them to the handshake hash.
    synchronized void append(InputRecord src)
    {
        int n = src.available();
        // Grows the array if needed so the unread bytes fit after count; src's position moves past
        // them.
        setSize(count + n);
        src.read(buf, count, n);
        // The hash is updated before count advances, because count still marks where the appended
        // bytes start.
        if (handshakeHash != null)
            handshakeHash.update(buf, count, n);
        count += n;
    }

    synchronized void clear()
    {
        pos = 0;
        mark = 0;
        count = 0;
    }

    /**
     * Only grows the array; a smaller size leaves it as it is.
     */
    synchronized void setSize(int size)
    {
        if (buf.length < size)
            buf = Arrays.copyOf(buf, size);
    }

    static String contentName(byte type)
    {
        switch (type) {
        case 20:
            return "change_cipher_spec";
        case 21:
            return "alert";
        case 22:
            return "handshake";
        case 23:
            return "application_data";
        default:
            // Unknown types print unsigned, so (byte) 0xff gives content_type_255.
            return "content_type_" + (type & 0xff);
        }
    }
}
