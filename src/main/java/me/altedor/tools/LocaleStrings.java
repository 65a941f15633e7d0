package me.altedor.tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Strings kept in English and Arabic; get() answers in the device language, English otherwise.
 */
public class LocaleStrings {
    private final Map<String, String[]> strings = new HashMap<>();

    public void put(String key, String english, String arabic) {
        strings.put(key, new String[]{english, arabic});
    }

    public String get(String key) {
        String[] values = strings.get(key);
        if (values == null) return null;
        return "ar".equals(Locale.getDefault().getLanguage()) ? values[1] : values[0];
    }
}
