/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered stream that keeps the stream it reads from.
 */
public class BufferedInputStreamWithParent extends BufferedInputStream {

    public BufferedInputStreamWithParent(InputStream parent) {
        super(parent);
    }
}
