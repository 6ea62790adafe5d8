/*
 * Declares the Kerberos operations used through this interface: getting client and server Subjects
 * and server keys for an access control context, mapping keys and peers to names, and building
 * service permissions.
 */
package com.ibm.jsse2;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

public interface KerberosHelper {

	Subject getClientSubject(AccessControlContext acc) throws LoginException;

	Subject getServerSubject(AccessControlContext acc) throws LoginException;

	SecretKey[] getServerKeys(AccessControlContext acc) throws LoginException;

	String getKeyPrincipalName(SecretKey key);

	String getServiceNameFromPrincipal(Principal peer);

	Permission createServicePermission(String name, String action);
}
