package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;
import java.util.Set;

final class CertExtensionChecker {

    private CertExtensionChecker() {
    }

    // A certificate without the extension passes; one that carries it passes unless it is marked
    // critical, since a critical extension that cannot be interpreted refuses it (RFC 5280).
    static boolean checkExtension(X509Certificate c, String oid) {
        if (c.getExtensionValue(oid) == null) {
            return true;
        }
        Set<String> critical = c.getCriticalExtensionOIDs();
        return critical == null || !critical.contains(oid);
    }
}
