// Stand-in for the platform's Kerberos caller kinds, which are not here.
package com.ibm.security.jgss;

public enum GSSCaller {
    CALLER_SSL_CLIENT,
    CALLER_SSL_SERVER
}
