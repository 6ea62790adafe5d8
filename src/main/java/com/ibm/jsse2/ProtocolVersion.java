/*
 * Represents protocol versions as a 16-bit major/minor number with a display name. It keeps one
 * shared constant per known version and makes new instances for other wire values.
 */
package com.ibm.jsse2;

final class ProtocolVersion {

    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    static final ProtocolVersion DEFAULT = TLS12;
    static final ProtocolVersion DEFAULT_HELLO = TLS10;

    private static final ProtocolVersion[] KNOWN = { SSL20_HELLO, SSL30, TLS10, TLS11, TLS12 };

    // major << 8 | minor
    final int version;

    final byte major;

    final byte minor;

    private final String name;

    private ProtocolVersion(int version, String name) {
        this.version = version;
        // Splits the number into its wire bytes: 0x0303 gives major 3 and minor 3.
        this.major = (byte) (version >>> 8);
        this.minor = (byte) version;
        this.name = name;
    }

    // The constant for a known pair, else a new version named by its numbers.
    static ProtocolVersion valueOf(byte major, byte minor) {
        // Masking keeps bytes of 0x80 and above positive, so (byte) 0xfe, (byte) 0xff becomes
        // 0xfeff rather than a negative int.
        int version = (major & 0xFF) << 8 | minor & 0xFF;
        for (ProtocolVersion known : KNOWN) {
            if (known.version == version) {
                return known;
            }
        }
        // Unknown pairs get a fresh object on every call, named Unknown-3.4 for major 3 and minor
        // 4, so two of them are not == to each other.
        return new ProtocolVersion(version, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    @Override
    public String toString() {
        return name;
    }
}
