/*
 * Tracks an array slice of ByteBuffers being copied to or from one target buffer, recording each
 * position and limit at construction so they can be restored. The constructor's argument order
 * picks the direction. With buffers first, they are the source drained into target; with target
 * first, they are destinations filled from a source. drainInto and fillFrom narrow limits while
 * copying, so callers put limits back with restoreLimits, and restorePositions rewinds a transfer.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class ScatterBuffers
{

    private boolean buffersAreSource;
    private int offset;
    private int length;
    private int startPosition;
    private int endLimit;
    /**
     * Sized to the whole array and indexed by absolute position, but only the
     * offset..offset+length slice is recorded.
     */
    private int startPositions[];
    private int endLimits[];

    ByteBuffer target;

    ByteBuffer buffers[];

    /**
     * Total remaining across the slice at construction; later transfers do not update it.
     */
    private int remainingBytes = 0;
    
    ScatterBuffers(ByteBuffer buffers[], int offset, int length, ByteBuffer target)
    {
        buffersAreSource = true;
        setBuffers(target, buffers, offset, length);
    }

    ScatterBuffers(ByteBuffer target, ByteBuffer buffers[], int offset, int length)
    {
        buffersAreSource = false;
        setBuffers(target, buffers, offset, length);
    }

    private void setBuffers(ByteBuffer target, ByteBuffer buffers[], int offset, int length)
    {
        if (target == null || buffers == null)
            throw new IllegalArgumentException(strings[1]);
        // Comparing offset against the array length minus length keeps the check from overflowing
        // int.
        if (offset < 0 || length < 0 || offset > buffers.length - length)
            throw new IndexOutOfBoundsException();
        if (buffersAreSource) {
            // When the buffers are the source, target receives data and must be writable;
            // otherwise each buffer is checked in the loop below.
            if (target.isReadOnly())
                throw new ReadOnlyBufferException();
        }
        startPosition = target.position();
        endLimit = target.limit();
        startPositions = new int[buffers.length];
        endLimits = new int[buffers.length];

        for (int k = offset; k < offset + length; k++) {
            if (buffers[k] == null)
                throw new IllegalArgumentException(strings[2] + k + strings[0]);
            if (!buffersAreSource && buffers[k].isReadOnly())
                throw new ReadOnlyBufferException();
            remainingBytes += buffers[k].remaining();
            startPositions[k] = buffers[k].position();
            endLimits[k] = buffers[k].limit();
        }

        this.target = target;
        this.buffers = buffers;
        this.offset = offset;
        this.length = length;
    }

    void drainInto(int count)
    {
        for (int j = offset; j < offset + length && count > 0; j++) {
            // Each buffer's limit is cut to position + n so put copies exactly n bytes. With 3 and
            // 5 remaining and count 6, the first buffer gives 3 and the second is limited to 3
            // more.
            int n = Math.min(buffers[j].remaining(), count);
            buffers[j].limit(buffers[j].position() + n);
            target.put(buffers[j]);
            count -= n;
        }

    }

    void fillFrom(ByteBuffer source)
    {
        int count = source.remaining();

        for (int j = offset; j < offset + length && count > 0; j++) {
            int n = Math.min(buffers[j].remaining(), count);
            // The source limit is narrowed at each step so each buffer takes at most its remaining
            // space; the loop stops when the source is used up or the slice ends.
            source.limit(source.position() + n);
            buffers[j].put(source);
            count -= n;
        }

        assert source.remaining() == 0;
    }

    int getRemaining()
    {
        return remainingBytes;
    }

    int getTransferred()
    {
        // Position change of target since construction; countTransferred measures the same
        // transfer from the buffers' side.
        return target.position() - startPosition;
    }

    int countTransferred()
    {
        int total = 0;
        for (int j = offset; j < offset + length; j++)
            total += buffers[j].position() - startPositions[j];

        return total;
    }

    void restorePositions()
    {
        target.position(startPosition);
        for (int i = offset; i < offset + length; i++)
            buffers[i].position(startPositions[i]);
    }

    void restoreLimits()
    {
        target.limit(endLimit);
        for (int i = offset; i < offset + length; i++)
            buffers[i].limit(endLimits[i]);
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
