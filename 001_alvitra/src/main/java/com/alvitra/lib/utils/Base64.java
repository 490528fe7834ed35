package com.alvitra.lib.utils;

import java.io.UnsupportedEncodingException;

/**
 * Base64 encoding and decoding of byte arrays, on top of java.util.Base64. Decoding ignores line
 * breaks and other characters outside the Base64 alphabet.
 */
public class Base64
{
    /**
     * Encodes the bytes as Base64 text without line breaks.
     */
    public static String encodeBytes(byte[] source)
    {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * Decodes Base64 text; throws IllegalArgumentException when the text is not valid Base64.
     */
    public static byte[] decode(String source)
    {
        return java.util.Base64.getMimeDecoder().decode(source);
    }

    /**
     * Decodes Base64 text given in the named character encoding; a null encoding stands for the
     * Base64 alphabet's own, US-ASCII.
     */
    public static byte[] decode(String source, String encoding) throws UnsupportedEncodingException
    {
        return java.util.Base64.getMimeDecoder().decode(source.getBytes(encoding != null ? encoding : "US-ASCII"));
    }
}
