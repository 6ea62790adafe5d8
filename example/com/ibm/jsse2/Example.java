/*
 * Runs one round trip through the record layer in a single process. An encoded hello extension
 * block is written as a handshake record into a byte buffer, then read back as a record and parsed
 * and printed as extensions. Then an application data text is MACed, encrypted and sent into the
 * same buffer, stripped of its header and decrypted again.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Does the caller's part: a hello extension block sent and parsed, then an application data record
// protected and recovered.
public class Example {

    public static void main(String[] args) throws Exception {
        // The leading 0, 25 is the block's 16-bit length: server_name takes 4 + 10 = 14 bytes,
        // ec_point_formats 4 + 2 = 6 and renegotiation_info 4 + 1 = 5, which sum to 25.
        byte[] extensionBlock = {
            0, 25,
            0, 0, 0, 10, 0, 8, 0, 0, 5, 'h', 'o', 's', 't', '1',   // server_name host1
            0, 11, 0, 2, 1, 0,                                     // ec_point_formats: uncompressed
            (byte) 0xff, 1, 0, 1, 0                                // renegotiation_info: empty
        };
        HandshakeHash hash = new HandshakeHash("SHA-256");
        RecordOutputStream handshake = new RecordOutputStream((byte) 22);
        handshake.setSink(hash);
        handshake.write(extensionBlock, 0, extensionBlock.length);
        handshake.flushPending();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        handshake.sendRecord(wire, false, null);

        InputRecord record = new InputRecord();
        record.readRecord(new ByteArrayInputStream(wire.toByteArray()));
        // The reader gets a HandshakeHash of its own rather than the sender's.
        HandshakeInputStream input = new HandshakeInputStream(new HandshakeHash("SHA-256"));
        input.setSource(record);
        new HelloExtensions(input).printExtensions(System.out);

        SecretKeySpec macKey = new SecretKeySpec(new byte[32], "HmacSHA256");
        SecretKeySpec aesKey = new SecretKeySpec(new byte[16], "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        RecordOutputStream data = new RecordOutputStream((byte) 23);
        byte[] text = "hello, record layer".getBytes(StandardCharsets.UTF_8);
        data.write(text, 0, text.length);
        MAC mac = new MAC("HmacSHA256", macKey, ProtocolVersion.TLS12);
        data.writeEncrypted(mac);
        data.encryptPayload(RecordCipher.create(ProtocolVersion.TLS12, CipherSuites.AES_CBC, aesKey, iv, null, true));
        // Emptying the buffer makes the data record start at offset 0, which the header skip below
        // relies on.
        wire.reset();
        data.sendRecord(wire, false, null);

        // Drops the 5-byte header (type, two version bytes, 16-bit length) to leave only the
        // protected fragment.
        byte[] fragment = Arrays.copyOfRange(wire.toByteArray(), 5, wire.size());
        // Uses the same key and IV as the encrypting cipher, with the final flag false.
        RecordCipher decrypter = RecordCipher.create(ProtocolVersion.TLS12, CipherSuites.AES_CBC, aesKey, iv, null, false);
        // The returned length still includes the MAC, so the text is that length minus 32 bytes,
        // the HmacSHA256 output size.
        int length = decrypter.decrypt(fragment, 0, fragment.length, mac.macLength(), (byte) 23);
        System.out.println("recovered: " + new String(fragment, 0, length - mac.macLength(), StandardCharsets.UTF_8));
    }
}
