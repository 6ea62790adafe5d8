package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SSLSessionContextImplTest {

    private static SSLSessionImpl session(int id, String host) {
        return new SSLSessionImpl(ProtocolVersion.TLS12, "TLS_RSA_WITH_AES_128_CBC_SHA",
                new SessionId(new byte[] { (byte) id }), host, 443);
    }

    @Test
    void findsSessionsByIdAndByHost() {
        SSLSessionContextImpl context = new SSLSessionContextImpl();
        SSLSessionImpl session = session(1, "Server.Example");
        context.putSession(session);

        assertSame(session, context.getSession(new byte[] { 1 }));
        assertSame(session, context.lookupSession(new byte[] { 1 }));
        assertSame(session, context.lookupSessionByHost("server.example", 443));
        assertNull(context.lookupSessionByHost("server.example", 8443));
        assertSame(context, session.getSessionContext());
        List<byte[]> ids = Collections.list(context.getIds());
        assertEquals(1, ids.size());
        assertArrayEquals(new byte[] { 1 }, ids.get(0));
    }

    @Test
    void invalidatesAndDropsAnExpiredSession() throws Exception {
        SSLSessionContextImpl context = new SSLSessionContextImpl();
        context.setSessionTimeout(1);
        SSLSessionImpl session = session(1, "server.example");
        Thread.sleep(700);
        context.putSession(session);
        Thread.sleep(400);   // the session is past the timeout, its cache entry is not

        assertNull(context.getSession(new byte[] { 1 }));
        assertFalse(session.isValid());
        context.setSessionTimeout(0);
        assertNull(context.getSession(new byte[] { 1 }));
        assertNull(context.lookupSessionByHost("server.example", 443));
    }

    @Test
    void evictsTheOldestPastTheCapacity() {
        SSLSessionContextImpl context = new SSLSessionContextImpl();
        assertEquals(0, context.getSessionCacheSize());
        context.setSessionCacheSize(2);
        context.putSession(session(1, "one"));
        context.putSession(session(2, "two"));
        context.putSession(session(3, "three"));

        assertNull(context.getSession(new byte[] { 1 }));
        assertNull(context.lookupSessionByHost("one", 443));
        assertEquals(2, Collections.list(context.getIds()).size());
    }

    @Test
    void dropsAnInvalidatedSession() {
        SSLSessionContextImpl context = new SSLSessionContextImpl();
        SSLSessionImpl session = session(1, "server.example");
        context.putSession(session);
        session.invalidate();

        assertNull(context.getSession(new byte[] { 1 }));
        assertNull(context.lookupSessionByHost("server.example", 443));
    }

    @Test
    void refusesANullIdAndNegativeSettings() {
        SSLSessionContextImpl context = new SSLSessionContextImpl();
        assertThrows(NullPointerException.class, () -> context.getSession(null));
        assertThrows(IllegalArgumentException.class, () -> context.setSessionTimeout(-1));
        assertThrows(IllegalArgumentException.class, () -> context.setSessionCacheSize(-1));
    }
}
