package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;

class CertUsageCheckerTest {

    // The usage names are blank hidden strings: only the empty usage is known, and it checks nothing.
    @Test
    void passesTheEmptyUsageAndRefusesAnyOther() throws Exception {
        CertUsageChecker.create("none", "").validate(null, null);
        assertThrows(CertificateException.class,
                () -> CertUsageChecker.create("server", "serverAuth").validate(null, null));
    }
}
