/*
 * Compresses and decompresses bytes held as chars 0..255 with LZ77, keeping the latest output in
 * one result field that every getter returns. Compression finds matches through hash chains: head
 * holds the latest position for each three-char hash, and prev links a position to the earlier one
 * with the same hash. Decompression reads a flag byte, then eight items, growing its buffer as it
 * goes.
 */
package com.talvivex.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * LZ77 over a 4096 byte sliding window. A flag byte goes before every eight items; its bit is set for a back
 * reference (two bytes: 12 bits distance - 1, 4 bits length - 3) and clear for a literal byte.
 */
public class CompressLZ77
{
    private static final int WINDOW = 4096;

    private static final int MIN_MATCH = 3;

    private static final int MAX_MATCH = 18;

    private static final int MAX_CHAIN = 256;

    private byte[] result;

    private boolean goodCompress;

    /**
     * @return the bytes as ISO-8859-1 chars, 0..255
     */
    public static char[] toIsoBytes(byte[] data)
    {
        return new String(data, StandardCharsets.ISO_8859_1).toCharArray();
    }

    public void compressData(char[] data)
    {
        int n = data.length;
        // Worst case is all literals: n bytes plus one flag byte per eight items, so n = 16 needs
        // 19.
        byte[] out = new byte[n + n / 8 + 1];
        int[] head = new int[1 << 16];
        int[] prev = new int[n];
        Arrays.fill(head, -1);
        int pos = 0;
        int flagPos = 0;
        int count = 0;
        int i = 0;
        while (i < n)
        {
            int bestLen = 0;
            int bestDist = 0;
            if (i + MIN_MATCH <= n)
            {
                // Caps a match at the data end and at 18, since 18 - 3 = 15 fills the 4-bit length
                // field.
                int limit = Math.min(MAX_MATCH, n - i);
                int chain = 0;
                // Walks from the newest candidate back, stopping past the window or after 256
                // links to bound the time.
                for (int j = head[hash(data, i)]; j >= 0 && i - j <= WINDOW && chain < MAX_CHAIN; j = prev[j], chain++)
                {
                    int len = 0;
                    // A match may run past i into bytes still being encoded; the decoder copies
                    // byte by byte, so this works.
                    while (len < limit && data[j + len] == data[i + len])
                    {
                        len++;
                    }
                    if (len > bestLen)
                    {
                        bestLen = len;
                        bestDist = i - j;
                    }
                }
            }

            if (count % 8 == 0)
            {
                flagPos = pos++;
                out[flagPos] = 0;
            }
            if (bestLen >= MIN_MATCH)
            {
                out[flagPos] |= 1 << (count % 8);
                // For distance 100 and length 5, distance - 1 = 0x063 gives bytes 0x06 and 0x32.
                out[pos++] = (byte) ((bestDist - 1) >> 4);
                out[pos++] = (byte) (((bestDist - 1) & 0x0f) << 4 | (bestLen - MIN_MATCH));
            }
            else
            {
                out[pos++] = (byte) data[i];
                bestLen = 1;
            }
            count++;

            // Every covered position enters its hash chain so later matches can start inside this
            // one.
            for (int end = i + bestLen; i < end; i++)
            {
                if (i + MIN_MATCH <= n)
                {
                    int h = hash(data, i);
                    prev[i] = head[h];
                    head[h] = i;
                }
            }
        }
        this.result = Arrays.copyOf(out, pos);
        this.goodCompress = pos < n;
    }

    public void decompressData(char[] data)
    {
        byte[] out = new byte[data.length * 2 + MAX_MATCH];
        int pos = 0;
        int flags = 0;
        int count = 0;
        int i = 0;
        while (i < data.length)
        {
            if (count % 8 == 0)
            {
                flags = data[i++];
            }
            // Ensures room for the longest item before writing it.
            if (pos + MAX_MATCH > out.length)
            {
                out = Arrays.copyOf(out, out.length * 2);
            }
            if ((flags & (1 << (count % 8))) != 0)
            {
                // Decoding 0x06, 0x32 gives 0x60 | 0x3 = 99, plus 1 is distance 100.
                int dist = (data[i] << 4 | data[i + 1] >> 4) + 1;
                int len = (data[i + 1] & 0x0f) + MIN_MATCH;
                i += 2;
                for (int k = 0; k < len; k++, pos++)
                {
                    // With distance 1 and length 5 this repeats the last byte five times.
                    out[pos] = out[pos - dist];
                }
            }
            else
            {
                out[pos++] = (byte) data[i++];
            }
            count++;
        }
        this.result = Arrays.copyOf(out, pos);
    }

    private static int hash(char[] data, int i)
    {
        // The mask keeps the index inside head's 65536 slots.
        return (data[i] << 8 ^ data[i + 1] << 4 ^ data[i + 2]) & 0xffff;
    }

    /**
     * @return true when the compressed form is shorter than the data
     */
    public boolean isGoodCompress()
    {
        return this.goodCompress;
    }

    /**
     * @return the compressed bytes
     */
    public byte[] getDataOfByte()
    {
        return this.result;
    }

    /**
     * @return the decompressed bytes
     */
    public byte[] getIsoData()
    {
        return this.result;
    }
}
