package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class ScatterBuffers
{

    private boolean bufferIsSource;
    private int offset;
    private int length;
    private int startPosition;
    private int endLimit;
    private int startPositions[];
    private int endLimits[];

    ByteBuffer target;

    ByteBuffer buffers[];

    private int remainingBytes = 0;
    
    ScatterBuffers(ByteBuffer as[], int i, int j, ByteBuffer byteBuffer)
    {
        bufferIsSource = true;
        setBuffers(byteBuffer, as, i, j);
    }

    ScatterBuffers(ByteBuffer byteBuffer, ByteBuffer as[], int i, int j)
    {
        bufferIsSource = false;
        setBuffers(byteBuffer, as, i, j);
    }

    private void setBuffers(ByteBuffer byteBuffer, ByteBuffer as[], int i, int j)
    {
        if (byteBuffer == null || as == null)
            throw new IllegalArgumentException(strings[1]);
        if (i < 0 || j < 0 || i > as.length - j)
            throw new IndexOutOfBoundsException();
        if (bufferIsSource) {
            if (byteBuffer.isReadOnly())
                throw new ReadOnlyBufferException();
        }
        startPosition = byteBuffer.position();
        endLimit = byteBuffer.limit();
        startPositions = new int[as.length];
        endLimits = new int[as.length];

        for (int k = i; k < i + j; k++) {
            if (as[k] == null)
                throw new IllegalArgumentException(strings[2] + k + strings[0]);
            if (!bufferIsSource && as[k].isReadOnly())
                throw new ReadOnlyBufferException();
            remainingBytes += as[k].remaining();
            startPositions[k] = as[k].position();
            endLimits[k] = as[k].limit();
        }

        target = byteBuffer;
        buffers = as;
        offset = i;
        length = j;
    }

    void drainInto(int i)
    {
        for (int j = offset; j < offset + length && i > 0; j++) {
            int k = Math.min(buffers[j].remaining(), i);
            buffers[j].limit(buffers[j].position() + k);
            target.put(buffers[j]);
            i -= k;
        }

    }

    void fillFrom(ByteBuffer byteBuffer)
    {
        int i = byteBuffer.remaining();

        for (int j = offset; j < offset + length && i > 0; j++) {
            int k = Math.min(buffers[j].remaining(), i);
            byteBuffer.limit(byteBuffer.position() + k);
            buffers[j].put(byteBuffer);
            i -= k;
        }

        if (!assertionsDisabled && byteBuffer.remaining() != 0)
            throw new AssertionError();
        else
            return;
    }

    int getRemaining()
    {
        return remainingBytes;
    }

    int getTransferred()
    {
        return target.position() - startPosition;
    }

    int countTransferred()
    {
        int i = 0;
        for (int j = offset; j < offset + length; j++)
            i += buffers[j].position() - startPositions[j];

        return i;
    }

    void restorePositions()
    {
        target.position(startPosition);
        for (int i = offset; i < offset + length; i++)
            buffers[i].position(startPositions[i]);

        return;
    }

    void restoreLimits()
    {
        target.limit(endLimit);
        for (int i = offset; i < offset + length; i++)
            buffers[i].limit(endLimits[i]);

        return;
    }

    private static final boolean assertionsDisabled;
    
    static {
        assertionsDisabled = !ScatterBuffers.class.desiredAssertionStatus();
    }
    
    private static final String[] strings = {
        /*   0 */ decodeString("".toCharArray()),
        /*   1 */ decodeString("".toCharArray()),
        /*   2 */ decodeString("".toCharArray())
    };

    
    private static String decodeString(char ac[]) {
        char c = (char)(0 ^ 0x5d);
        char c1 = (char)(0 ^ 0x1c);
        char c2 = (char)(0 ^ 0x5c);
        char c3 = (char)(0 ^ 0x2e);
        char c4 = (char)(0 ^ 0x04);
        for(int j = 0; j < ac.length; j++) {
            
            ac[j] = (char)(ac[j] ^ (j % 5 == 0 ? c : j % 5 == 1 ? c1 : j % 5 == 2 ? c2 : j % 5 == 3 ? c3 : c4));
            
        }

        return (new String(ac)).intern();
    }

}
