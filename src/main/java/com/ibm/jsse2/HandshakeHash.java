/*
 * Wraps one MessageDigest that accumulates handshake bytes through update and can report a digest
 * of them mid-stream.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class HandshakeHash
{

    private final MessageDigest digest;

    HandshakeHash(String algorithm) throws NoSuchAlgorithmException
    {
        digest = MessageDigest.getInstance(algorithm);
    }

    void update(byte b[], int off, int len)
    {
        digest.update(b, off, len);
    }

    void reset()
    {
        digest.reset();
    }

    // The digest of the bytes so far; the running digest goes on.
    byte[] getDigest()
    {
        try {
            // Finishing a clone leaves the original digest's state untouched; a digest
            // implementation that cannot be cloned surfaces as IllegalStateException.
            return ((MessageDigest)digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
