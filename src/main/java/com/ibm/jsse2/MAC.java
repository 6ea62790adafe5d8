package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

// The TLS record MAC: an HMAC over sequence number, type, version, length and fragment.
final class MAC {

    // For records sent before keys exist
    static final MAC NULL = new MAC();

    private final Mac mac;

    private final ProtocolVersion protocolVersion;

    private final SequenceNumber sequence = new SequenceNumber();

    private MAC() {
        mac = null;
        protocolVersion = null;
    }

    MAC(String algorithm, SecretKey key, ProtocolVersion protocolVersion)
            throws NoSuchAlgorithmException, InvalidKeyException {
        mac = Mac.getInstance(algorithm);
        mac.init(key);
        this.protocolVersion = protocolVersion;
    }

    int macLength() {
        return mac == null ? 0 : mac.getMacLength();
    }

    // keepSequence: compute without advancing the sequence number
    byte[] compute(byte type, byte[] buf, int offset, int len, boolean keepSequence) {
        mac.update(sequence.toBytes());
        mac.update(type);
        mac.update(protocolVersion.major);
        mac.update(protocolVersion.minor);
        mac.update((byte) (len >> 8));
        mac.update((byte) len);
        mac.update(buf, offset, len);
        if (!keepSequence) {
            sequence.increment();
        }
        return mac.doFinal();
    }
}
