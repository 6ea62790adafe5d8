package com.ibm.jsse2;

import java.util.Arrays;

// A session id, compared by its bytes: a cache key.
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    byte[] getId() {
        return id.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionId && Arrays.equals(id, ((SessionId) o).id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }
}
