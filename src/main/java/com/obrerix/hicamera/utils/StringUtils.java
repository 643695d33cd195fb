package com.obrerix.hicamera.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Returns the first part of text that matches regex, or "" when nothing matches (or text is
     * null). For example "0[{...}]" with "\\[.*?\\]" gives "[{...}]".
     */
    public static String subString(String text, String regex) {
        if (text == null) {
            return "";
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Returns the text between the first startMark and the first endMark after it, or "" when
     * either is missing. For example ".../123456_d_x_1.mp4" with "_" and "." gives "d_x_1".
     */
    public static String subString(String text, String startMark, String endMark) {
        if (text == null) {
            return "";
        }
        int start = text.indexOf(startMark);
        if (start < 0) {
            return "";
        }
        start += startMark.length();
        int end = text.indexOf(endMark, start);
        if (end < 0) {
            return "";
        }
        return text.substring(start, end);
    }

    /**
     * The map's entries as "prefix{key=value, ...}", for logs.
     */
    public static String format(String prefix, Map<String, Object> map) {
        return prefix + map;
    }
}
