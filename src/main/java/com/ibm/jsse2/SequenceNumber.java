package com.ibm.jsse2;

// A record sequence number, starting at 0.
final class SequenceNumber {

    private long value;

    // 8 bytes, big-endian
    byte[] toBytes() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >>> (56 - 8 * i));
        }
        return bytes;
    }

    void increment() {
        value++;
    }
}
