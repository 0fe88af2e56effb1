/*
 * A single recorded SAX or stream-control event: a byte type code, an optional parameter list, and
 * the stream, level and creation number used when printing it. The constructors chain down to the
 * no-argument one, each setting more fields. The name constructors append uri, localName and qName
 * as parameters 0, 1 and 2, while characters events keep their text at parameter 0. Serialization
 * writes only the type and the parameters, clone is shallow, and two static counters track how
 * many events were created and cloned.
 */
package com.valtano.base;

import com.valtano.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * An event passed through a stream. The types in this class represent the SAX events, with the addition of
 * stream and listener control events such as END_STREAM and SUSPEND
 */
public class Event implements Externalizable, Cloneable {
    public static final long serialVersionUID = 1L;

    // Types of parameter encodings
    static final byte STRING = 0;
    /**
     * writeExternal writes OBJECT before a parameter list and NULL when there is none;
     * readExternal reads a list for any marker other than NULL.
     */
    static final byte OBJECT = 1;
    static final byte NULL = 2;
    // Types of events
    public static final byte PROCESSING_INSTRUCTION = 1;
    public static final byte START_PREFIX_MAPPING = 2;
    public static final byte END_PREFIX_MAPPING = 3;
    public static final byte START_DOCUMENT = 4;
    public static final byte END_DOCUMENT = 5;
    public static final byte START_ELEMENT = 6;
    public static final byte END_ELEMENT = 7;
    public static final byte CHARACTERS = 8;
    public static final byte START_DTD = 9;
    public static final byte END_DTD = 10;
    public static final byte START_ENTITY = 11;
    public static final byte END_ENTITY = 12;
    public static final byte START_CDATA = 13;
    public static final byte END_CDATA = 14;
    public static final byte COMMENT = 15;
    public static final byte ELEMENT_DECL = 16;
    public static final byte ATTRIBUTE_DECL = 17;
    public static final byte INTERNAL_ENTITY_DECL = 18;
    public static final byte EXTERNAL_ENTITY_DECL = 19;
    // This is only for the delta handler
    public static final byte START_STREAM = 20;
    // This is only for the delta handler
    public static final byte END_STREAM = 21;
    // This is only for the main event handler
    public static final byte SUSPEND = 22;
    // This is only for the main event handler
    public static final byte RELEASE = 23;
    // This is for ANY handler and the queue handler
    public static final byte DISCARD = 24;
    // This is for ANY handler and the queue handler
    public static final byte END_TUPLE_STREAM = 25;
    /**
     * Indexed by event code for toString, with slot 0 unused; a code outside 0 to 25 makes
     * toString throw.
     */
    static final String[]    TYPES = { "not used", "procInst", "startPreMap", "endPreMap", "startDoc", "endDoc",
            "startElem", "endElem", "char", "startDtd", "endDtd", "startEntity", "endEntity", "startCData", "endCData",
            "comment", "elemDecl", "attrDecl", "intEntDecl", "extEntDecl", "startStream", "endStream", "suspend",
            "release", "discard", "endTupleStr"

    };

    // The type of event
    public byte              _event;
    /**
     * Created on the first addParm; stays null for events with no parameters, which the getters
     * report as null.
     */
    protected List           _parms;
    // Always contains the original stream, even if the event is changed
    // to go someplace else
    public short             _stream       = -1;
    public short             _level;
    // Creation sequence number of this event
    public int               _timestamp    = _created++;
    /**
     * When set, toString adds [attr] after the type name.
     */
    public boolean           _attribute;

    // For memory management statistics
    public static int        _clones;
    /**
     * Each construction copies this into _timestamp and then increments it, so after
     * resetStatistics the next event gets 0 and the one after gets 1.
     */
    public static int        _created;

    public static void resetStatistics() {
        _clones = 0;
        _created = 0;
    }

    /**
     * Needed for Externalizable reading; field initializers still run, so a read event has _stream
     * -1 and a fresh _timestamp.
     */
    public Event() {
    }

    public Event(byte event, short stream, short level, String uri, String localName, String qName, Attributes attr) {
        this(event, stream, level, uri, localName, qName);
        // We can do this since we just created the event.
        SAXEventRecorder.setAttrsInEvent(this, attr, null, null, null);
    }

    public Event(byte event, short stream, short level, String uri, String localName, String qName) {
        this(event, stream, level);
        setNames(uri, localName, qName);
    }

    public Event(byte event, short stream, short level) {
        this(event);
        _stream = stream;
        _level = level;
    }

    public Event(byte event, short stream) {
        this(event);
        _stream = stream;
    }

    public Event(byte event) {
        this();
        _event = event;
    }

    /**
     * Each call appends, so calling setNames twice leaves six entries while the name getters keep
     * reading the first three.
     */
    public void addParm(Object parm) {
        if (_parms == null) {
            _parms = new ArrayList(3);
        }
        _parms.add(parm);
    }

    /**
     * An index past the end gives null instead of an exception; a negative index still throws from
     * List.get.
     */
    public Object getParm(int index) {
        if (_parms == null || index >= _parms.size()) {
            return null;
        }
        return _parms.get(index);
    }

    public String getUri() {
        if (_parms == null) {
            return null;
        }
        return (String)_parms.get(0);
    }

    public String getLocalName() {
        if (_parms == null) {
            return null;
        }
        return (String)_parms.get(1);
    }

    /**
     * Unlike getParm this reads the list directly, so a list with fewer than three entries, such
     * as a characters event holding only its text, throws IndexOutOfBoundsException.
     */
    public String getQName() {
        if (_parms == null) {
            return null;
        }
        return (String)_parms.get(2);
    }

    public void setNames(String uri, String localName, String qName) {
        addParm(uri);
        addParm(localName);
        addParm(qName);
    }

    public void setChars(String chars) {
        addParm(chars);
    }

    public String getCharsAsString() {
        return (String)getParm(0);
    }

    public String print() {
        return "";
    }

    // Externalizable handlers
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream, level, timestamp and attribute flag are not written, so a read event holds its
        // defaults for them.
        out.writeByte(_event);
        if (_parms == null) {
            out.writeByte(NULL);
        } else {
            out.writeByte(OBJECT);
            // Standard serialization writes the list with its elements, so every non-null
            // parameter must be serializable.
            out.writeObject(_parms);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        _event = in.readByte();
        if (in.readByte() != NULL) {
            _parms = (List)in.readObject();
        }
    }

    @Override
    public Object clone() {
        _clones++;
        try {
            // Object.clone is shallow: the copy shares the same parameter list, so addParm on
            // either shows in both, and it keeps the original _timestamp.
            return (Event)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(TYPES[_event]);
        if (_attribute) {
            sb.append("[attr]");
        }
        boolean opened = false;
        // A negative stream skips the S/L part; for example, new Event(START_DOCUMENT, (short)3,
        // (short)0) prints startDoc(S3,L0).
        if (_stream >= 0) {
            opened = true;
            sb.append("(S");
            sb.append(_stream);
            sb.append(",L");
            sb.append(_level);
        }
        // Characters events print parameter 0 in quotes and skip the rest of the list; other
        // events print the whole list.
        if (_event == CHARACTERS) {
            if (!opened) {
                sb.append("(");
            } else {
                sb.append(",");
            }
            opened = true;
            sb.append("\"");
            sb.append(Util.escapeForPrint(getCharsAsString()));
            sb.append("\"");
        } else if (_parms != null) {
            if (!opened) {
                sb.append("(");
            } else {
                sb.append(",");
            }
            opened = true;
            sb.append(Util.collectionToString(_parms));
        }
        if (opened) {
            sb.append(")");
        }
        return sb.toString();
    }
}
