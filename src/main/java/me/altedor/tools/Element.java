/*
 * Builds HTML markup. Each Element is either a text leaf or a container of child elements.
 * toString renders the tree recursively, escaping the class list, attribute values and text.
 */
package me.altedor.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTML element holding escaped text or child elements; toString() gives its markup.
 */
public class Element {
    private final String tag;
    private final String text;
    /**
     * Exactly one of text and children is null, depending on which constructor was used.
     */
    private final List<Element> children;
    private final List<String> cssClasses = new ArrayList<>();
    /**
     * Insertion order is kept in the output, and re-adding a name replaces its value in place.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public Element(String tag, String text) {
        this.tag = tag;
        this.text = text;
        this.children = null;
    }

    public Element(String tag, List<Element> children) {
        this.tag = tag;
        this.text = null;
        this.children = children;
    }

    public void addCssClass(String cssClass) {
        cssClasses.add(cssClass);
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder html = new StringBuilder("<").append(tag);
        if (!cssClasses.isEmpty())
            html.append(" class=\"").append(escape(String.join(" ", cssClasses))).append('"');
        for (Map.Entry<String, String> attribute : attributes.entrySet())
            html.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        html.append('>');
        if (text != null) html.append(escape(text));
        // Children render through their own toString, so each leaf's text is escaped once and
        // never again by its parent.
        if (children != null) for (Element child : children) html.append(child);
        return html.append("</").append(tag).append('>').toString();
    }

    /**
     * '&' is replaced first so entities made by the later replacements are not escaped twice; '<'
     * becomes "&lt;", not "&amp;lt;".
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
