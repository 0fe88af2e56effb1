/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

/**
 * Null-safe string helpers, handed on to Apache Commons Lang.
 */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean isWhitespace(String s) {
        return org.apache.commons.lang3.StringUtils.isWhitespace(s);
    }

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static String substringBefore(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBefore(s, separator);
    }

    public static int countMatches(String s, String sub) {
        return org.apache.commons.lang3.StringUtils.countMatches(s, sub);
    }

    public static String replace(String s, String search, String replacement) {
        return org.apache.commons.lang3.StringUtils.replace(s, search, replacement);
    }

    public static String trim(String s) {
        return org.apache.commons.lang3.StringUtils.trim(s);
    }
}
