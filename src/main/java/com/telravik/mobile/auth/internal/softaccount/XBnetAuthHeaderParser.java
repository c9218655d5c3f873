package com.telravik.mobile.auth.internal.softaccount;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses values such as `Name a="1", b=2` into an element named "Name" with attributes a=1 and
 * b=2.
 */
public class XBnetAuthHeaderParser implements HeaderParser<XBnetAuthHeaderParser.HeaderElement> {

    static class HeaderElement {
        private String elementName;
        private Map<String, String> attributes;

        HeaderElement(String name) {
            elementName = name;
            attributes = new HashMap<>();
        }

        String getElementName() {
            return elementName;
        }

        Map<String, String> getAttributes() {
            return attributes;
        }

        void addAttribute(String key, String value) {
            attributes.put(key, value);
        }
    }

    /**
     * HeaderParser implementation.
     * See {@link HeaderParser#parseHeaderElementList(List)}.
     */
    @Override
    public List<HeaderElement> parseHeaderElementList(List<String> headerValues) {
        List<HeaderElement> elementList = new ArrayList<>();
        // Null input gives an empty list, never null. Values that cannot be parsed are left out.
        if (headerValues == null) {
            return elementList;
        }
        for (String headerValue : headerValues) {
            HeaderElement e = parseHeaderElement(headerValue);
            if (e != null) {
                elementList.add(e);
            }
        }
        return elementList;
    }

    /**
     * HeaderParser implementation.
     * See {@link HeaderParser#getElement(String, List)}.
     */
    @Override
    public HeaderElement getElement(String elementName, List<HeaderElement> headerElements) {
        // Names are compared case-sensitively, and the first match wins when names repeat.
        for (HeaderElement e : headerElements) {
            if (elementName.equals(e.getElementName())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Convenience method.
     * Gets the BattlenetToken element from the parsed header elements.
     *
     * @param headerElements The list of parsed header elements
     * @return The BattlenetToken element, or null if the element does not exist
     */
    public HeaderElement getBattlenetTokenElement(List<HeaderElement> headerElements) {
        return getElement("BattlenetToken", headerElements);
    }

    /* Parses a header element, including any attributes and values, if present. Returns null if the
     * header element cannot be parsed or does not exist.
     */
    private HeaderElement parseHeaderElement(String headerValue) {
        try {
            // Limit 2 keeps everything after the first space as attribute text. A value with no
            // space fails at split[1] and yields null.
            String[] split = headerValue.split(" ", 2);
            String elementName = split[0].trim();
            String elementValue = split[1].trim();

            HeaderElement parsedElement = new HeaderElement(elementName);

            String[] attributes = elementValue.split(",");
            for (String a : attributes) {
                Pair<String, String> attr = parseElementAttribute(a);
                if (attr != null) {
                    // A repeated key overwrites its earlier value.
                    parsedElement.addAttribute(attr.first, attr.second);
                }
            }

            return parsedElement;
        } catch (IndexOutOfBoundsException ignore) {
            // tried to access non-existent array indices
            return null;
        }
    }

    // Parses an attribute within a header element.
    private Pair<String, String> parseElementAttribute(String attributeString) {
        try {
            // Only the first two pieces are used, so `a=b=c` gives value "b". A piece with no "="
            // yields null and is skipped.
            String[] pair = attributeString.split("=");
            // All double quotes are removed from the value, not just the surrounding pair.
            String value = pair[1].replaceAll("\"", "");
            return new Pair<>(pair[0].trim(), value.trim());
        } catch (IndexOutOfBoundsException ignore) {
            // tried to access non-existent array indices
            return null;
        }
    }
}
