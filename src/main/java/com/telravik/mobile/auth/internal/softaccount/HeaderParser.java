/*
 * Parses raw header values into elements of T and picks one by scheme.
 */
package com.telravik.mobile.auth.internal.softaccount;

import java.util.List;

public interface HeaderParser<T> {
    List<T> parseHeaderElementList(List<String> rawHeaders);
    T getElement(String scheme, List<T> parsedHeaders);
}
