// Stand-in for the platform's Kerberos service credentials, which are not here: the service's keys.
package com.ibm.security.jgss.mech.krb5;

import javax.security.auth.kerberos.KerberosKey;

public final class ServiceCreds {

    private final KerberosKey[] keys;

    ServiceCreds(KerberosKey[] keys) {
        this.keys = keys;
    }

    public KerberosKey[] getKKeys() {
        return keys.clone();
    }
}
