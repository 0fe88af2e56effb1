/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import java.util.Objects;

/**
 * An XML name: a local name and an optional namespace URI. Equal names are equal keys.
 */
public class QName {

    private final String _localName;

    private final String _namespaceURI;

    public QName(String localName, String namespaceURI) {
        _localName = localName;
        _namespaceURI = namespaceURI;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QName)) {
            return false;
        }
        QName other = (QName) o;
        return Objects.equals(_localName, other._localName)
                && Objects.equals(_namespaceURI, other._namespaceURI);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_localName, _namespaceURI);
    }

    @Override
    public String toString() {
        return _namespaceURI == null ? _localName : "{" + _namespaceURI + "}" + _localName;
    }
}
