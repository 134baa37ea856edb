package com.talvivex.utils;

/**
 * Fills the fixed width fields of a packet header.
 */
public class Filler
{
    /**
     * Puts value as zero-padded decimal digits into cp[offset, offset + length).
     */
    public static void fill(byte[] cp, int value, int offset, int length)
    {
        Filler.fill(cp, String.format("%0" + length + "d", value), offset, length);
    }

    /**
     * Puts the bytes of value, at most length of them, into cp from offset on.
     */
    public static void fill(byte[] cp, String value, int offset, int length)
    {
        byte[] bytes = value.getBytes();
        System.arraycopy(bytes, 0, cp, offset, Math.min(bytes.length, length));
    }
}
