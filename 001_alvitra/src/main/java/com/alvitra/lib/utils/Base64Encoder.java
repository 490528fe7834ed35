package com.alvitra.lib.utils;

/**
 * Instance form of the Base64 conversions.
 */
public class Base64Encoder
{
    public String encode(byte[] input)
    {
        return Base64.encodeBytes(input);
    }

    public byte[] decode(String input)
    {
        return Base64.decode(input);
    }
}
