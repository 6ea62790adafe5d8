package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.net.ssl.SSLKeyException;

import org.junit.jupiter.api.Test;

class RsaPremasterKeyExchangeTest {

    @Test
    void refusesAKeyThatIsNotAnRsaKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair ec = generator.generateKeyPair();
        SecureRandom random = new SecureRandom();

        assertThrows(SSLKeyException.class, () -> new RsaPremasterKeyExchange(
                ProtocolVersion.TLS12, ProtocolVersion.TLS12, random, ec.getPublic()));
        assertThrows(SSLKeyException.class, () -> new RsaPremasterKeyExchange(
                ProtocolVersion.TLS12, ProtocolVersion.TLS12, random, new HandshakeInputStream(null), 0, ec.getPrivate()));
    }
}
