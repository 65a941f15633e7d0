package me.altedor.tools;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class UTF8Decoder {

    public static Charset utf8Charset() {
        return StandardCharsets.UTF_8;
    }

    /**
     * Turns the \\uXXXX and \/ escapes of a script value back into text; null stays null.
     */
    public static String decode(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (next == '/') {
                    out.append('/');
                    i++;
                    continue;
                }
                if (next == 'u' && i + 5 < text.length()) {
                    try {
                        out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                        i += 5;
                        continue;
                    } catch (NumberFormatException ignored) {}
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
