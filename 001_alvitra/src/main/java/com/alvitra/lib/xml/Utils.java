package com.alvitra.lib.xml;

/**
 * A helper utility class.
 */
public class Utils {

    /**
     * Escape XML special characters.
     *
     * @param source Source string which can contain symbols not allowed in the XML.
     * @return String with escaped symbols.
     */
    public static String escapeSpecialCharacters(String source) {
        // Throws NullPointerException on null input; an empty string returns "".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char symbol = source.charAt(i);
            // Characters in these ranges and the three listed code points become decimal
            // references; for example 0xC9 becomes "&#201;". The bounds leave out 0xD7, 0xDE,
            // 0xDF, 0xE7 and 0xF7 themselves.
            if (symbol > 0xBF && symbol < 0xD7 || symbol > 0xD7 && symbol < 0xDE
                    || symbol > 0xDF && symbol < 0xE7 || symbol > 0xE7 && symbol < 0xEC
                    || symbol > 0xF1 && symbol < 0xF7 || symbol > 0xF8 && symbol < 0xFE
                    || symbol == 0x00A0 || symbol == 0x00A3 || symbol == 0x00A5) {
                builder.append("&#" + new Integer(symbol) + ";");
            }
            else if (symbol == '\u2018')
                builder.append("&#145;");
            else if (symbol == '\u2019')
                builder.append("&#146;");
            else if (symbol == '\u201C')
                builder.append("&#147;");
            else if (symbol == '\u201D')
                builder.append("&#148;");
            else if (symbol == '\u2022')
                builder.append("&#149;");
            else if (symbol == '\u2013')
                builder.append("&#150;");
            else if (symbol == '\u2014')
                builder.append("&#151;");
            else if (symbol == '\u2122')
                builder.append("&#153;");
            else
                builder.append(symbol);
        }
        return builder.toString();
    }
}
