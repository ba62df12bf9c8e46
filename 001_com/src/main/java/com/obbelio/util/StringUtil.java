package com.obbelio.util;

import org.apache.commons.lang.StringEscapeUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * String helpers: the reversible key encoding used in URLs and lookups, the password digest,
 * number formatting and escaping for XML and JavaScript.
 */
public class StringUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Encodes a string as the hexadecimal digits of its UTF-8 bytes. The result holds only
     * [0-9a-f], so it is safe in URLs and file names and never holds "_" or ",".
     *
     * @param s the plain string
     * @return the encoded string, or null for null
     */
    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        return toHex(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inverse of encode.
     *
     * @param s the encoded string
     * @return the plain string, or null for null
     * @throws IllegalArgumentException if s is not an even number of hexadecimal digits
     */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Not an encoded string: " + s);
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not an encoded string: " + s);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * One-way digest of a password, as stored in the profiles: SHA-256 of its UTF-8 bytes, in
     * hexadecimal.
     */
    public static String digest(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return toHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Formats a number in the locale's format, with the locale's default number of fraction
     * digits.
     */
    public static String convertNumber(double value, Locale locale) {
        return NumberFormat.getNumberInstance(locale).format(value);
    }

    /**
     * Formats a number in the locale's format, rounded to at most maxFractionDigits and showing at
     * least minFractionDigits.
     */
    public static String convertNumber(double value, Locale locale, Integer maxFractionDigits,
            Integer minFractionDigits) {
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMaximumFractionDigits(maxFractionDigits.intValue());
        nf.setMinimumFractionDigits(minFractionDigits.intValue());
        return nf.format(value);
    }

    /**
     * Escapes the XML special characters &amp;, &lt;, &gt;, &quot; and &apos; (and characters past ASCII).
     */
    public static String escape(String s) {
        return StringEscapeUtils.escapeXml(s);
    }

    /**
     * Escapes a string so it can stand inside a quoted JavaScript string literal.
     */
    public static String escapeForJavascript(String s) {
        return StringEscapeUtils.escapeJavaScript(s);
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
