/*
 * Implements SSLSession for one connection: it stores the version, cipher suite, session id and
 * peer address given at construction plus an application value map. It reports no certificates or
 * principals for either side. A session can be attached to an SSLSessionContextImpl, and
 * invalidate both flags it and asks that context to drop it by id. The invalid flag and the value
 * map are touched only inside synchronized methods.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SSLSessionImpl implements SSLSession {

    private final ProtocolVersion protocolVersion;

    private final String cipherSuite;

    private final SessionId sessionId;

    private final String peerHost;

    private final int peerPort;

    /**
     * Set once when the object is built; no later access time is kept, so getLastAccessedTime
     * returns this value too.
     */
    private final long creationTime = System.currentTimeMillis();

    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Null until setContext is called; until then getSessionContext returns null and invalidate
     * only sets the flag.
     */
    private SSLSessionContextImpl context;

    private boolean invalid;

    SSLSessionImpl(ProtocolVersion protocolVersion, String cipherSuite, SessionId sessionId,
            String peerHost, int peerPort) {
        this.protocolVersion = protocolVersion;
        this.cipherSuite = cipherSuite;
        this.sessionId = sessionId;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    void setContext(SSLSessionContextImpl context) {
        this.context = context;
    }

    @Override
    public byte[] getId() {
        // SessionId.getId hands back a copy, so callers cannot alter the stored id.
        return sessionId.getId();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return creationTime;
    }

    // Marks the session invalid and takes it out of its context's cache.
    @Override
    public synchronized void invalidate() {
        invalid = true;
        if (context != null) {
            context.removeSession(sessionId);
        }
    }

    @Override
    public synchronized boolean isValid() {
        return !invalid;
    }

    @Override
    public synchronized void putValue(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public synchronized Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public synchronized void removeValue(String name) {
        values.remove(name);
    }

    @Override
    public synchronized String[] getValueNames() {
        // Returns a new array of the names present now; later puts and removes do not change it.
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // No peer certificates are recorded here, so every peer identity query throws instead of
        // returning null.
        throw new SSLPeerUnverifiedException("peer not authenticated");
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return null;
    }

    @Override
    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
            throws SSLPeerUnverifiedException {
        throw new SSLPeerUnverifiedException("peer not authenticated");
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        throw new SSLPeerUnverifiedException("peer not authenticated");
    }

    @Override
    public Principal getLocalPrincipal() {
        return null;
    }

    @Override
    public String getCipherSuite() {
        return cipherSuite;
    }

    @Override
    public String getProtocol() {
        return protocolVersion.toString();
    }

    @Override
    public String getPeerHost() {
        return peerHost;
    }

    @Override
    public int getPeerPort() {
        return peerPort;
    }

    // header, the largest plaintext and the expansion TLS allows a protected record
    @Override
    public int getPacketBufferSize() {
        // 5 + 16384 + 2048 = 18437 bytes.
        return 5 + 16384 + 2048;
    }

    @Override
    public int getApplicationBufferSize() {
        // 16384 (2^14) is the largest plaintext a TLS record may carry.
        return 16384;
    }
}
