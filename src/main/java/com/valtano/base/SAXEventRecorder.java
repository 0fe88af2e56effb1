package com.valtano.base;

import com.valtano.util.QName;
import com.valtano.util.Serializer;
import com.valtano.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This class implements a ContentHandler which records SAX events. These events
 * can then be replayed to another ContentHandler A filter stylesheet can be
 * constructed which records data from an input document and then re-emits this
 * data after it has relocated in the output document.
 */
public class SAXEventRecorder extends XMLFilterImpl implements LexicalHandler,
        DeclHandler, DTDHandler, Externalizable, Serializer
{
    private static final Logger _log = LoggerFactory.getLogger(SAXEventRecorder.class);

    public static final long     serialVersionUID = 1L;

    /**
     * Tag bytes written ahead of the queue by writeExternal and checked by readExternal.
     */
    protected static final byte  STRING           = 0;
    protected static final byte  OBJECT           = 1;
    protected static final byte  NULL             = 2;

    /**
     * Recording order is replay order. Bounded or unbounded depending on the constructor argument.
     */
    protected BlockingQueue      _events;

    /**
     * Replay cursor. It is reset by setupReplay, and readAttribute advances it as well.
     */
    protected Iterator           _iterator;
    /**
     * Keyed by the element QName. Each value lists the prefixes declared by xmlns attributes when
     * that element started. endElement uses it to queue the matching end-prefix-mapping events.
     */
    protected Map                _prefixMappings   = new HashMap();

    /**
     * Incremented only after startElement forwards, and decremented before endElement records, so
     * an element's start and end carry the same level. For example, root start 0, child start 1,
     * child end 1, root end 0.
     */
    public short                 _elementDepth;
    /**
     * Counts nested startDocument calls so that only the outermost pair is recorded.
     */
    public int                   _documentDepth;

    /**
     * Set only by the instance putEvent. Prefix events queued through the static putEvent do not
     * update it.
     */
    protected Event              _mostRecentlyAddedEvent;
    protected Stack<ContentHandler> _contentHandlerStack;

    protected static final String XMLNS            = "xmlns";
    protected static final String EMPTY_STRING     = "";

    /**
     * Readable name for the delete argument of replay.
     */
    public static final boolean DELETE           = true;

    public SAXEventRecorder() {
        this(0);
    }

    /**
     * A positive capacity gives a bounded queue, and recording then blocks until a consumer takes
     * events. Zero or a negative value gives an unbounded queue.
     */
    public SAXEventRecorder(int boundedCapacity) {
        if (boundedCapacity > 0) {
            _events = new ArrayBlockingQueue(boundedCapacity);
        } else {
            _events = new LinkedBlockingQueue();
        }

        // Internal handler stack
        _contentHandlerStack = new Stack();
    }

    /**
     * Push a content handler and set the content handler of the pushed value
     * into the recorder.
     */
    public void pushContentHandler(ContentHandler ch) {
        // Forwarded events go to whatever handler is on top of the stack.
        _contentHandlerStack.push(ch);
        setContentHandler(ch);
    }

    /**
     * Pop a content handler. Set the content handler of the new top of the
     * stack into the recorder.
     */
    public void popContentHandler() {
        // At least two handlers must be on the stack. Popping the only one leaves nothing for
        // peek, which then throws EmptyStackException.
        _contentHandlerStack.pop();
        setContentHandler(_contentHandlerStack.peek());
    }

    public int getEventCount() {
        // Includes prefix-mapping events queued on behalf of xmlns attributes.
        return _events.size();
    }

    /**
     * Get the next event from the queue, waiting up to one second. Throws
     * SAXException if no event became available.
     */
    public Event getNextEventOrBlock() throws SAXException, InterruptedException {
        // Waits at most one second. An interrupt during the wait propagates as
        // InterruptedException.
        Event e = (Event) _events.poll(1, TimeUnit.SECONDS);
        if (e == null) {
            throw new SAXException("No event available");
        }

        return e;
    }

    /**
     * Get the next event from the queue - don't block. Returns null if no
     * events are available.
     */
    public Event getNextEvent() throws SAXException {
        try {
            // A zero timeout never waits, so an interrupt is not expected here.
            return (Event) _events.poll(0, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Util.impossible(ex);
            return null;
        }
    }

    /**
     * Get the next if it is on the queue; don't remove it from the queue.
     */
    public Event peekNextEvent() throws SAXException {
        // Returns null when the queue is empty.
        return (Event) _events.peek();
    }

    protected void setupReplay() {
        // The iterators of these java.util.concurrent queues are weakly consistent. Events put
        // during a replay may or may not be reached.
        _iterator = _events.iterator();
    }

    protected Event nextEventForReplay() throws SAXException {
        if (_iterator.hasNext()) {
            return (Event) _iterator.next();
        }

        return null;
    }

    /**
     * Replays everything without deleting, so the same events can be replayed again.
     */
    public void replay(ContentHandler handler) throws SAXException {
        replay(handler, -1, false);
    }

    /**
     * Replay the recorded events on another ContentHandler. If count > -1 only
     * replay the specified number If delete == true, remove the event from the
     * list. If count > -1 we are replaying a "partial" set
     */
    public void replay(ContentHandler handler, int count, boolean delete)
        throws SAXException {
        // Every call starts again from the head. Without delete, repeated partial replays deliver
        // the same leading events.
        setupReplay();

        int eventCount = 0;

        while (true) {
            // With count 2, eventCount reaches 3 before the third fetch, so exactly two events go
            // out. Count 0 sends none, and any other negative count also sends none.
            eventCount++;
            if (count != -1) {
                if (count < eventCount) {
                    return;
                }
            }

            Event saxEvent = nextEventForReplay();
            if (saxEvent == null) {
                break;
            }

            if (delete == true) {
                // Removes the event from the queue itself before it is dispatched. If the handler
                // throws, the event is already gone.
                _iterator.remove();
            }

            if (_log.isDebugEnabled()) {
                _log.debug("replay: " + saxEvent);
            }

            // Codes match the recording methods below. START_DTD to COMMENT need a
            // LexicalHandler and ELEMENT_DECL to EXTERNAL_ENTITY_DECL a DeclHandler, otherwise
            // the cast throws ClassCastException.
            switch (saxEvent._event) {
                case Event.PROCESSING_INSTRUCTION:
                    handler.processingInstruction((String)saxEvent.getParm(0), (String)saxEvent.getParm(1));
                    break;
                case Event.START_PREFIX_MAPPING:
                    handler.startPrefixMapping((String)saxEvent.getParm(0), (String)saxEvent.getParm(1));
                    break;
                case Event.END_PREFIX_MAPPING:
                    handler.endPrefixMapping((String)saxEvent.getParm(0));
                    break;
                case Event.START_DOCUMENT:
                case Event.START_STREAM:
                    // Fake document start events can be in the list
                    handler.startDocument();
                    break;
                case Event.END_DOCUMENT:
                case Event.END_STREAM:
                    handler.endDocument();
                    break;
                case Event.START_ELEMENT:
                    // Get all the attributes
                    Attributes attributes = attrsFromEvent(saxEvent);

                    // Parameters 0 to 2 are the names set by setNames. attrsFromEvent reads
                    // parameter 3 and accepts it being null.
                    handler.startElement((String)saxEvent.getParm(0),
                                         (String)saxEvent.getParm(1),
                                         (String)saxEvent.getParm(2), attributes);
                    break;
                case Event.END_ELEMENT:
                    handler.endElement((String)saxEvent.getParm(0), (String)saxEvent.getParm(1),
                                       (String)saxEvent.getParm(2));
                    break;
                case Event.CHARACTERS:
                    // The recorded String is replayed whole, from offset 0.
                    char[] chars = ((String) saxEvent.getParm(0)).toCharArray();
                    handler.characters(chars, 0, chars.length);
                    break;
                case Event.START_DTD:
                    ((LexicalHandler) handler).startDTD((String)saxEvent.getParm(0), (String)saxEvent.getParm(1),
                                                          (String)saxEvent.getParm(2));
                    break;
                case Event.END_DTD:
                    ((LexicalHandler) handler).endDTD();
                    break;
                case Event.START_ENTITY:
                    ((LexicalHandler) handler).startEntity((String)saxEvent.getParm(0));
                    break;
                case Event.END_ENTITY:
                    ((LexicalHandler) handler).endEntity((String)saxEvent.getParm(0));
                    break;
                case Event.START_CDATA:
                    ((LexicalHandler) handler).startCDATA();
                    break;
                case Event.END_CDATA: {
                    ((LexicalHandler) handler).endCDATA();
                    break;
                }
                case Event.COMMENT:
                    // Replays the copy that comment() recorded.
                    char[] cchars = (char[])saxEvent.getParm(0);
                    int cstart = (Integer) saxEvent.getParm(1);
                    int cend = (Integer) saxEvent.getParm(2);
                    ((LexicalHandler) handler).comment(cchars, cstart, cend);
                    break;
                case Event.ELEMENT_DECL:
                    ((DeclHandler) handler).elementDecl((String)saxEvent.getParm(0),
                                                        (String)saxEvent.getParm(1));
                    break;
                case Event.ATTRIBUTE_DECL:
                    ((DeclHandler) handler).attributeDecl((String)saxEvent.getParm(0),
                                                          (String)saxEvent.getParm(1),
                                                          (String)saxEvent.getParm(2),
                                                          (String)saxEvent.getParm(3),
                                                          (String)saxEvent.getParm(4));
                    break;
                case Event.INTERNAL_ENTITY_DECL:
                    ((DeclHandler) handler).internalEntityDecl((String) saxEvent.getParm(0),
                                                               (String) saxEvent.getParm(1));
                    break;
                case Event.EXTERNAL_ENTITY_DECL:
                    ((DeclHandler) handler).externalEntityDecl((String) saxEvent.getParm(0),
                                                               (String) saxEvent.getParm(1),
                                                               (String) saxEvent.getParm(2));
                    break;
                // END_TUPLE_STREAM is accepted and skipped.
                case Event.END_TUPLE_STREAM:
                    break;
                default:
                    // Aborts the replay. With delete, the events already taken stay removed.
                    throw new SAXException("Unrecognized event: " + saxEvent._event);

            }
        }
    }

    public List<Event> getEvents() throws SAXException {
        // Snapshot copy. Later changes to the queue do not affect the returned list.
        List<Event> events = new ArrayList();
        events.addAll(_events);
        return events;
    }

    /**
     * Remove the given event from the queue.
     */
    public void removeEvent(Event e) {
        // Removes at most one element equal to e.
        _events.remove(e);
    }

    /**
     * Reads an attribute written in element form. A start event is followed by an optional
     * characters event holding the value, then an end event flagged _attribute. With no characters
     * event, no attribute is added.
     */
    protected void readAttribute(AttributesImpl attributes, Event saxEvent) throws SAXException {

        Event valueEvent = nextEventForReplay();
        if (valueEvent == null) {
            Util.impossible("START_ELEMENT for attr not followed by something");
        }

        Event endEvent = null;
        // Anything other than characters is taken as the closing event.
        if (valueEvent._event == Event.CHARACTERS) {
            // Ugly code to get the value of an attribute into the attributes
            // instance
            String value = valueEvent.getCharsAsString();
            attributes.addAttribute((String) saxEvent.getParm(0), // URI
                                    (String) saxEvent.getParm(1), // name
                                    (String) saxEvent.getParm(2), // uri/name
                                    "", // type not known
                                    value);
        } else {
            endEvent = valueEvent;
        }

        if (endEvent == null) {
            endEvent = nextEventForReplay();
        }

        // The closing event must be END_ELEMENT with _attribute set.
        if (endEvent == null || endEvent._event != Event.END_ELEMENT
            || endEvent._attribute == false) {
            Util.impossible("START_ELEMENT for attr not closed by END_ELEMENT");
        }
    }

    protected void putEvent(Event saxEvent) {
        _mostRecentlyAddedEvent = saxEvent;
        putEvent(_events, saxEvent);
    }

    /**
     * Blocks while a bounded queue is full. Interrupts are retried rather than propagated, so this
     * returns only once the event is queued.
     */
    protected static void putEvent(BlockingQueue events, Event saxEvent) {
        boolean done = false;
        while (!done) {
            try {
                events.put(saxEvent);
                if (_log.isDebugEnabled()) {
                    _log.debug("put: " + saxEvent);
                }
                done = true;
            } catch (InterruptedException ie) {
                // Try again
            }
        }
    }

    /**
     * 1) Receive notification of a processing instruction. The Parser will
     * invoke this method once for each processing instruction found: note that
     * processing instructions may occur before or after the main document
     * element.
     */
    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        // Each recorder queues first and forwards afterwards, so the event is already in the queue
        // while the downstream handler runs.
        Event saxEvent = new Event(Event.PROCESSING_INSTRUCTION);
        saxEvent.addParm(target);
        saxEvent.addParm(data);
        putEvent(saxEvent);
        super.processingInstruction(target, data);
    }

    /**
     * 2) Begin the scope of a prefix-URI Namespace mapping. The information
     * from this event is not necessary for normal Namespace processing: the
     * SAX XML reader will automatically replace prefixes for element and
     * attribute names.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        Event saxEvent = new Event(Event.START_PREFIX_MAPPING);
        saxEvent.addParm(prefix);
        saxEvent.addParm(uri);
        putEvent(saxEvent);
        super.startPrefixMapping(prefix, uri);
    }

    /**
     * 3) End the scope of a prefix-URI mapping.
     */
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        Event saxEvent = new Event(Event.END_PREFIX_MAPPING);
        saxEvent.addParm(prefix);
        putEvent(saxEvent);
        super.endPrefixMapping(prefix);
    }

    /**
     * 4) Receive notification of the beginning of a document.
     */
    @Override
    public void startDocument() throws SAXException {
        // Nested startDocument calls are still forwarded, but only the outermost one is recorded.
        _documentDepth++;
        // Store startDocument which are not nested inside another
        // startDocument
        if (_documentDepth <= 1) {
            Event saxEvent = new Event(Event.START_DOCUMENT);
            putEvent(saxEvent);
        }

        super.startDocument();
    }

    /**
     * 5) Receive notification of the end of a document.
     */
    @Override
    public void endDocument() throws SAXException {
        // Checked before the decrement, so the outermost end sees depth 1. A nested end at depth 2
        // is forwarded but not recorded.
        if (_documentDepth <= 1) {
            Event saxEvent = new Event(Event.END_DOCUMENT);
            putEvent(saxEvent);
        }

        _documentDepth--;

        super.endDocument();
    }

    /**
     * 6) Receive notification of the start of an element.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName,
                             Attributes attributes) throws SAXException {
        // Make a new event
        Event saxEvent = new Event(Event.START_ELEMENT);

        // Captured before _elementDepth is incremented below.
        saxEvent._level = _elementDepth;
        saxEvent.setNames(namespaceURI, localName, qualifiedName);

        // Construct a QName of the element
        QName elementName = null;
        if (namespaceURI != null) {
            elementName = new QName(localName, namespaceURI);
        } else {
            elementName = new QName(localName, null);
        }

        // Queues start-prefix-mapping events for xmlns attributes before the element event itself,
        // so on replay the mappings precede startElement.
        setAttrsInEvent(saxEvent, attributes, _events, _prefixMappings, elementName);
        putEvent(saxEvent);

        // Pass it on
        super.startElement(namespaceURI, localName, qualifiedName, attributes);

        _elementDepth++;
    }

    /**
     * 7) Receive notification of the end of an element.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
        _elementDepth--;
        Event saxEvent = new Event(Event.END_ELEMENT);
        saxEvent._level = _elementDepth;
        saxEvent.setNames(namespaceURI, localName, qName);
        // The end event is queued before the endPrefixMapping events built below, the order SAX
        // uses.
        putEvent(saxEvent);

        // If we had any mappings involving this element, output them
        // here since we are done with the element (the way the SAX
        // specification seems to work)

        // Construct a QName of the element
        QName elementName = null;
        if (namespaceURI != null) {
            elementName = new QName(localName, namespaceURI);
        } else {
            elementName = new QName(localName, null);
        }

        // Looked up by element name, not by element instance, and taken out, so a later element
        // of the same name ends only the prefixes it declares itself.
        List prefixes = (List) _prefixMappings.remove(elementName);
        if (prefixes != null) {
            Iterator itr = prefixes.iterator();
            while (itr.hasNext()) {
                Event prefixEvent = new Event(Event.END_PREFIX_MAPPING);
                prefixEvent.addParm(itr.next());
                putEvent(prefixEvent);
            }
        }

        super.endElement(namespaceURI, localName, qName);
    }

    /**
     * 8) Receive notification of character data.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        Event saxEvent = new Event(Event.CHARACTERS);
        // Copies the range, because SAX parsers may reuse the array after this call returns.
        saxEvent.addParm(new String(ch, start, length));
        putEvent(saxEvent);
        super.characters(ch, start, length);
    }

    /**
     * Report the start of DTD declarations, if any. This method is intended to
     * report the beginning of the DOCTYPE declaration; if the document has no
     * DOCTYPE declaration, this method will not be invoked.
     */
    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // DTD, lexical and declaration events are recorded only and are not passed on.
        Event saxEvent = new Event(Event.START_DTD);
        saxEvent.addParm(name);
        saxEvent.addParm(publicId);
        saxEvent.addParm(systemId);
        putEvent(saxEvent);
    }

    /**
     * Report the end of DTD declarations.
     */
    @Override
    public void endDTD() throws SAXException {
        Event saxEvent = new Event(Event.END_DTD);
        putEvent(saxEvent);
    }

    /**
     * Report the beginning of some internal and external XML entities.
     */
    @Override
    public void startEntity(String name) throws SAXException {
        Event saxEvent = new Event(Event.START_ENTITY);
        saxEvent.addParm(name);
        putEvent(saxEvent);
    }

    /**
     * Report the end of an entity.
     */
    @Override
    public void endEntity(String name) throws SAXException {
        Event saxEvent = new Event(Event.END_ENTITY);
        saxEvent.addParm(name);
        putEvent(saxEvent);
    }

    /**
     * Report the start of a CDATA section.
     */
    @Override
    public void startCDATA() throws SAXException {
        Event saxEvent = new Event(Event.START_CDATA);
        putEvent(saxEvent);
    }

    /**
     * Report the end of a CDATA section.
     */
    @Override
    public void endCDATA() throws SAXException {
        Event saxEvent = new Event(Event.END_CDATA);
        putEvent(saxEvent);
    }

    /**
     * Report an XML comment anywhere in the document. This callback will be
     * used for comments inside or outside the document element, including
     * comments in the external DTD subset (if read). Content may be an empty
     * string.
     */
    @Override
    public void comment(char[] ch, int start, int end) throws SAXException {
        Event saxEvent = new Event(Event.COMMENT);
        // Copies the range, because SAX parsers may reuse the array after this call returns; the
        // copy's start and the length are boxed to Integer and unboxed again in replay.
        saxEvent.addParm(Arrays.copyOfRange(ch, start, start + end));
        saxEvent.addParm(0);
        saxEvent.addParm(end);
        putEvent(saxEvent);
    }

    /**
     * Report an element type declaration.
     */
    @Override
    public void elementDecl(String name, String model) throws SAXException {
        Event saxEvent = new Event(Event.ELEMENT_DECL);
        saxEvent.addParm(name);
        saxEvent.addParm(model);
        putEvent(saxEvent);
    }

    /**
     * Report an attribute type declaration.
     */
    @Override
    public void attributeDecl(String eName, String aName, String type, String valueDefault,
                              String value) throws SAXException {
        Event saxEvent = new Event(Event.ATTRIBUTE_DECL);
        saxEvent.addParm(eName);
        saxEvent.addParm(aName);
        saxEvent.addParm(type);
        saxEvent.addParm(valueDefault);
        saxEvent.addParm(value);
        putEvent(saxEvent);
    }

    /**
     * Report an internal entity declaration.
     */
    @Override
    public void internalEntityDecl(String name, String value) throws SAXException {
        Event saxEvent = new Event(Event.INTERNAL_ENTITY_DECL);
        saxEvent.addParm(name);
        saxEvent.addParm(value);
        putEvent(saxEvent);
    }

    /**
     * Report a parsed external entity declaration.
     */
    @Override
    public void externalEntityDecl(String name, String publicId, String sysId) throws SAXException {
        Event saxEvent = new Event(Event.EXTERNAL_ENTITY_DECL);
        saxEvent.addParm(name);
        saxEvent.addParm(publicId);
        saxEvent.addParm(sysId);
        putEvent(saxEvent);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the event queue is serialized. Depths, prefix mappings and the handler stack are
        // not.
        if (_events == null) {
            out.writeByte(NULL);
        } else {
            out.writeByte(OBJECT);
            out.writeObject(_events);
        }

    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        byte type = in.readByte();
        // Any tag other than NULL reads a queue. On NULL, _events keeps whatever the no-arg
        // constructor created.
        if (type != NULL) {
            _events = (BlockingQueue) in.readObject();
        }
    }

    /**
     * Add a parameter to an event which is the list of (model) attributes. This
     * method can also be called by clients who are constructing an event
     * manually.
     */
    public static void setAttrsInEvent(Event event, Attributes attributes, BlockingQueue events,
                                       Map prefixMappings, QName elementName) {
        // With no attributes, no parameter is added, so parameter 3 is absent.
        if (attributes == null || attributes.getLength() <= 0) {
            // No attributes
            return;
        }

        List attParmList = new ArrayList(attributes.getLength());
        String[] attParms = null;

        // Store the attributes in a list and also store the
        // ones that map prefixes
        int len = attributes.getLength();
        for (int i = 0; i < len; i++) {
            String attLocalName = attributes.getLocalName(i);
            // Any local name that begins with xmlns counts as a declaration. For "xmlns:foo" the
            // prefix is substring(6), "foo". A bare "xmlns" maps the default namespace.
            if (attLocalName.startsWith(XMLNS)) {
                String prefix = null;
                if (attLocalName.length() > XMLNS.length()) {
                    prefix = attLocalName.substring(XMLNS.length() + 1);
                } else {
                    // default namespace
                    prefix = EMPTY_STRING;
                }

                // Allow the event queue to be null for simulation purposes,
                // where we're only interested in the prefix mapping.
                if (events != null) {
                    // When events is non-null, prefixMappings must be non-null too.
                    Event prefixEvent = new Event(Event.START_PREFIX_MAPPING);
                    prefixEvent.addParm(prefix);
                    prefixEvent.addParm(attributes.getValue(i));
                    putEvent(events, prefixEvent);

                    // Make note of the prefix
                    List prefixes = (List)prefixMappings.get(elementName);
                    if (prefixes == null) {
                        prefixes = new ArrayList();
                        prefixMappings.put(elementName, prefixes);
                    }
                    prefixes.add(prefix);
                }
            } else {
                // Make a string array for the attribute
                attParms = new String[5]; // uri, localname, qname, type, value
                attParms[0] = attributes.getURI(i);
                attParms[1] = attLocalName;
                attParms[2] = attributes.getQName(i);
                attParms[3] = attributes.getType(i);
                attParms[4] = attributes.getValue(i);

                attParmList.add(attParms);
            }
        }
        // Added even when every attribute was an xmlns declaration, in which case the list is
        // empty.
        event.addParm(attParmList);
    }

    /**
     * Construct a list of the attributes stored in an Event. This is used when
     * playing back the events.
     */
    public static Attributes attrsFromEvent(Event event) {
        AttributesImpl attributes = new AttributesImpl();
        // Parameter 3 as added by setAttrsInEvent. An empty AttributesImpl is returned when it is
        // null.
        List attParmList = (List) event.getParm(3);

        if (attParmList != null) {
            int len = attParmList.size();
            for (int i = 0; i < len; i++) {
                String[] attParms = (String[]) attParmList.get(i);
                attributes.addAttribute(attParms[0], attParms[1], attParms[2], attParms[3],
                                        attParms[4]);
            }
            return attributes;
        }

        return attributes;
    }

    // Serializer methods
    public ContentHandler asContentHandler() throws IOException {
        // The recorder is its own output. The stream and result setters below are ignored and the
        // getters return null.
        return this;
    }

    public OutputStream getOutputByteStream() {
        return null;
    }

    public Writer getOutputCharStream() {
        return null;
    }

    public void setOutputByteStream(OutputStream output) {
        // Not supported
    }

    public void setOutputCharStream(Writer output) {
        // Not supported
    }

    public void setResult(Result output) {
        // Not supported
    }
};
