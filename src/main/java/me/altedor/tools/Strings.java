package me.altedor.tools;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks values out of raw page text (markup with inline scripts).
 */
public final class Strings {

    /**
     * The trimmed text inside the first &lt;tag&gt;...&lt;/tag&gt;, as a browser shows it, or null.
     */
    public static String pickAsHtmlTag(String tag, String html) {
        Matcher m = Pattern.compile("<" + tag + "(\\s[^>]*)?>(.*?)</" + tag + "\\s*>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        return m.find() ? Html.fromHtml(m.group(2), Html.FROM_HTML_MODE_LEGACY).toString().trim() : null;
    }

    /**
     * The value of the first "key": (or key:) in the text: a string's text with its escapes
     * undone, or the JSON of any other value; null when missing or null.
     */
    public static String pickAsJson(String key, String text) {
        Object value = pickValue(key, text, Object.class);
        return value == null ? null : value.toString();
    }

    /**
     * The JSON of the first array given to key in the text, or null.
     */
    public static String pickArrayAsJson(String key, String text) {
        Object value = pickValue(key, text, JSONArray.class);
        return value == null ? null : value.toString();
    }

    /**
     * The values of key in the objects of a JSON array, in order; objects without it are skipped.
     */
    public static List<String> pickFromJsonArray(String jsonArray, String key) throws JSONException {
        JSONArray array = new JSONArray(jsonArray);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && !item.isNull(key))
                values.add(item.get(key).toString());
        }
        return values;
    }

    /**
     * The text from start (included) to the next end after it (excluded), or null.
     */
    public static String pickFrom(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) return null;
        int to = text.indexOf(end, from + start.length());
        return to < 0 ? null : text.substring(from, to);
    }

    public static String removeAll(String part, String text) {
        return text.replace(part, "");
    }

    /**
     * The extension (without the dot) of the last path part, query and fragment left out; or null.
     */
    public static String pickExtensionOfUri(String uri) {
        String path = uri.split("[?#]", 2)[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
    }

    private static Object pickValue(String key, String text, Class<?> type) {
        Matcher m = Pattern.compile("(?<![\\w$])\"?" + Pattern.quote(key) + "\"?\\s*:\\s*").matcher(text);
        while (m.find()) {
            try {
                Object value = new JSONTokener(text.substring(m.end())).nextValue();
                if (value != JSONObject.NULL && type.isInstance(value)) return value;
            } catch (Exception ignored) {}
        }
        return null;
    }
}
