/*
 * Gets ciphers, key generators and SecureRandom instances from the installed JCA providers. The
 * plain getters take whatever the JCA picks by provider preference. The alternate getters instead
 * walk the provider list from its last entry toward its first through one shared loop, with a
 * small Lookup callback supplying the getInstance call for each kind of object.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

// The one place that asks the installed JCA providers for ciphers, key generators and randomness.
final class CipherFactory {

    /**
     * One getInstance call against a given provider, so the backward search is written once for
     * both ciphers and key generators.
     */
    private interface Lookup<T> {
        T from(Provider provider) throws GeneralSecurityException;
    }

    private CipherFactory() {
    }

    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    // The same transformation from the least-preferred installed provider that offers it.
    static Cipher getAlternateCipher(final String transformation)
            throws NoSuchAlgorithmException {
        return fromLeastPreferred(transformation, new Lookup<Cipher>() {
            public Cipher from(Provider provider) throws GeneralSecurityException {
                return Cipher.getInstance(transformation, provider);
            }
        });
    }

    static KeyGenerator getKeyGenerator(String algorithm)
            throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm);
    }

    static KeyGenerator getAlternateKeyGenerator(final String algorithm)
            throws NoSuchAlgorithmException {
        return fromLeastPreferred(algorithm, new Lookup<KeyGenerator>() {
            public KeyGenerator from(Provider provider) throws GeneralSecurityException {
                return KeyGenerator.getInstance(algorithm, provider);
            }
        });
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    /**
     * Security.getProviders lists providers most preferred first, so the loop runs from the end. A
     * GeneralSecurityException from one provider just moves on to the next, and
     * NoSuchAlgorithmException is thrown only when none succeeds or none is installed. When a
     * single provider offers the algorithm, the result comes from the same provider the plain
     * getter would use.
     */
    private static <T> T fromLeastPreferred(String algorithm, Lookup<T> lookup)
            throws NoSuchAlgorithmException {
        Provider[] providers = Security.getProviders();
        for (int i = providers.length - 1; i >= 0; i--) {
            try {
                return lookup.from(providers[i]);
            } catch (GeneralSecurityException e) {
                // not offered by this provider
            }
        }
        throw new NoSuchAlgorithmException(algorithm + " is offered by no installed provider");
    }
}
