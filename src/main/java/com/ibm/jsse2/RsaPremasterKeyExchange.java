/*
 * Builds and parses the RSA-encrypted premaster secret carried in the key-exchange handshake
 * message. When sending, the first constructor generates a fresh secret tagged with the maximum
 * version and wraps it under the peer's RSA public key. When receiving, the second constructor
 * reads and decrypts the bytes with the private key. It then hands them to selectPremasterSecret,
 * which swaps in a random 48-byte value whenever the result is unusable, and
 * generatePremasterSecret turns the chosen bytes into a SecretKey. Each crypto step tries the
 * primary factory first and falls back to the alternate one, and the version field then drives the
 * wire format used by getMessageLength and send.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

final class RsaPremasterKeyExchange extends HandshakeMessage {

    /**
     * Decides the framing in getMessageLength and send and is shown by print: set to the client
     * version when sending, and when receiving to the negotiated version, or to maxVersion when
     * the rollback check accepts it.
     */
    private ProtocolVersion version;

    /**
     * Result of either constructor, package-visible so the handshake can read it.
     */
    SecretKey premasterSecret;

    /**
     * RSA ciphertext as carried on the wire, without the 16-bit length prefix that TLS 1.0 and
     * later add in send.
     */
    private byte encryptedPremaster[];

    /**
     * Message texts looked up by index, filled once by the static initializer at class load.
     */
    private static final String[] strings;

    /**
     * Client side: rejects non-RSA keys up front, then generates and wraps the secret. The version
     * embedded in the secret comes from maxVersion, while the generator algorithm and the TLS 1.1
     * special case are chosen from clientVersion.
     */
    RsaPremasterKeyExchange(ProtocolVersion clientVersion,
        ProtocolVersion maxVersion, SecureRandom generator,
        PublicKey publicKey) throws IOException {
        if (!publicKey.getAlgorithm().equals(strings[4])) {
            throw new SSLKeyException(strings[9]);
        }
        version = clientVersion;
        byte major = maxVersion.major,
             minor = maxVersion.minor;

        // TLS 1.2 and later use a different generator algorithm name than earlier versions;
        // generatePremasterSecret makes the same choice.
        String algName =
            clientVersion.version >= ProtocolVersion.TLS12.version
                                ? strings[1]
                                : strings[5];

        Exception failover = null;

        try {
            KeyGenerator kg;
            // For TLS 1.1 the alternate generator is used even on the first attempt.
            if (clientVersion.version == ProtocolVersion.TLS11.version) {
                kg = CipherFactory.getAlternateKeyGenerator(algName);
            } else {
                kg = CipherFactory.getKeyGenerator(algName);
            }

            TlsRsaPremasterSecretParameterSpec premasterParms =
                new TlsRsaPremasterSecretParameterSpec(major, minor);
            kg.init(premasterParms, generator);
            premasterSecret = kg.generateKey();

            Cipher cipher = CipherFactory.getCipher(strings[8]);
            cipher.init(Cipher.WRAP_MODE, publicKey, generator);
            if (debug != null && Debug.isOn(strings[2])) {
                System.out.println(strings[6] + cipher.getProvider());
            }
            encryptedPremaster = cipher.wrap(premasterSecret);
        } catch (RuntimeException | GeneralSecurityException e) {
            // Kept instead of thrown so the alternate path below gets a chance; if that also
            // fails, this first error becomes the reported cause.
            failover = e;
        }

        if (failover == null) {
            return;
        }

        // Retry with the alternate key generator and cipher
        try {
            // A secret that was already generated is reused, so only the wrapping is retried when
            // the first failure came from the cipher.
            if (premasterSecret == null) {
                if (debug != null && Debug.isOn(strings[2])) {
                    System.out.println(strings[7]);
                }
                KeyGenerator kg = CipherFactory.getAlternateKeyGenerator(algName);
                TlsRsaPremasterSecretParameterSpec premasterParms =
                    new TlsRsaPremasterSecretParameterSpec(major, minor);
                kg.init(premasterParms, generator);
                premasterSecret = kg.generateKey();
            }

            if (debug != null && Debug.isOn(strings[2])) {
                System.out.println(strings[3]);
            }
            Cipher cipher = CipherFactory.getAlternateCipher(strings[8]);
            cipher.init(Cipher.WRAP_MODE, publicKey, generator);
            if (debug != null && Debug.isOn(strings[2])) {
                System.out.println(strings[6] + cipher.getProvider());
            }
            encryptedPremaster = cipher.wrap(premasterSecret);
        } catch (Exception e) {
            // The retry's own exception is dropped; the cause attached is the first failure.
            SSLKeyException ske
                = new SSLKeyException(strings[0]);
            ske.initCause(failover);
            throw ske;
        }
    }

    /**
     * Server side: reads the ciphertext and decrypts it. The RSA check here ignores case, unlike
     * the client constructor, and the framing is chosen from maxProtocolVersion.
     */
    RsaPremasterKeyExchange(ProtocolVersion maxProtocolVersion,
            ProtocolVersion protocolVersion, SecureRandom rand,
            HandshakeInputStream input, int messageSize,
            PrivateKey privateKey)
            throws IOException {
        if (!privateKey.getAlgorithm().equalsIgnoreCase(strings[4])) {
            throw new
                SSLKeyException(strings[13]);
        }

        // TLS 1.0 and later prefix the ciphertext with a 2-byte length; SSL 3.0 sends it bare, so
        // the whole message body is read and a short read is a protocol error.
        if (maxProtocolVersion.version >= ProtocolVersion.TLS10.version) {
            encryptedPremaster = input.readVector16();
        } else {
            encryptedPremaster = new byte[messageSize];
            if (input.read(encryptedPremaster) != messageSize) {
                throw new SSLProtocolException(strings[17]);
            }
        }

        Exception failover = null;
        byte[] encoded = null;

        try {
            Cipher cipher = CipherFactory.getCipher(strings[8]);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            if (debug != null && Debug.isOn(strings[2])) {
                System.out.println(strings[15] +
                        cipher.getProvider());
            }
            encoded = cipher.doFinal(encryptedPremaster);
        } catch (BadPaddingException bpe) {
            // Bad padding is not thrown: it is recorded, and selectPremasterSecret then continues
            // with a random secret, so this constructor finishes the same way as after a good
            // decrypt.
            failover = bpe;
        } catch (IllegalBlockSizeException ibse) {
            // A ciphertext of the wrong size for the key is reported as a protocol error instead.
            throw new SSLProtocolException(strings[16]);
        } catch (Exception e) {
            if (debug != null && Debug.isOn(strings[2])) {
                System.out.println(strings[14]);
                e.printStackTrace(System.out);
            }
            // Any other failure, such as a missing cipher, is treated as an internal error and not
            // as bad peer input.
            throw new RuntimeException(strings[12], e);
        }

        premasterSecret = selectPremasterSecret(maxProtocolVersion,
            protocolVersion, rand, encoded, failover);
    }

    /**
     * Picks the bytes to turn into the premaster key: the decrypted bytes if they are 48 long and
     * carry an acceptable version, otherwise 48 fresh random bytes.
     */
    private SecretKey selectPremasterSecret(ProtocolVersion maxVersion,
            ProtocolVersion pvt,
            SecureRandom r, byte[] encoded, Exception failover) {
        version = pvt;

        if (r == null) {
            r = CipherFactory.getSecureRandom();
        }
        // Random replacement secret, used when the decrypted one is unusable
        byte[] randomSecret = new byte[48];
        // Random bytes are drawn on every call, whether or not they end up used.
        r.nextBytes(randomSecret);

        if (failover != null || encoded == null) {
            if (debug != null && Debug.isOn(strings[2])) {
                if (failover != null) {
                    System.out.println(strings[19]);
                    failover.printStackTrace(System.out);
                }
            }
            encoded = randomSecret;
        } else if (encoded.length != 48) {
            if (debug != null && Debug.isOn(strings[2])) {
                System.out.println(strings[20] + encoded.length);
            }
            encoded = randomSecret;
        } else if ((pvt.major != encoded[0])
                          || (pvt.minor != encoded[1])) {
            // Version bytes must match the negotiated version, with one exception for TLS 1.0 and
            // older. Example: negotiated TLS 1.0 (3,1) with maxVersion TLS 1.2 (3,3), and the
            // secret starts 3,3: accepted, and version becomes maxVersion; had it started 3,2 it
            // would be replaced by random bytes.
            if ((pvt.version <= ProtocolVersion.TLS10.version)
                    && (maxVersion.major == encoded[0])
                    && (maxVersion.minor == encoded[1])) {
                version = maxVersion;
            } else {
                if (debug != null && Debug.isOn(strings[2])) {
                    System.out.println(strings[18] +
                                       pvt +
                                       strings[21] +
                                       (ProtocolVersion.valueOf(encoded[0], encoded[1])));
                }
                encoded = randomSecret;
            }
        }

        // The key is always built with pvt's version bytes, even when version was set to
        // maxVersion above.
        return generatePremasterSecret(pvt, encoded, r);
    }

    /**
     * Turns 48 raw bytes into a SecretKey through the TLS premaster spec. It tries the primary
     * generator first (the alternate for TLS 1.1), and only an invalid-parameter error leads to a
     * second try with the alternate generator.
     */
    private static SecretKey generatePremasterSecret(
            ProtocolVersion pvt, byte[] encoded, SecureRandom r) {

        if (debug != null && Debug.isOn(strings[2])) {
            System.out.println(strings[10]);
        }

        String algName = ((pvt.version >= ProtocolVersion.TLS12.version)
                             ? strings[1] : strings[5]);

        GeneralSecurityException ikse = null;

        try {
            KeyGenerator kg;
            if (pvt.version == ProtocolVersion.TLS11.version) {
                kg = CipherFactory.getAlternateKeyGenerator(algName);
            } else {
                kg = CipherFactory.getKeyGenerator(algName);
            }

            TlsRsaPremasterSecretParameterSpec premasterParms =
                new TlsRsaPremasterSecretParameterSpec(
                    pvt.major, pvt.minor, encoded);
            kg.init(premasterParms, r);
            return kg.generateKey();
        } catch (InvalidAlgorithmParameterException iape) {
            ikse = iape;
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is not retried and fails at once.
            if (debug != null && Debug.isOn(strings[2])) {
                System.out.println(strings[11]);
                e.printStackTrace(System.out);
            }
            throw new RuntimeException(strings[12], e);
        }

        try {
            if (debug != null && Debug.isOn(strings[2])) {
                System.out.println(strings[7]);
            }
            KeyGenerator kg = CipherFactory.getAlternateKeyGenerator(algName);
            TlsRsaPremasterSecretParameterSpec premasterParms =
                new TlsRsaPremasterSecretParameterSpec(
                    pvt.major, pvt.minor, encoded);
            kg.init(premasterParms, r);
            return kg.generateKey();
        } catch (Exception e) {
            if (debug != null && Debug.isOn(strings[2])) {
                System.out.println(strings[11]);
                ikse.printStackTrace(System.out);
            }
            // The reported cause is the first invalid-parameter error, not the retry's exception.
            throw new RuntimeException(strings[12], ikse);
        }
    }

    @Override
    int getMessageType() {
        // 16 is the TLS handshake type for a client key exchange.
        return 16;
    }

    @Override
    int getMessageLength() {
        int len;
        // Example: a 2048-bit RSA key gives a 256-byte ciphertext, so 258 bytes with the length
        // prefix and 256 without.
        if (version.version >= ProtocolVersion.TLS10.version) {
            len = 2 + encryptedPremaster.length;
        } else {
            len = encryptedPremaster.length;
        }

        return len;
    }

    @Override
    void send(HandshakeOutputStream s) throws IOException {
        // Must agree with getMessageLength: a length-prefixed vector for TLS 1.0 and later, raw
        // bytes otherwise.
        if (version.version >= ProtocolVersion.TLS10.version) {
            s.putBytes16(encryptedPremaster);
        } else {
            s.write(encryptedPremaster);
        }
    }

    @Override
    void print(PrintStream s) throws IOException {
        s.println(strings[22] + version);
    }

    private static final int[] t_masks = {
        93, 116, 96, 20, 87,
    };

    // Decodes the message strings with a repeating XOR key
    static {
        String[] t_words = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
        };
        for (int ii = 0; ii < t_words.length; ii += 1) {
            char[] primary = t_words[ii].toCharArray();
            for (int jj = 0; jj < primary.length; jj += 1) {
                primary[jj] ^= t_masks[jj % t_masks.length];
            }
            // Interned so equal texts share one instance.
            t_words[ii] = new String(primary).intern();
        }
        strings = t_words;
    }
}
