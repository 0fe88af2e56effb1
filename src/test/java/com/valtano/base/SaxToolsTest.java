/*
 * Checks the SAX tools: SAXEventRecorder records, replays, serializes and partly deletes events;
 * TreeReader builds a node tree from elements; NodeVisitorReader pairs elements with the nodes of
 * an existing tree; SaxMultiLevelDelegate opens and closes the levels between nodes;
 * NodeLocationCache stores, combines and shifts document locations. Listing turns handler
 * callbacks into strings, so event sequences compare as plain lists. The parse helper sets up a
 * namespace-aware parser that also reports xmlns declarations as attributes. setUp takes its
 * runtime from Host.runtime and keeps the Item type for making nodes.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;
import com.valtano.util.ByteLocator;
import com.valtano.util.ByteLocatorImpl;

/**
 * J14 and J15: recording and replaying SAX events, trees read and walked from SAX, events across
 * levels, and node locations in a document.
 */
public class SaxToolsTest
{
	/**
	 * The root declares the prefix p, so parsing yields a prefix mapping. b has one attribute and
	 * text, and p:c holds an empty d.
	 */
	static final String XML = "<a xmlns:p='urn:p'><b x='1'>text</b><p:c><d/></p:c></a>";

	private ExampleRuntime _runtime;

	private BaseTypeNode _item;

	/**
	 * Writes down each event it gets.
	 */
	static class Listing extends DefaultHandler
	{
		/**
		 * startDocument and endDocument are not overridden, so they never appear here even when
		 * replayed.
		 */
		List<String> _events = new ArrayList<String>();

		public void startPrefixMapping(String prefix, String uri)
		{
			_events.add("map " + prefix + "=" + uri);
		}

		public void endPrefixMapping(String prefix)
		{
			_events.add("unmap " + prefix);
		}

		public void startElement(String uri, String local, String qName, Attributes atts)
		{
			// Records only the attribute count. With namespace-prefixes on, the root's xmlns:p
			// counts, so XML gives "start a 1".
			_events.add("start " + qName + " " + atts.getLength());
		}

		public void endElement(String uri, String local, String qName)
		{
			_events.add("end " + qName);
		}

		public void characters(char[] ch, int start, int length)
		{
			_events.add("text " + new String(ch, start, length));
		}
	}

	/**
	 * A product node that is not shown, so its locations are made from its children's.
	 */
	public static class Hidden extends ParentIsMainNodeImpl
	{
		/**
		 * Returning false makes the location cache build this node's locations from its children,
		 * as nodeLocations checks.
		 */
		public Hidden(BaseTypeNode type)
		{
			super(type);
		}

		@Override
		public boolean isVisible()
		{
			return false;
		}
	}

	@BeforeEach
	public void setUp() throws Exception
	{
		_runtime = Host.runtime();
		_item = _runtime.getType(ExampleRuntime.ITEM);
	}

	static void parse(String xml, org.xml.sax.ContentHandler handler) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// This feature makes xmlns declarations appear in the Attributes as well as through
		// startPrefixMapping.
		factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void recorderReplaysWhatItRecorded() throws Exception
	{
		SAXEventRecorder recorder = new SAXEventRecorder();
		Listing direct = new Listing();
		recorder.pushContentHandler(direct);
		parse(XML, recorder);

		Listing replayed = new Listing();
		recorder.replay(replayed);
		// The first and last entries, the mapping and unmapping of p around a, are left out.
		// Everything between must match in order, and the next check only needs "unmap p" to be
		// present somewhere.
		assertEquals(direct._events.subList(1, direct._events.size() - 1),
				replayed._events.subList(1, replayed._events.size() - 1));
		assertTrue(replayed._events.contains("unmap p"), replayed._events.toString());
		// Index 2 follows "map p=urn:p" and "start a 1".
		assertEquals("start b 1", replayed._events.get(2));

		// A later element of the same name ends only the prefixes it declares itself
		SAXEventRecorder sameNames = new SAXEventRecorder();
		AttributesImpl declares = new AttributesImpl();
		// The prefix is declared only as an xmlns attribute, with no startPrefixMapping call. The
		// replay below still starts with "map p=urn:p", and only the first a is followed by "unmap
		// p".
		declares.addAttribute("", "xmlns:p", "xmlns:p", "CDATA", "urn:p");
		sameNames.startElement("", "a", "a", declares);
		sameNames.endElement("", "a", "a");
		sameNames.startElement("", "a", "a", new AttributesImpl());
		sameNames.endElement("", "a", "a");
		Listing ends = new Listing();
		sameNames.replay(ends);
		assertEquals(List.of("map p=urn:p", "start a 0", "end a", "unmap p", "start a 0", "end a"),
				ends._events);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			// writeObject throws NotSerializableException unless the recorder and its recorded
			// events are serializable, so this also checks that.
			out.writeObject(recorder);
		}
		SAXEventRecorder copy = (SAXEventRecorder) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		Listing again = new Listing();
		copy.replay(again);
		assertEquals(replayed._events, again._events);

		// startDocument, then the prefix mapping and the start of a
		int count = recorder.getEvents().size();
		Listing three = new Listing();
		// Replays the first three recorded events (startDocument, the mapping of p, the start of
		// a) and removes them. Listing shows only two of them, and the recorder ends up three
		// events shorter.
		recorder.replay(three, 3, SAXEventRecorder.DELETE);
		assertEquals(replayed._events.subList(0, 2), three._events);
		assertEquals(count - 3, recorder.getEvents().size());

		// Comments keep their own text, though the parser reuses its buffer
		SAXEventRecorder lexical = new SAXEventRecorder();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(lexical);
		// Registering the recorder as the lexical handler lets it receive comments and CDATA
		// bounds as well as content events.
		reader.setProperty("http://xml.org/sax/properties/lexical-handler", lexical);
		reader.parse(new InputSource(new StringReader(
				"<!--first comment text--><r><!--2nd--><![CDATA[<cdata>]]></r>")));
		List<String> comments = new ArrayList<String>();
		// The anonymous handler only overrides comment, so the CDATA bounds and the element events
		// replayed to it are ignored.
		lexical.replay(new DefaultHandler2()
		{
			public void comment(char[] ch, int start, int length)
			{
				comments.add(new String(ch, start, length));
			}
		});
		assertEquals(List.of("first comment text", "2nd"), comments);
	}

	@Test
	public void treesReadAndWalkedFromSax() throws Exception
	{
		// The tree's names come from the element names, giving "a(b c(d))".
		TreeReader reader = new TreeReader(null, _item);
		parse("<a><b/><c><d/></c></a>", reader);
		BaseNode root = reader.getRootNode();
		assertEquals("a(b c(d))", TreeActionTest.tree(root));

		List<String> visited = new ArrayList<String>();
		// Walks the existing tree in step with the parsed elements. The n values show the pairing
		// is in document order: a, b, c, d.
		NodeVisitorReader walker = new NodeVisitorReader(root)
		{
			public void visitNode(BaseNode node, Attributes attributes)
			{
				visited.add(node.getName() + attributes.getValue("n"));
			}
		};
		parse("<a n='1'><b n='2'/><c n='3'><d n='4'/></c></a>", walker);
		assertEquals(List.of("a1", "b2", "c3", "d4"), visited);
		// x stands where the tree has c, so the walk throws after b has matched.
		assertThrows(SAXException.class, () -> parse("<a><b/><x/></a>", new NodeVisitorReader(root)
		{
			public void visitNode(BaseNode node, Attributes attributes)
			{
			}
		}));

		List<String> events = new ArrayList<String>();
		SaxMultiLevelDelegate delegate = new SaxMultiLevelDelegate(new SaxMultiLevelEvents()
		{
			public void doStartElem(BaseNode elem)
			{
				events.add("+" + elem.getName());
			}

			public void doEndElem(BaseNode elem)
			{
				events.add("-" + elem.getName());
			}
		});
		BaseNode d = root.findChildByPath("a/c/d");
		// With an empty stack, starting d first starts each ancestor from the root: +a, +c, +d.
		delegate.startAndPush(d);
		// Ends levels up to and including c (-d, -c). Then b starts under a, which is still open,
		// and ending at the root closes b and a, leaving the stack empty.
		delegate.endAndPop(root.findChildByPath("a/c"));
		delegate.startAndPush(root.findChildByPath("a/b"));
		delegate.endAndPop(root);
		assertEquals(List.of("+a", "+c", "+d", "-d", "-c", "+b", "-b", "-a"), events);
		assertTrue(delegate.isStackEmpty());
	}

	/**
	 * Builds a locator at the given line and column with a byte offset, as the cache's addNode
	 * expects.
	 */
	private static ByteLocator at(int line, int column, long offset)
	{
		LocatorImpl loc = new LocatorImpl();
		loc.setLineNumber(line);
		loc.setColumnNumber(column);
		ByteLocatorImpl located = new ByteLocatorImpl(loc);
		located.setOffset(offset);
		return located;
	}

	@Test
	public void nodeLocations() throws Exception
	{
		BaseNode root = _runtime.getType(NodeTypeManager.BASE).createBaseNode();
		root.setName("root");
		// A type made on the spot with number 180, whose nodes are Hidden and so not visible.
		BaseTypeNode hidden = new BaseTypeNode(_runtime, 180, "Hidden");
		hidden.setNodeClass(Hidden.class);
		BaseNode group = hidden.createBaseNode();
		group.setName("group");
		root.insert(group, 0);
		BaseNode x = _item.createNode(group, "x");
		BaseNode y = _item.createNode(group, "y");

		NodeLocationCache cache = new NodeLocationCache();
		cache.addNode(x, at(2, 3, 20), at(2, 9, 26));
		cache.addNode(y, at(3, 3, 30), at(3, 9, 36));
		NodeLocationCache.Entry entry = cache.findNode(group);
		// group has no range of its own; its two come from x (20 to 26) and y (30 to 36), and
		// first() is x's, starting at 20.
		assertEquals(2, entry._locations.size());
		assertEquals(20, entry._locations.first()._start.getOffset());
		// root is visible and has no range of its own, so it gets nothing, though its hidden child
		// group has ranges.
		assertNull(cache.findNode(root));
		// A hidden node whose children have no locations is looked up, then all is listed
		BaseNode empty = hidden.createBaseNode();
		empty.setName("empty");
		root.insert(empty, 1);
		_item.createNode(empty, "z");
		assertNull(cache.findNode(empty));
		assertTrue(cache.dumpToString().contains("empty"), cache.dumpToString());

		LocatorImpl base = new LocatorImpl();
		base.setLineNumber(10);
		base.setColumnNumber(5);
		ByteLocatorImpl baseAt = new ByteLocatorImpl(base);
		baseAt.setOffset(1000);
		// A byte locator as the base shifts the offsets of later ranges by its offset: 0 becomes
		// 1000 and 50 becomes 1050.
		cache.setOffset(baseAt);
		cache.addNode(root, at(1, 2, 0), at(2, 1, 50));
		NodeLocationCache.LocatorEntry shifted = cache.findNode(root)._locations.first();
		assertEquals(1000, shifted._start.getOffset());
		assertEquals(1050, shifted._end.getOffset());

		cache.setOffset(base);
		cache.addNode(y, at(1, 2, -1), at(3, 4, -1));
		// last() here yields the range just added for y, after its earlier 30-to-36 range.
		NodeLocationCache.LocatorEntry lines = cache.findNode(y)._locations.last();
		assertEquals(10, lines._start.getLineNumber());
		assertEquals(6, lines._start.getColumnNumber());
		assertEquals(12, lines._end.getLineNumber());
		assertEquals(4, lines._end.getColumnNumber());
	}
}
