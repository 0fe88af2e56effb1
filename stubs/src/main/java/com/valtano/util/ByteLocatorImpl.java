/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import org.xml.sax.Locator;

/**
 * A copy of a location, which may be changed.
 */
public class ByteLocatorImpl implements ByteLocator {

    private String _publicId;

    private String _systemId;

    private int _lineNumber;

    private int _columnNumber;

    private long _offset = -1;

    public ByteLocatorImpl(Locator source) {
        _publicId = source.getPublicId();
        _systemId = source.getSystemId();
        _lineNumber = source.getLineNumber();
        _columnNumber = source.getColumnNumber();
        if (source instanceof ByteLocator) {
            _offset = ((ByteLocator) source).getOffset();
        }
    }

    /**
     * Whether the byte offset is known.
     */
    public boolean isByteLocator() {
        return _offset >= 0;
    }

    @Override
    public long getOffset() {
        return _offset;
    }

    public void setOffset(long offset) {
        _offset = offset;
    }

    @Override
    public String getPublicId() {
        return _publicId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public int getLineNumber() {
        return _lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        _lineNumber = lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return _columnNumber;
    }

    public void setColumnNumber(int columnNumber) {
        _columnNumber = columnNumber;
    }

    @Override
    public int compareTo(ByteLocator other) {
        if (_offset >= 0 && other.getOffset() >= 0) {
            return Long.compare(_offset, other.getOffset());
        }
        if (_lineNumber != other.getLineNumber()) {
            return Integer.compare(_lineNumber, other.getLineNumber());
        }
        return Integer.compare(_columnNumber, other.getColumnNumber());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteLocator && compareTo((ByteLocator) o) == 0;
    }

    @Override
    public int hashCode() {
        return _offset >= 0 ? Long.hashCode(_offset) : _lineNumber * 31 + _columnNumber;
    }

    @Override
    public String toString() {
        return "line " + _lineNumber + " col " + _columnNumber + (_offset >= 0 ? " offset " + _offset : "");
    }
}
