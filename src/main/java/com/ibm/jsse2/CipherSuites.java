/*
 * Describes each bulk cipher by name, JCA transformation and IV size, and probes once, while the
 * class initializes, whether the installed providers can build that transformation.
 */
package com.ibm.jsse2;

// The bulk ciphers RecordCipher handles.
final class CipherSuites {

    static final class CipherSuiteInfo {

        final String name;

        final String transformation;

        final int ivSize;

        // CBC ciphers: their records are whole blocks of padded data
        final boolean explicitIv;

        final boolean supported;

        CipherSuiteInfo(String name, String transformation, int ivSize) {
            this.name = name;
            this.transformation = transformation;
            this.ivSize = ivSize;
            // Derived from the IV size: AES_CBC with 16 and DESEDE_CBC with 8 give true, RC4 and
            // NULL with 0 give false.
            this.explicitIv = ivSize != 0;
            // A null transformation, as for NULL, needs no provider and counts as supported
            // without a lookup.
            this.supported = transformation == null || available(transformation);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final CipherSuiteInfo NULL_CIPHER_INFO = new CipherSuiteInfo("NULL", null, 0);
    static final CipherSuiteInfo RC4 = new CipherSuiteInfo("RC4", "RC4", 0);
    static final CipherSuiteInfo DESEDE_CBC = new CipherSuiteInfo("3DES_EDE_CBC", "DESede/CBC/NoPadding", 8);
    static final CipherSuiteInfo AES_CBC = new CipherSuiteInfo("AES_CBC", "AES/CBC/NoPadding", 16);

    private CipherSuites() {
    }

    /**
     * Any exception from the lookup, not just a missing algorithm, reports the transformation as
     * unavailable.
     */
    private static boolean available(String transformation) {
        try {
            CipherFactory.getCipher(transformation);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
