/*
 * Caches resumable SSL sessions twice, once keyed by session id and once by a lowercased
 * host-and-port key, with both caches sharing one capacity and one timeout in seconds. putSession
 * adds a session to both caches and links it back to this context, and removeSession clears both
 * through the id lookup. Every read path runs isExpired, which invalidates a session older than
 * the timeout and hides it. The starting capacity comes from a system property read in a
 * privileged block.
 */
package com.ibm.jsse2;

import com.ibm.security.util.Cache;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SSLSessionContextImpl implements SSLSessionContext {

    private Cache sessionsById;

    private Cache sessionsByHost;

    /**
     * Initialized before the constructor body runs, so the caches are created with the
     * property-derived size.
     */
    private int cacheSize = defaultCacheSize();

    /**
     * Seconds; 86400 is one day. Zero turns expiry off in isExpired.
     */
    private int timeout = 86400;

    private static final int[] t_masks = {
        53, 33, 50, 123, 16
    };

    private static final Debug debug;
    private static final String[] strings;
    static {
        String[] t_words = {
            "",
            "",
            "",
            "",
            "",
        };
        for (int ii = 0; ii < t_words.length; ii++) {
            t_words[ii] = decode(t_words[ii]);
        }
        strings = t_words;
        debug = Debug.getInstance(decode(""));
    }

    // Single characters get an extra XOR before the repeating key is applied
    private static String decode(String s) {
        char[] primary = s.toCharArray();
        if (primary.length == 1) {
            primary[0] ^= 0x10;
        }
        for (int jj = 0; jj < primary.length; jj++) {
            primary[jj] ^= t_masks[jj % t_masks.length];
        }
        return new String(primary).intern();
    }

    SSLSessionContextImpl() {
        sessionsById = Cache.newSoftMemoryCache(cacheSize, timeout);
        sessionsByHost = Cache.newSoftMemoryCache(cacheSize, timeout);
    }

    @Override
    public SSLSession getSession(byte[] sessionId) {
        if (sessionId == null) {
            throw new NullPointerException(strings[4]);
        }
        // Keyed by SessionId, the same key type putSession stores under.
        SSLSessionImpl sess = (SSLSessionImpl) sessionsById.get(new SessionId(sessionId));

        return isExpired(sess) ? null : sess;
    }

    @Override
    public Enumeration<byte[]> getIds() {
        // Collects the ids of unexpired sessions while the cache hands over its map; checking each
        // one with isExpired also invalidates the expired ones.
        final class SessionIdCollector implements Cache.CacheVisitor {
            Vector<byte[]> ids = null;

            @Override
            public void visit(Map<Object, Object> map) {
                ids = new Vector<byte[]>(map.size());
                for (Object key : map.keySet()) {
                    SSLSessionImpl val = (SSLSessionImpl) map.get(key);
                    if (!isExpired(val)) {
                        ids.addElement(((SessionId) key).getId());
                    }
                }
            }

            public Enumeration<byte[]> getIdEnumeration() {
                // If visit was never called, an empty enumeration is returned rather than null.
                return (ids != null) ? (ids.elements()) : (new Vector<byte[]>().elements());
            }
        }

        SessionIdCollector c = new SessionIdCollector();

        sessionsById.accept(c);
        return c.getIdEnumeration();
    }

    @Override
    public void setSessionTimeout(int seconds) throws IllegalArgumentException {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        // An unchanged value leaves the caches untouched; otherwise both caches get the new
        // timeout so id and host lookups agree.
        if (timeout != seconds) {
            sessionsById.setTimeout(seconds);
            sessionsByHost.setTimeout(seconds);
            timeout = seconds;
            if (debug != null && Debug.isOn(strings[0])) {
                System.out.println(strings[3] + timeout + strings[2]);
            }
        }
    }

    @Override
    public int getSessionTimeout() {
        return timeout;
    }

    @Override
    public void setSessionCacheSize(int newSize) throws IllegalArgumentException {
        if (newSize < 0) {
            throw new IllegalArgumentException();
        }

        // Both caches always get the same capacity, tracked in cacheSize.
        if (cacheSize != newSize) {
            sessionsById.setCapacity(newSize);
            sessionsByHost.setCapacity(newSize);
            cacheSize = newSize;
            if (debug != null && Debug.isOn(strings[0])) {
                System.out.println(strings[1] + cacheSize);
            }
        }
    }

    @Override
    public int getSessionCacheSize() {
        return cacheSize;
    }

    SSLSessionImpl lookupSession(byte[] id) {
        return (SSLSessionImpl) getSession(id);
    }

    SSLSessionImpl lookupSessionByHost(String host, int port) {
        // Only a missing host together with port -1 short-circuits; a null host with a real port
        // still builds a key.
        if ((host == null) && (port == -1)) {
            return null;
        }

        // Expired sessions are invalidated and not returned
        SSLSessionImpl sess = (SSLSessionImpl) sessionsByHost.get(hostKey(host, port));

        return isExpired(sess) ? null : sess;
    }

    private String hostKey(String host, int port) {
        // Locale.ENGLISH keeps lowercasing independent of the default locale, so a host given as
        // Example.COM and one given as example.com map to the same key.
        return (host + "" + String.valueOf(port)).toLowerCase(Locale.ENGLISH);
    }

    void putSession(SSLSessionImpl sess) {
        SessionId key = sess.getSessionId();
        sessionsById.put(key, sess);
        // Sessions without a known peer host and port are reachable only by id.
        if (sess.getPeerHost() != null && sess.getPeerPort() != -1) {
            sessionsByHost.put(hostKey(sess.getPeerHost(), sess.getPeerPort()), sess);
        }
        // Register the context with the session
        sess.setContext(this);
    }

    void removeSession(SessionId key) {
        // The host key is derived from the stored session, so nothing is removed from either cache
        // when the id is unknown.
        SSLSessionImpl sess = (SSLSessionImpl) sessionsById.get(key);
        if (sess != null) {
            sessionsById.remove(key);
            sessionsByHost.remove(hostKey(sess.getPeerHost(), sess.getPeerPort()));
        }
    }

    private int defaultCacheSize() {
        int cacheSize = 0;

        try {
            String s = AccessController.doPrivileged(new PrivilegedAction<String>() {
                // Built by the instance initializer before run is called.
                private final String propertyName;
                {
                    int[] masks = { 71, 47, 110, 14, 102 };
                    char[] primary = "".toCharArray();
                    for (int jj = 0; jj < primary.length; jj++) {
                        primary[jj] ^= masks[jj % masks.length];
                    }
                    propertyName = new String(primary).intern();
                }

                @Override
                public String run() {
                    return System.getProperty(propertyName);
                }
            });

            // Unset means 100. A value that does not parse is caught below and leaves 0, and
            // negatives are clamped to 0 on return. Example: "-5" gives 0 and "500" gives 500.
            if (s != null) {
                cacheSize = Integer.valueOf(s).intValue();
            } else {
                cacheSize = 100;
            }
        } catch (Exception e) {
        }

        return cacheSize > 0 ? cacheSize : 0;
    }

    /**
     * Has a side effect: an expired session is invalidated here, not just reported. A null
     * session, as from a cache miss, counts as unexpired.
     */
    boolean isExpired(SSLSession session) {
        if (timeout == 0) {
            return false;
        }
        if (session != null) {
            // Multiplying by 1000L converts to milliseconds in long arithmetic, so large timeouts
            // do not overflow int. Example: with a creation time t and a timeout of 86400, the
            // session expires once the clock reaches t + 86,400,000 ms.
            if ((session.getCreationTime() + (timeout * 1000L))
                    <= System.currentTimeMillis()) {
                session.invalidate();
                return true;
            }
        }
        return false;
    }

}
