/*
 * Connects the SSL layer to Kerberos. Subjects and service keys are looked up through Krb5Util,
 * tagged as SSL client or server, with the access control context passed through unchanged. The
 * other methods read principal names from keys and peers and build ServicePermission objects.
 */
package com.ibm.jsse2.krb5;

import com.ibm.jsse2.KerberosHelper;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.jgss.mech.krb5.ServiceCreds;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.ServicePermission;
import javax.security.auth.login.LoginException;

public class KerberosSslSupport implements KerberosHelper {

	@Override
	public Subject getClientSubject(AccessControlContext acc)
			throws LoginException {
		// The client and server lookups differ only in the caller tag given to Krb5Util.
		return Krb5Util.getSubject(
		        GSSCaller.CALLER_SSL_CLIENT, acc);
	}

	@Override
	public Subject getServerSubject(AccessControlContext acc)
			throws LoginException {
		return Krb5Util.getSubject(
		        GSSCaller.CALLER_SSL_SERVER, acc);
	}

	@Override
	public SecretKey[] getServerKeys(AccessControlContext acc)
			throws LoginException {

	    ServiceCreds creds = Krb5Util.
	            getServiceCreds(
	            GSSCaller.CALLER_SSL_SERVER, null, acc);

	    // When there are no service credentials the result is null, not an empty array.
	    return (creds == null? null: creds.getKKeys());

	}

	@Override
	public String getKeyPrincipalName(SecretKey key) {
		// The key must be a KerberosKey; any other SecretKey throws ClassCastException.
		return ((KerberosKey)key).getPrincipal().getName();
	}

	@Override
	public String getServiceNameFromPrincipal(Principal peer) {
		if (peer == null) return null;
		String ret = null;
		try {
			PrincipalName pn = new PrincipalName(peer.getName(), 3);
			String[] names = pn.getNameStrings();
			// Only the second name component is returned: components a, b, c give b.
			if (names.length >= 2) {
				ret = names[1];
			}
		} catch (Exception e) {
			// ignore in runtime
		}
		// The result is null for a null peer, for a name that fails to parse, or for fewer than
		// two components.
		return ret;
	}

	@Override
	public Permission createServicePermission(String name, String action) {
		return new ServicePermission(name, action);
	}

}
