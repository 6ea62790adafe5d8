/*
 * Checks that an X509 certificate's key usage, extended key usage and extension contents suit the
 * one usage fixed when the checker is made through create. validate compares that usage against
 * entries of the decodedStrings table and hands off to one of four private validators. Each
 * validator reads the key usage bits, then the extended key usage list, and on some paths asks
 * CertExtensionChecker about one extension OID. The first mismatch throws CertValidationException
 * carrying a message from the table. All OID and message strings are built at class load by
 * decodeString over toXorChars, and an instance holds only two final strings, so it can be reused
 * across certificates.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertUsageChecker {

    /**
     * Each OID constant is decoded once during static initialization; these fields are set in
     * textual order, before the decodedStrings block below.
     */
    private static final String handledExtensionOid = decodeString(toXorChars(""));
    private static final String namedTypeEkuOid = decodeString(toXorChars(""));
    private static final String signatureEkuOid = decodeString(toXorChars(""));
    private static final String commonSignatureEkuOid = decodeString(toXorChars(""));
    private static final String requiredEkuOid = decodeString(toXorChars(""));
    private static final String anyExtendedKeyUsageOid = decodeString(toXorChars(""));
    private static final String namedTypeFallbackEkuOid = decodeString(toXorChars(""));
    private static final String namedTypeAlternateEkuOid = decodeString(toXorChars(""));
    private static final String spareOid = decodeString(toXorChars(""));
    private static final String signatureExtensionOid = decodeString(toXorChars(""));
    private static final String namedTypeExtensionOid = decodeString(toXorChars(""));
    private static final String commonSignatureExtensionOid = decodeString(toXorChars(""));

    /**
     * Certificate type names for validateNamedCertType; a name found here requires the digital
     * signature key usage bit.
     */
    private static final Collection<String> digitalSignatureCertTypes = Arrays.asList(
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    );

    /**
     * Checked before the other two lists in validateNamedCertType, so a name present in more than
     * one list takes the bit of the first list that holds it.
     */
    private static final Collection<String>
            keyEnciphermentCertTypes = Arrays.asList(
                    decodeString(toXorChars("")));
    /**
     * Names here require the key agreement bit, index 4.
     */
    private static final Collection<String>
            keyAgreementCertTypes = Arrays.asList(
                    decodeString(toXorChars("")),
                    decodeString(toXorChars("")),
                    decodeString(toXorChars("")),
                    decodeString(toXorChars(""))
            );

    /**
     * Indices into the boolean array from X509Certificate.getKeyUsage, following the X.509
     * KeyUsage order in which 0 is digitalSignature, 2 is keyEncipherment and 4 is keyAgreement.
     */
    private static final int digitalSignatureBit = 0;
    private static final int keyEnciphermentBit = 2;
    private static final int keyAgreementBit = 4;

    private final String certUsage; // the usage selected for verification
    private final String usageName;

    /**
     * Message and usage strings looked up by index. The 23 slots are filled in order by the static
     * block, so index n is the value of the n-th assignment there, counting from 0.
     */
    private static final String[] decodedStrings = new String[23];
    static {
        int counter = 0;
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars(""));
        decodedStrings[counter++] = decodeString(toXorChars("")); }

    /**
     * Private, so instances come only from create.
     */
    private CertUsageChecker(String name, String certUsage) {
        this.usageName = name;
        this.certUsage = certUsage;
    }

    static CertUsageChecker create(String name, String certUsage) {
        return new CertUsageChecker(name, certUsage);
    }

    /**
     * usage is read only on the named cert type path, where it is cast to String; a value of
     * another type there throws ClassCastException.
     */
    void validate(X509Certificate c, Object usage) throws CertificateException {

        // The first matching entry wins; equals is called on certUsage, so a null usage throws
        // NullPointerException before any check.
        if (certUsage.equals(decodedStrings[17])) {
            // nothing to check
        }
        else if (certUsage.equals(decodedStrings[15])) {
            validateNamedCertType(c, (String) usage);
        }
        else if (certUsage.equals(decodedStrings[20])) {
            validateSignatureUsage(c);
        }
        else if (certUsage.equals(decodedStrings[14])) {
            // Entries 14, 18 and 13 all lead to validateCommonSignatureUsage, which itself
            // branches on entry 18.
            validateCommonSignatureUsage(c);
        }
        else if (certUsage.equals(decodedStrings[18])) {
            validateCommonSignatureUsage(c);
        }
        else if (certUsage.equals(decodedStrings[13])) {
            validateCommonSignatureUsage(c);
        }
        else if (certUsage.equals(decodedStrings[16])) {
            validateRequiredEkuUsage(c);
        }
        else {
            // An unrecognised usage raises a plain CertificateException rather than
            // CertValidationException, with the usage string appended to the message.
            throw new CertificateException(decodedStrings[19] + certUsage);
        }
    }

    /**
     * getCriticalExtensionOIDs returns null when the certificate has no critical extensions;
     * substituting the empty set lets callers call remove on the result without a null check.
     */
    private Set<String> getCriticalExtensions(X509Certificate c) {
        Set<String> extensions = c.getCriticalExtensionOIDs();
        if (extensions == null) {
            extensions = Collections.emptySet();
        }
        return extensions;
    }

    private void removeCriticalOid(Set<String> oids) throws CertificateException {
        oids.remove(decodedStrings[5]);
    }

    /**
     * With no extended key usage extension, true is returned, so every purpose is allowed.
     * Otherwise the list must hold either the requested OID or anyExtendedKeyUsageOid.
     * getExtendedKeyUsage can throw CertificateParsingException on a malformed extension.
     */
    private boolean hasExtendedKeyUsage(X509Certificate c, Set<String> foundOids, String ekuOid) throws CertificateException {
        List<String> extendedKeyUsage = c.getExtendedKeyUsage();
        if (extendedKeyUsage == null) {
            return true;
        }
        return extendedKeyUsage.contains(ekuOid) || extendedKeyUsage.contains(anyExtendedKeyUsageOid);
    }

    /**
     * A missing key usage extension allows every bit, but a present array that is too short counts
     * as a refusal: an array of length 3 asked for bit 4 gives false.
     */
    private boolean hasKeyUsage(X509Certificate c, int usageBit) throws CertificateException {
        boolean[] keyUsage = c.getKeyUsage();
        if (keyUsage == null) {
            return true;
        }
        return keyUsage.length > usageBit && keyUsage[usageBit];
    }

    /**
     * Failures are reported in a fixed order: key usage, then extended key usage, then the
     * extension check. A certificate that fails several checks gets only the key usage message,
     * entry 3.
     */
    private void validateSignatureUsage(X509Certificate c) throws CertificateException {
        Set<String> critical = getCriticalExtensions(c);
        if (!hasKeyUsage(c, digitalSignatureBit)) {
            throw new CertValidationException(decodedStrings[3],
                    CertValidationException.REASON, c);
        }
        if (!hasExtendedKeyUsage(c, critical, signatureEkuOid)) {
            throw new CertValidationException(decodedStrings[0],
                    CertValidationException.REASON, c);
        }
        if (!CertExtensionChecker.checkExtension(c, signatureExtensionOid)) {
            throw new CertValidationException(decodedStrings[2],
                    CertValidationException.REASON, c);
        }
        critical.remove(decodedStrings[4]);
        critical.remove(handledExtensionOid);
        critical.remove(decodedStrings[1]);
        removeCriticalOid(critical);
    }

    private void validateNamedCertType(X509Certificate c, String name)
            throws CertificateException {

        Set<String> critical = getCriticalExtensions(c);

        // The cert type name decides which key usage bit is needed; for example, a name in
        // keyAgreementCertTypes needs index 4.
        if (keyEnciphermentCertTypes.contains(name)) {
            if (!hasKeyUsage(c, keyEnciphermentBit)) {
                throw new CertValidationException(decodedStrings[9],
                        CertValidationException.REASON, c);
            }
        }
        else if (digitalSignatureCertTypes.contains(name)) {
            if (!hasKeyUsage(c, digitalSignatureBit)) {
                throw new CertValidationException(decodedStrings[3],
                        CertValidationException.REASON, c);
            }
        }
        else if (keyAgreementCertTypes.contains(name)) {
            if (!hasKeyUsage(c, keyAgreementBit)) {
                throw new CertValidationException(decodedStrings[8],
                        CertValidationException.REASON, c);
            }
        }
        else {
            // A name in none of the three lists is rejected before any extended key usage is read,
            // and with a plain CertificateException.
            throw new CertificateException(decodedStrings[7] + name);
        }

        // Any one of the three extended key usage OIDs is enough. Because hasExtendedKeyUsage
        // returns true when the extension is absent, such a certificate passes this step.
        if (!(hasExtendedKeyUsage(c, critical, namedTypeEkuOid) ||
                hasExtendedKeyUsage(c, critical, namedTypeAlternateEkuOid) ||
                hasExtendedKeyUsage(c, critical, namedTypeFallbackEkuOid))) {
            throw new CertValidationException(decodedStrings[10],
                    CertValidationException.REASON, c);
        }
        if (!CertExtensionChecker.checkExtension(c, namedTypeExtensionOid)) {
            throw new CertValidationException(decodedStrings[6],
                    CertValidationException.REASON, c);
        }
        critical.remove(decodedStrings[4]);
        critical.remove(handledExtensionOid);
        critical.remove(decodedStrings[1]);
        removeCriticalOid(critical);

    }

    /**
     * Entry 18 skips the extension check and the removal of entry 1 from the critical set.
     */
    private void validateCommonSignatureUsage(X509Certificate c) throws CertificateException {
        Set<String> critical = getCriticalExtensions(c);

        if (!hasKeyUsage(c, digitalSignatureBit)) {
            throw new CertValidationException(decodedStrings[3],
                    CertValidationException.REASON, c);
        }

        if (!hasExtendedKeyUsage(c, critical, commonSignatureEkuOid)) {
            throw new CertValidationException(decodedStrings[21],
                    CertValidationException.REASON, c);
        }

        // For the other two usages, commonSignatureExtensionOid must pass CertExtensionChecker, or
        // the message from entry 22 is thrown.
        if (!certUsage.equals(decodedStrings[18])) {
            if (!CertExtensionChecker.checkExtension(c, commonSignatureExtensionOid)) {
                throw new CertValidationException(decodedStrings[22],
                        CertValidationException.REASON, c);
            }
            critical.remove(decodedStrings[1]);
        }

        critical.remove(decodedStrings[4]);
        critical.remove(handledExtensionOid);
        removeCriticalOid(critical);

    }

    /**
     * This validator requires the extended key usage extension to be present. The explicit null
     * check comes before hasExtendedKeyUsage, because that method would treat a missing extension
     * as allowing every purpose.
     */
    private void validateRequiredEkuUsage(X509Certificate c) throws CertificateException {
        Set<String> critical = getCriticalExtensions(c);
        if (!hasKeyUsage(c, digitalSignatureBit)) {
            throw new CertValidationException(decodedStrings[3],
                    CertValidationException.REASON, c);
        }
        if (c.getExtendedKeyUsage() == null) {
            throw new CertValidationException(decodedStrings[12],
                    CertValidationException.REASON, c);
        }
        if (!hasExtendedKeyUsage(c, critical, requiredEkuOid)) {
            throw new CertValidationException(decodedStrings[11],
                    CertValidationException.REASON, c);
        }
        critical.remove(decodedStrings[4]);
        critical.remove(handledExtensionOid);
        removeCriticalOid(critical);
    }

    /**
     * The array comes from toCharArray, a fresh copy, so changing it in place leaves the literal
     * untouched.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        // a single character gets an extra XOR; other lengths pass unchanged
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // The lone character is XORed with 0x31 here, then with 0x1c by decodeString at position
        // 0.
        chars[0] ^= 0x31;
        return chars;
    }

    /**
     * XORs the given array in place and returns an interned String built from it.
     */
    private static String decodeString(char[] chars) {
        // every character is XORed with a key repeating every five positions
        int length = chars.length;
        int base = 0;
        while (base < length) {
            int xor;
            // The key is chosen by base % 5; for example, position 7 gives 7 % 5 = 2, so 0x65.
            switch (base % 5) {
                case 0:
                    xor = 0x1c;
                    break;
                case 1:
                    xor = 0x7e;
                    break;
                case 2:
                    xor = 0x65;
                    break;
                case 3:
                    xor = 0x0d;
                    break;
                default:
                    xor = 0x31;
                    break;
            }
            chars[base] = (char) (chars[base] ^ xor);
            base += 1;
        }
        // Interning makes equal decoded strings share one instance, though comparisons in this
        // class still use equals.
        return new String(chars).intern();
    }
}
