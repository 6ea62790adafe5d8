// Stand-in for the platform's Kerberos utilities, which are not here. A Kerberos login against a
// KDC is a sign-in service that is not rebuilt: this takes the Subject a caller already set with
// Subject.doAs.
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;

import java.security.AccessControlContext;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.LoginException;

public final class Krb5Util {

    private Krb5Util() {
    }

    public static Subject getSubject(GSSCaller caller, AccessControlContext acc) throws LoginException {
        return Subject.getSubject(acc);
    }

    // The KerberosKeys among the subject's private credentials; null when there is no subject or no key.
    public static ServiceCreds getServiceCreds(GSSCaller caller, String serverPrincipal,
            AccessControlContext acc) throws LoginException {
        Subject subject = getSubject(caller, acc);
        if (subject == null) {
            return null;
        }
        Set<KerberosKey> keys = subject.getPrivateCredentials(KerberosKey.class);
        return keys.isEmpty() ? null : new ServiceCreds(keys.toArray(new KerberosKey[0]));
    }
}
