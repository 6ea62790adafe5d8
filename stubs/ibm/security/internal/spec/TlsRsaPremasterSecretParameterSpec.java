// Stand-in for the platform's parameter spec for TLS premaster secret key generators, which is not here.
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final byte majorVersion;

    private final byte minorVersion;

    private final byte[] encodedSecret;

    public TlsRsaPremasterSecretParameterSpec(byte majorVersion, byte minorVersion) {
        this(majorVersion, minorVersion, null);
    }

    public TlsRsaPremasterSecretParameterSpec(byte majorVersion, byte minorVersion, byte[] encodedSecret) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.encodedSecret = encodedSecret == null ? null : encodedSecret.clone();
    }
}
