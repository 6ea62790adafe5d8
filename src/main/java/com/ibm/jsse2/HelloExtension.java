package com.ibm.jsse2;

import java.io.IOException;

abstract class HelloExtension
{

    final ExtensionType type;

    HelloExtension(ExtensionType type)
    {
        this.type = type;
    }

    // The encoded length, the 4-byte type and length header included.
    abstract int length();

    abstract void send(HandshakeOutputStream s) throws IOException;

    public abstract String toString();
}
