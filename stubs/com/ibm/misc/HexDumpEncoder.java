// Stand-in for the platform's hex dump encoder, which is not here: writes a plain hex dump.
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(data), out);
    }

    // Dumps the buffer's remaining bytes, which it consumes.
    public void encodeBuffer(ByteBuffer data, OutputStream out) throws IOException {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        encodeBuffer(bytes, out);
    }

    // One line per 16 bytes: the offset, the bytes in hex, their printable characters.
    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.read(line)) > 0) {
            StringBuilder hex = new StringBuilder(String.format("%04X:", offset));
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                hex.append(i < n ? String.format(" %02X", line[i] & 0xFF) : "   ");
                if (i < n) {
                    text.append(line[i] >= 0x20 && line[i] < 0x7F ? (char) line[i] : '.');
                }
            }
            out.write((hex + "  " + text + "\n").getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }
}
