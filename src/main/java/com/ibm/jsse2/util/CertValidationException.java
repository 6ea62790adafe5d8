/*
 * Carries the certificate that failed and the CertPathValidatorException reason with the usual
 * message, so a caller that catches it can read both.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXReason;
import java.security.cert.X509Certificate;

// A certificate refused for a usage its key usage does not allow.
class CertValidationException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /**
     * The key usage reason offered to callers; the constructor accepts any reason, and getReason
     * returns whichever was given.
     */
    static final CertPathValidatorException.Reason REASON = PKIXReason.INVALID_KEY_USAGE;

    private final CertPathValidatorException.Reason reason;

    private final X509Certificate certificate;

    CertValidationException(String message, CertPathValidatorException.Reason reason,
            X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }

    CertPathValidatorException.Reason getReason() {
        return reason;
    }

    X509Certificate getCertificate() {
        return certificate;
    }
}
