/*
 * Builds one outgoing record in the inherited byte buffer, with the first five bytes reserved for
 * a header that sendRecord fills in only at send time. For handshake records, bytes written since
 * the last flush are passed to a HandshakeHash sink by flushPending, tracked by flushedCount.
 * encryptPayload replaces the payload with cipher output. sendRecord writes the header, may
 * rewrite a first ClientHello into SSLv2 format, merges pending bytes and resets the buffer for
 * the next record.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class RecordOutputStream extends ByteArrayOutputStream implements Record
{
    /**
     * TLS content type, written to header byte 0; 20, 21 and 22 are change_cipher_spec, alert and
     * handshake.
     */
    protected byte contentType;

    private HandshakeHash sink;

    private boolean firstRecord;

    /**
     * Index in buf up to which payload has been passed to the sink. It starts at 5, so the header
     * bytes are not hashed.
     */
    private int flushedCount;

    ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;

    /**
     * Compared only against SSL20_HELLO, to decide whether the first hello goes out in SSLv2
     * format.
     */
    private ProtocolVersion negotiatedVersion = ProtocolVersion.DEFAULT_HELLO;

    RecordOutputStream(byte type)
    {
        this(type, initialCapacityFor(type));
    }

    RecordOutputStream(byte type, int capacity)
    {
        super(capacity);

        firstRecord = true;

        // initialize the stream
        count = 5;

        contentType = type;
        flushedCount = count;
    }

    /**
     * Change-cipher-spec and alert records get a small buffer, and every other type gets room for
     * a full 16384-byte fragment plus extra.
     */
    private static int initialCapacityFor(byte type)
    {
        if (type == 20 || type == 21)
            return 17 + 522;
        else
            return 16384 + 537;
    }

    synchronized void setProtocolVersion(ProtocolVersion v)
    {
        protocolVersion = v;
    }

    /**
     * Only used for the SSLv2Hello workaround.
     */
    synchronized void setNegotiatedVersion(ProtocolVersion v)
    {
        negotiatedVersion = v;
    }

    /**
     * Keeps the five header bytes reserved and moves flushedCount along, so bytes already sent are
     * not hashed again.
     */
    public synchronized void reset()
    {
        super.reset();
        count = 5;
        flushedCount = count;
    }

    void setSink(HandshakeHash sink)
    {
        assert contentType == 22;

        this.sink = sink;
    }

    void flushPending()
    {
        int length = count - flushedCount;
        if (length > 0) {
            writeToSink(buf, flushedCount, length);
            flushedCount = count;
        }
    }

    /**
     * Optionally hex-dumps the bytes, then hashes them; setting flushedCount to count marks
     * everything written so far as hashed.
     */
    private void writeToSink(byte bytes[], int offset, int length)
    {

        if (debug != null && Debug.isOn(strings[6])) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();

                System.out.println(strings[7] + length);
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                encoder.encodeBuffer(new ByteArrayInputStream(bytes, offset, length), bs);
                System.out.println(bs.toString(strings[8]));
            } catch (IOException ioex) {
            }
        }

        sink.update(bytes, offset, length);
        flushedCount = count;
    }

    boolean hasNoPayload()
    {
        return count == 5;
    }

    boolean isAlert(byte description)
    {
        // Needs at least two payload bytes: buf[5] is the alert level and buf[6] the description.
        return count > 6 && contentType == 21 && buf[6] == description;
    }

    void writeEncrypted(MAC cipher) throws IOException
    {
        // Pending handshake bytes are hashed first, so the MAC appended next stays out of the
        // hash. The MAC covers buf[5..count) under the current content type.
        if (contentType == 22)
            flushPending();

        if (cipher.macLength() != 0)
            write(cipher.compute(contentType, buf, 5, count - 5, false));
    }

    void encryptPayload(RecordCipher cipher)
    {
        int len = count - 5;
        // Encrypts in place from offset 5; count moves to 5 plus whatever length the cipher
        // returns.
        count = 5 + cipher.encrypt(buf, 5, len, contentType);
    }

    final int remainingCapacity()
    {
        // Payload space left within a 16384-byte fragment, counted from the end of the header.
        return (16384 - (count - 5));
    }

    private void ensureCapacity(int maxNeededCapacity)
    {
        if (maxNeededCapacity > buf.length)
            buf = Arrays.copyOf(buf, maxNeededCapacity);
    }

    final byte getContentType()
    {
        return contentType;
    }

    void sendRecord(OutputStream sock, boolean atHandshake, ByteArrayOutputStream pending)
        throws IOException
    {
        // A header-only record is not sent.
        if (count == 5)
            return;

        int len = count - 5;
        if (len < 0)
            throw new SSLException(strings[5] + len);

        if (debug != null && (Debug.isOn(strings[4]) || Debug.isOn(strings[2]))) {
            if (Debug.isOn(strings[4]) || getContentType() == 20)
                System.out.println(Thread.currentThread().getName() + strings[1] + protocolVersion + " " + InputRecord.contentName(getContentType()) + strings[3] + len);
        }

        // len includes the 4-byte handshake message header, so hello receives just the ClientHello
        // body starting at buf[9].
        if (firstRecord && isClientHello()) {
            byte[] hello = new byte[len - 4];
            System.arraycopy(buf, 9, hello, 0, hello.length);

            writeV2ClientHello(hello);

            // After the rewrite the hash is reset and refilled from buf[2], so it covers the SSLv2
            // message without its two-byte length header.
            sink.reset();

            flushedCount = 2;
            flushPending();
            if (debug != null && Debug.isOn(strings[4]))
                System.out.println(Thread.currentThread().getName() + strings[0] + strings[3] + (count - 2));
        } else {
            // Standard five-byte header of type, version and big-endian payload length; len 300
            // gives 0x01 0x2C.
            buf[0] = contentType;
            buf[1] = protocolVersion.major;
            buf[2] = protocolVersion.minor;
            buf[3] = (byte)(len >> 8);
            buf[4] = (byte)len;
        }

        firstRecord = false;

        // During a handshake the record is queued in pending instead of being sent; a later
        // non-handshake send puts that queue in front, so both go out in one write.
        if (atHandshake) {
            writeRecordTo(pending, buf, 0, count, 0);
        } else {
            int offset = 0;
            // Shifts this record right by the pending size and copies the queued bytes in front.
            // offset is passed as toDump so the hex dump shows only this record.
            if (pending != null && pending.size() > 0) {
                offset = pending.size();
                ensureCapacity(offset + count);
                System.arraycopy(buf, 0, buf, offset, count);
                System.arraycopy(pending.toByteArray(), 0, buf, 0, offset);
                count = count + offset;
                pending.reset();
            }
            writeRecordTo(sock, buf, 0, count, offset);
        }

        // firstRecord is already false, so the SSLv2 rewrite can happen only on the first record
        // sent.
        reset();
    }

    void writeRecordTo(OutputStream sock, byte[] byteArray, int offset, int byteArrayCount, int toDump)
        throws IOException
    {
        sock.write(byteArray, offset, byteArrayCount);
        sock.flush();

        if (debug != null && Debug.isOn(strings[9])) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                ByteBuffer fragment = ByteBuffer.wrap(byteArray, offset + toDump, byteArrayCount - toDump);
                System.out.println(strings[10] + fragment.remaining());
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                encoder.encodeBuffer(fragment, bs);
                System.out.println(bs.toString(strings[8]));
            } catch (IOException ioex) {
            }
        }
    }

    private boolean isClientHello()
    {
        // buf[5] == 1 marks a ClientHello. buf[43] is its session ID length byte (9 header bytes,
        // 2 version bytes, 32 random bytes), so only hellos without a session ID are rewritten.
        return firstRecord && negotiatedVersion == ProtocolVersion.SSL20_HELLO && contentType == 22 && buf[5] == 1 && buf[43] == 0;
    }

    // Re-encodes the buffered hello body as an SSLv2-format hello record.
    private void writeV2ClientHello(byte[] hello) throws SSLException
    {
        // hello[0..1] is the version, hello[2..33] the random and hello[34] the session ID length.
        // pos skips the session ID to the 16-bit suite-list length, which is halved to give a
        // suite count.
        int pos = 34;
        pos += 1 + hello[pos];
        int suiteCount = (((hello[pos] & 0xff) << 8) + (hello[pos + 1] & 0xff)) / 2;
        pos += 2;
        int specLength = 0;
        // Suites are written from offset 11, after the SSLv2 header fields filled in below.
        count = 11;
        for (int n = 0; n < suiteCount; n++)
            specLength += writeCipherSuite(hello[pos++], hello[pos++]);

        buf[2] = 1;
        buf[3] = hello[0];
        buf[4] = hello[1];
        buf[5] = (byte)(specLength >>> 8);
        buf[6] = (byte)specLength;
        buf[7] = 0;
        buf[8] = 0;
        buf[9] = 0;
        buf[10] = 32;

        // The 32-byte random becomes the challenge. count then drops by 2 so the length excludes
        // its own header: 2 unmapped suites give 6 spec bytes, count 11+6+32 = 49, length 47,
        // header 0x80 0x2F, and count back at 49.
        System.arraycopy(hello, 2, buf, count, 32);
        count += 32;
        count -= 2;

        buf[0] = (byte)(count >>> 8);
        // The high bit marks a two-byte SSLv2 length header.
        buf[0] |= (byte)0x80;
        buf[1] = (byte)count;
        count += 2;
    }

    // Writes one suite as a 3-byte entry, plus a mapped entry where the tables have one; returns the bytes written.
    private int writeCipherSuite(byte byte0, byte byte1)
    {
        buf[count++] = 0;
        buf[count++] = byte0;
        buf[count++] = byte1;
        // Second bytes 0 to 10 with a table entry also get a second 3-byte entry built from the
        // two tables; every other suite gets only the zero-prefixed 3-byte form.
        if ((0xff & byte1) <= 10 && v2CipherKinds[byte1] != -1) {
            buf[count++] = (byte)v2CipherKinds[byte1];
            buf[count++] = 0;
            buf[count++] = (byte)v2CipherKeyBits[byte1];
            return 6;
        } else
            return 3;
    }
    
    private static final int v2CipherKinds[] = { -1, -1, -1, 2, 1, -1, 4, -1, -1, 6, 7 };
    private static final int v2CipherKeyBits[] = { -1, -1, -1, 0x80, 0x80, -1, 0x80, -1, -1, 0x40, 0xC0 };
    
    private static final String[] strings = {
        /*   0 */ decodeString(decodeChars("")),
        /*   1 */ decodeString(decodeChars("")),
        /*   2 */ decodeString(decodeChars("")),
        /*   3 */ decodeString(decodeChars("")),
        /*   4 */ decodeString(decodeChars("")),
        /*   5 */ decodeString(decodeChars("")),
        /*   6 */ decodeString(decodeChars("")),
        /*   7 */ decodeString(decodeChars("")),
        /*   8 */ decodeString(decodeChars("")),
        /*   9 */ decodeString(decodeChars("")),
        /*  10 */ decodeString(decodeChars(""))
    };

    static final Debug debug = Debug.getInstance(decodeString(decodeChars("")));
    
    private static char[] decodeChars(String s) {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] = (char)(ac[0] ^ 0x5D);
        return ac;
    }

    
    /**
     * XORs each character with one of five key characters, chosen by index modulo 5, and interns
     * the result.
     */
    private static String decodeString(char ac[]) {
        char c = (char)(0 ^ 0x48);
        char c1 = (char)(0 ^ 0x3e);
        char c2 = (char)(0 ^ 0x26);
        char c3 = (char)(0 ^ 0x3b);
        char c4 = (char)(0 ^ 0x5d);
        for(int j = 0; j < ac.length; j++) {
            
            ac[j] = (char)(ac[j] ^ (j % 5 == 0 ? c : j % 5 == 1 ? c1 : j % 5 == 2 ? c2 : j % 5 == 3 ? c3 : c4));
            
        }

        return (new String(ac)).intern();
    }
}
