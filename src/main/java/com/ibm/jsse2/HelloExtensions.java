/*
 * Holds the extension block of a hello message, either parsed from a HandshakeInputStream or built
 * up with addExtension, and writes it back out. Parsing dispatches on each entry's type code to a
 * specific HelloExtension subclass and falls back to UnknownExtension. The encoded length is
 * cached in cachedLength. addExtension invalidates it with -1, encodedLength recomputes it, and
 * writeExtensions uses it for the 16-bit prefix.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class HelloExtensions
{

    HelloExtensions()
    {
        // The shared empty list comes with cachedLength left at 0, so an empty set encodes to no
        // bytes at all.
        extensions = Collections.emptyList();
    }

    /**
     * The block is a 16-bit total length followed by entries, each a 2-byte type, a 2-byte length
     * and a body. cachedLength adds 2 for the total-length field itself.
     */
    HelloExtensions(HandshakeInputStream s) throws IOException
    {
        int remaining = s.readUnsignedShort();
        extensions = new ArrayList<>();
        cachedLength = remaining + 2;
        while(remaining > 0) 
        {
            int type = s.readUnsignedShort();
            int len = s.readUnsignedShort();
            HelloExtension extension;
            ExtensionType extType = ExtensionType.get(type);
            if(extType == ExtensionType.SERVER_NAME)
                extension = new ServerNameExtension(s, len);
            else
            if(extType == ExtensionType.SIGNATURE_ALGORITHMS)
                extension = new SignatureAlgorithmsExtension(s, len);
            else
            if(extType == ExtensionType.ELLIPTIC_CURVES)
                extension = new SupportedEllipticCurvesExtension(s, len);
            else
            if(extType == ExtensionType.EC_POINT_FORMATS)
                extension = new SupportedEllipticPointFormatsExtension(s, len);
            else
            if(extType == ExtensionType.RENEGOTIATION_INFO)
                extension = new RenegotiationInfoExtension(s, len);
            else
                extension = new UnknownExtension(s, len, extType);
            extensions.add(extension);
            // Each entry costs its 4-byte header plus its body: with a total of 10 and one entry
            // of length 6, remaining reaches 0. An overrun makes remaining negative, which ends
            // the loop and fails the check below.
            remaining -= 4 + len;
        }
        if(remaining != 0)
            throw new SSLProtocolException(strings);
    }

    List<HelloExtension> getExtensions()
    {
        return extensions;
    }

    void addExtension(HelloExtension extension)
    {
        // The empty list from the no-argument constructor cannot be modified, so it is replaced
        // before the first add.
        if(extensions.isEmpty())
            extensions = new ArrayList<>();
        extensions.add(extension);
        cachedLength = -1;
    }

    HelloExtension findExtension(ExtensionType type)
    {
        for(HelloExtension ex : extensions)
        {
            // Types are compared by identity, and the first match wins.
            if(ex.type == type)
                return ex;
        }

        return null;
    }

    int encodedLength()
    {
        if(cachedLength >= 0)
            return cachedLength;
        // No extensions means no block is written at all. Otherwise the length is 2 bytes for the
        // total plus each extension's length().
        if(extensions.isEmpty())
        {
            cachedLength = 0;
        } else
        {
            cachedLength = 2;
            for (HelloExtension ex : extensions)
            {
                cachedLength += ex.length();
            }
        }
        
        return cachedLength;
    }

    void writeExtensions(HandshakeOutputStream s) throws IOException
    {
        int len = encodedLength();
        if(len == 0)
            return;
        // The prefix excludes its own two bytes, hence len - 2.
        s.putInt16(len - 2);
        for (HelloExtension ex : extensions) {
            ex.send(s);
        }
    }

    void printExtensions(PrintStream p) throws IOException
    {
        for (HelloExtension ex : extensions)
            p.println(ex.toString());
    }

    private List<HelloExtension> extensions;
    private int cachedLength;
    
    private static final String strings = decodeString(decodeChars(""));

    static final Debug debug = Debug.getInstance(decodeString(decodeChars("")));
    
    /**
     * Only a one-character array is altered, by XOR with a fixed value; longer arrays pass through
     * unchanged.
     */
    private static char[] decodeChars(String s) {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] = (char)(ac[0] ^ 0x26);
        return ac;
    }

    
    private static String decodeString(char ac[]) {
        char c = (char)(0 ^ 0x45);
        char c1 = (char)(0 ^ 0x28);
        char c2 = (char)(0 ^ 0x67);
        char c3 = (char)(0 ^ 0x22);
        char c4 = (char)(0 ^ 0x26);
        for(int j = 0; j < ac.length; j++) {
            
            ac[j] = (char)(ac[j] ^ (j % 5 == 0 ? c : j % 5 == 1 ? c1 : j % 5 == 2 ? c2 : j % 5 == 3 ? c3 : c4));
            
        }

        return (new String(ac)).intern();
    }
}
