/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import org.xml.sax.Locator;

/**
 * A SAX Locator that may also know the byte offset in the document.
 */
public interface ByteLocator extends Locator {

    /**
     * The byte offset in the document, or -1 when it is not known.
     */
    long getOffset();

    /**
     * Orders by byte offset when both know it, else by line and column.
     */
    int compareTo(ByteLocator other);
}
