package com.ibm.jsse2.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.ServicePermission;

import org.junit.jupiter.api.Test;

class KerberosSslSupportTest {

    private final KerberosSslSupport helper = new KerberosSslSupport();

    private static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
        return Subject.doAs(subject, action);
    }

    @Test
    void findsSubjectKeysAndServiceOfTheCaller() throws Exception {
        KerberosPrincipal service = new KerberosPrincipal("HTTP/www.example.com@EXAMPLE.COM");
        KerberosKey key = new KerberosKey(service, new byte[16], 17, 1);
        Subject subject = new Subject();
        subject.getPrincipals().add(service);
        subject.getPrivateCredentials().add(key);

        AccessControlContext acc = as(subject, AccessController::getContext);
        assertSame(subject, helper.getClientSubject(acc));
        assertSame(subject, helper.getServerSubject(acc));
        assertArrayEquals(new SecretKey[] { key }, helper.getServerKeys(acc));
        assertEquals("HTTP/www.example.com@EXAMPLE.COM", helper.getKeyPrincipalName(key));
        assertEquals("www.example.com", helper.getServiceNameFromPrincipal(service));
        assertEquals(new ServicePermission("HTTP/www.example.com@EXAMPLE.COM", "accept"),
                helper.createServicePermission("HTTP/www.example.com@EXAMPLE.COM", "accept"));
    }

    @Test
    void givesNullWithoutAServiceOrKeys() throws Exception {
        assertNull(helper.getServiceNameFromPrincipal(new KerberosPrincipal("alice@EXAMPLE.COM")));
        assertNull(helper.getServiceNameFromPrincipal(null));
        assertNull(helper.getServerKeys(AccessController.getContext()));
        assertNull(as(new Subject(), () -> helper.getServerKeys(AccessController.getContext())));
    }
}
