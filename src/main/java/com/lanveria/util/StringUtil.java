package com.lanveria.util;

/**
 * String helpers.
 */
public class StringUtil
{
    /** Writes every character above 0x7F as a \\uXXXX escape, so the text fits in single bytes. */
    public static String nonAsciiToUnicode(String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c > 0x7F)
            {
                sb.append(String.format("\\u%04x", (int) c));
            } else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
