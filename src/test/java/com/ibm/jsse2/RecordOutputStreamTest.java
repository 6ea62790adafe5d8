package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordOutputStreamTest {

    @Test
    void sendsAProtectedApplicationDataRecord() throws Exception {
        SecretKey macKey = new SecretKeySpec(new byte[32], "HmacSHA256");
        SecretKey aes = new SecretKeySpec(new byte[16], "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        byte[] payload = "application data".getBytes(StandardCharsets.US_ASCII);

        RecordOutputStream out = new RecordOutputStream((byte) 23);
        out.write(payload, 0, payload.length);
        out.writeEncrypted(new MAC("HmacSHA256", macKey, ProtocolVersion.TLS12));
        out.encryptPayload(RecordCipher.create(ProtocolVersion.TLS12, CipherSuites.AES_CBC, aes, iv, null, true));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.sendRecord(wire, false, null);

        InputRecord record = new InputRecord();
        record.readRecord(new ByteArrayInputStream(wire.toByteArray()));
        assertEquals(23, record.contentType);
        assertEquals(ProtocolVersion.TLS12, record.protocolVersion);
        byte[] fragment = new byte[record.available()];
        record.read(fragment, 0, fragment.length);
        RecordCipher decrypter = RecordCipher.create(ProtocolVersion.TLS12, CipherSuites.AES_CBC, aes, iv, null, false);
        int length = decrypter.decrypt(fragment, 0, fragment.length, 32, (byte) 23);

        assertEquals(payload.length + 32, length);
        assertArrayEquals(payload, Arrays.copyOf(fragment, payload.length));
        byte[] expectedMac = new MAC("HmacSHA256", macKey, ProtocolVersion.TLS12)
                .compute((byte) 23, payload, 0, payload.length, false);
        assertArrayEquals(expectedMac, Arrays.copyOfRange(fragment, payload.length, length));
    }

    @Test
    void hashesExactlyTheHandshakeBytes() throws Exception {
        byte[] body = { 20, 0, 0, 3, 1, 2, 3, 14, 0, 0, 0 };
        HandshakeHash hash = new HandshakeHash("SHA-256");
        RecordOutputStream out = new RecordOutputStream((byte) 22);
        out.setSink(hash);
        out.write(body, 0, 7);
        out.flushPending();
        out.write(body, 7, 4);
        out.writeEncrypted(MAC.NULL);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.sendRecord(wire, false, null);

        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(body), hash.getDigest());
        assertArrayEquals(new byte[] { 22, 3, 3, 0, 11 }, Arrays.copyOf(wire.toByteArray(), 5));
        assertArrayEquals(body, Arrays.copyOfRange(wire.toByteArray(), 5, wire.size()));
    }

    @Test
    void sendsThePendingRecordAheadOfTheNext() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        RecordOutputStream handshake = new RecordOutputStream((byte) 22);
        handshake.write(new byte[] { 14, 0, 0, 0 }, 0, 4);
        handshake.sendRecord(wire, true, pending);
        assertEquals(0, wire.size());
        RecordOutputStream changeCipherSpec = new RecordOutputStream((byte) 20);
        changeCipherSpec.write(1);
        changeCipherSpec.sendRecord(wire, false, pending);

        assertArrayEquals(new byte[] { 22, 3, 3, 0, 4, 14, 0, 0, 0, 20, 3, 3, 0, 1, 1 }, wire.toByteArray());
        assertEquals(0, pending.size());
    }

    @Test
    void rewritesAFirstClientHelloAsAnSsl20Hello() throws Exception {
        byte[] random = new byte[32];
        Arrays.fill(random, (byte) 0x5A);
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        hello.write(new byte[] { 1, 0, 0, 43, 3, 1 });
        hello.write(random);
        hello.write(new byte[] { 0, 0, 4, 0, 0x0A, 0, 0x2F, 1, 0 });
        HandshakeHash hash = new HandshakeHash("SHA-256");
        RecordOutputStream out = new RecordOutputStream((byte) 22);
        out.setSink(hash);
        out.setNegotiatedVersion(ProtocolVersion.SSL20_HELLO);
        out.write(hello.toByteArray(), 0, hello.size());
        out.flushPending();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.sendRecord(wire, false, null);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] { (byte) 0x80, 50, 1, 3, 1, 0, 9, 0, 0, 0, 32,
            0, 0, 0x0A, 7, 0, (byte) 0xC0,   // 3DES suite and its SSL 2.0 cipher kind
            0, 0, 0x2F });
        expected.write(random);
        assertArrayEquals(expected.toByteArray(), wire.toByteArray());
        MessageDigest restarted = MessageDigest.getInstance("SHA-256");
        restarted.update(expected.toByteArray(), 2, expected.size() - 2);
        assertArrayEquals(restarted.digest(), hash.getDigest());
    }
}
