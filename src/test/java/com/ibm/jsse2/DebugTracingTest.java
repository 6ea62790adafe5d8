/*
 * Checks that Debug follows the javax.net.debug property. One test sends an encrypted handshake
 * record with every option on and looks for trace text on standard output. The other switches the
 * property between values and asks Debug directly. Each test restores what it changed in a finally
 * block.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

// Runs in a JVM of its own (surefire's reuseForks=false), so the property is set before the classes load.
class DebugTracingTest {

    static {
        System.setProperty("javax.net.debug", "all");
    }

    @Test
    void tracesRecordsWhenTheDebugPropertyAsksForIt() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream traced = new ByteArrayOutputStream();
        // Trace output goes to System.out, so it is captured here with autoflush on.
        System.setOut(new PrintStream(traced, true));
        try {
            RecordOutputStream out = new RecordOutputStream((byte) 22);
            out.setSink(new HandshakeHash("SHA-256"));
            out.write(new byte[] { 14, 0, 0, 0 }, 0, 4);
            out.writeEncrypted(MAC.NULL);
            out.encryptPayload(RecordCipher.create(ProtocolVersion.TLS12, CipherSuites.AES_CBC,
                    new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]), null, true));
            out.sendRecord(new ByteArrayOutputStream(), false, null);
        } finally {
            // Restored even when sending throws, so later output is not lost into the capture
            // buffer.
            System.setOut(stdout);
        }
        // the labels are blank hidden strings: the record's lengths are printed bare
        assertTrue(traced.toString().contains("handshake32"), traced.toString());
    }

    @Test
    void namesOptionsByTheProperty() {
        try {
            // Debug.isOn reads the property on each call, so a change here takes effect at once;
            // ssl,record splits into ssl and record.
            System.setProperty("javax.net.debug", "ssl,record");
            assertNotNull(Debug.getInstance("record"));
            assertNull(Debug.getInstance("handshake"));
            assertFalse(Debug.isOn("handshake"));
            // An empty value counts as unset.
            System.setProperty("javax.net.debug", "");
            assertNull(Debug.getInstance("ssl"));
            System.clearProperty("javax.net.debug");
            assertFalse(Debug.isOn("ssl"));
        } finally {
            // Puts back the value the static block set, so the rest of this JVM runs with every
            // option on again.
            System.setProperty("javax.net.debug", "all");
        }
        // all matches any option name.
        assertTrue(Debug.isOn("anything"));
    }
}
