package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class HandshakeInputTest {

    // Sends the body as one handshake record and reads the record back.
    static InputRecord received(byte[] body) throws Exception {
        RecordOutputStream out = new RecordOutputStream((byte) 22);
        out.write(body, 0, body.length);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.sendRecord(wire, false, null);
        InputRecord record = new InputRecord();
        record.readRecord(new ByteArrayInputStream(wire.toByteArray()));
        assertEquals(22, record.contentType);
        return record;
    }

    static HandshakeInputStream input(byte[] body) throws Exception {
        HandshakeInputStream in = new HandshakeInputStream(null);
        in.setSource(received(body));
        return in;
    }

    @Test
    void readsFieldsOfReceivedRecordsAndHashesTheirBytes() throws Exception {
        byte[] first = {
            7, 1, 2, 1, 2, 3, (byte) 0x81, 2, 3, 4,   // 8, 16, 24 and 32-bit integers
            2, 'a', 'b', 0, 1, 'c', 0, 0, 0           // 8 and 16-bit vectors, an empty 24-bit one last
        };
        byte[] second = { 0, 0, 2, 'd', 'e' };
        HandshakeHash hash = new HandshakeHash("SHA-256");
        HandshakeInputStream in = new HandshakeInputStream(hash);
        in.setSource(received(first));
        assertEquals(first.length, in.available());
        assertEquals(7, in.readUnsignedByte());
        assertEquals(0x0102, in.readUnsignedShort());
        assertEquals(0x010203, in.readUnsignedInt24());
        assertEquals(0x81020304, in.readInt());
        in.mark(16);
        assertArrayEquals("ab".getBytes(), in.readVector8());
        in.reset();
        assertEquals(3, in.skip(3));
        assertArrayEquals("c".getBytes(), in.readVector16());
        assertArrayEquals(new byte[0], in.readVector24());
        assertEquals(0, in.available());

        in.clearInput();
        in.setBufferSize(64);
        in.setSource(received(second));
        assertArrayEquals("de".getBytes(), in.readVector24());

        MessageDigest expected = MessageDigest.getInstance("SHA-256");
        expected.update(first);
        assertArrayEquals(expected.digest(second), hash.getDigest());
    }

    @Test
    void parsesFindsMeasuresAndWritesBackAnExtensionBlock() throws Exception {
        byte[] block = {
            0, 51,
            0, 0, 0, 10, 0, 8, 0, 0, 5, 'h', 'o', 's', 't', '1',   // server_name
            0, 13, 0, 6, 0, 4, 4, 1, 5, 3,                         // signature_algorithms
            0, 10, 0, 6, 0, 4, 0, 23, 0, 24,                       // elliptic_curves
            0, 11, 0, 2, 1, 0,                                     // ec_point_formats
            0, 35, 0, 2, 'x', 'y',                                 // unknown: kept raw
            (byte) 0xff, 1, 0, 1, 0                                // renegotiation_info, empty
        };
        HelloExtensions extensions = new HelloExtensions(input(block));

        assertEquals(6, extensions.getExtensions().size());
        for (ExtensionType type : new ExtensionType[] { ExtensionType.SERVER_NAME, ExtensionType.SIGNATURE_ALGORITHMS,
                ExtensionType.ELLIPTIC_CURVES, ExtensionType.EC_POINT_FORMATS, ExtensionType.RENEGOTIATION_INFO }) {
            assertNotNull(extensions.findExtension(type), type.name);
        }
        assertEquals(35, extensions.getExtensions().get(4).type.id);
        assertEquals(block.length, extensions.encodedLength());

        RecordOutputStream out = new RecordOutputStream((byte) 22);
        extensions.writeExtensions(new HandshakeOutputStream(out));
        assertArrayEquals(block, Arrays.copyOfRange(out.toByteArray(), 5, out.size()));

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        extensions.printExtensions(new PrintStream(printed, true));
        assertTrue(printed.toString().contains("host1"), printed.toString());
        assertTrue(printed.toString().contains("[23, 24]"), printed.toString());

        extensions.addExtension(extensions.findExtension(ExtensionType.EC_POINT_FORMATS));
        assertEquals(block.length + 6, extensions.encodedLength());
    }

    @Test
    void refusesInputThatDoesNotAddUp() throws Exception {
        byte[] innerLengthDisagrees = { 0, 10, 0, 13, 0, 6, 0, 2, 4, 1, 5, 3 };
        assertThrows(SSLProtocolException.class, () -> new HelloExtensions(input(innerLengthDisagrees)));
        byte[] blockOverrun = { 0, 3, 0, 35, 0, 0 };
        assertThrows(SSLProtocolException.class, () -> new HelloExtensions(input(blockOverrun)));

        assertThrows(SSLException.class, () -> input(new byte[] { 0, 5, 1, 2 }).readVector16());
        HandshakeInputStream in = input(new byte[] { 1 });
        in.readUnsignedByte();
        assertThrows(SSLException.class, in::readUnsignedByte);
    }
}
