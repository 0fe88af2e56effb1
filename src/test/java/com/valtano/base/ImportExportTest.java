/*
 * Builds a small tree full of XML special characters, exports it as XML, reads it back through
 * ImportExportXml, and checks that the two trees, their properties and a second export all match.
 * The same tree is also exported to a byte stream writer and to a SAX handler. setUp registers a
 * Measured type below the main type and below itself, so tree() can nest Measured nodes; every
 * test relies on that registration. read() is the only import path, and saxEvents() turns handler
 * callbacks into strings so that event order can be compared as a list.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;

/**
 * J7: a tree written as XML and read back, as SAX events and as bytes.
 */
public class ImportExportTest
{
	/**
	 * Holds every XML special character, a newline, a tab and an entity that is already escaped,
	 * so a round trip must escape and unescape each one; the literal "&lt;" must come back as four
	 * characters, not as "<".
	 */
	static final String AWKWARD = "a & b < c > 'd' \"e\"\n\tf &lt; g";

	private ExampleRuntime _runtime;

	private BaseTypeNode _measured;

	/**
	 * A product node with two user properties it declares and a long property of its own.
	 */
	public static class Measured extends ParentIsMainNodeImpl
	{
		/**
		 * Written and read as the "size" property; tree() sets it to -2 so the round trip also
		 * covers a negative long.
		 */
		long _size;

		public Measured(BaseTypeNode type)
		{
			super(type);
			// Both user property keys are declared with null values here; tree() then sets their
			// values on the node.
			HashMap<String, String> declared = new HashMap<String, String>();
			declared.put("colour", null);
			declared.put("note", null);
			setUserProps(declared);
		}

		@Override
		public void doExport(ImportExportContext context) throws IOException
		{
			// The property name "size" must match the name that doImportProperties reads, or the
			// value is not restored on import.
			context.exportPropLong(_size, "size");
			super.doExport(context);
		}

		@Override
		public void doImportProperties(ImportExportContext context) throws IOException
		{
			super.doImportProperties(context);
			_size = context.importPropLong("size");
		}
	}

	@BeforeEach
	public void setUp() throws Exception
	{
		_runtime = Host.runtime();
		_runtime.setRuntimeOnly(false);
		// Registers type 170 under the name Measured, and setNodeClass below makes its nodes
		// instances of the nested Measured class.
		_measured = new BaseTypeNode(_runtime, 170, "Measured");
		_measured.setNodeClass(Measured.class);
		// Measured is allowed under the main type and under itself; tree() needs both to put inner
		// below "x <&> y".
		_runtime.getType(ExampleRuntime.MAIN).addCreateSubordinateType(_measured);
		_measured.addCreateSubordinateType(_measured);
	}

	/**
	 * Builds root("x <&> y"(inner) plain): the Measured child carries both user properties and
	 * size -2, and the awkward text also sits in the root's description.
	 */
	private BaseNode tree() throws Exception
	{
		BaseNode root = _runtime.getType(ExampleRuntime.MAIN).createBaseNode();
		root.setName("root");
		root.setDescription(AWKWARD);
		Measured m = (Measured) _measured.createNode(root, "x <&> y");
		m.setUserProp("colour", AWKWARD);
		m.setUserProp("note", "second");
		m._size = -2;
		_measured.createNode(m, "inner");
		_runtime.getType(ExampleRuntime.ITEM).createNode(root, "plain");
		return root;
	}

	private BaseNode read(String xml) throws IOException
	{
		ImportExportXml context = new ImportExportXml(_runtime, null);
		// The bytes come from the string as UTF-8, not from the named path; the path and state
		// only label the document for the import, and the cast assumes the root object is a
		// BaseNode.
		context.setInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return (BaseNode) context.importRootObject(new Path("examples/t.xml"),
				new ImportExportState("examples/t.xml", 0, null));
	}

	@Test
	public void roundTripGivesAnEqualTree() throws Exception
	{
		BaseNode root = tree();
		String xml = root.exportToXmlString();
		// The name must appear as single-quoted attribute text with <, & and > turned into
		// entities.
		assertTrue(xml.contains("name='x &lt;&amp;&gt; y'"), xml);
		BaseNode back = read(xml);
		assertEquals(TreeActionTest.tree(root), TreeActionTest.tree(back));
		assertEquals(AWKWARD, back.getDescription());
		Measured m = (Measured) back.getChildAt(0);
		assertEquals(AWKWARD, m.getUserProp("colour"));
		assertEquals("second", m.getUserProp("note"));
		assertEquals(-2, m._size);
		// Exporting the imported tree must give exactly the same XML, so the import loses no
		// attribute or text.
		assertEquals(xml, back.exportToXmlString());

		StringWriter w = new StringWriter();
		ImportExportByteStream stream = new ImportExportByteStream(_runtime, null);
		stream.setWriter(w);
		stream.exportObject(root);
		// Unlike the XML export, the byte stream writes the name unescaped.
		assertTrue(w.toString().contains("x <&> y"), w.toString());

		// The SAX export reports the root element as root and each descendant as child, depth
		// first: inner, below "x <&> y", comes before plain.
		assertEquals(List.of("root=root", "child=x <&> y", "child=inner", "child=plain"), saxEvents(root));
	}

	private List<String> saxEvents(ImportExportObject obj) throws IOException
	{
		List<String> events = new ArrayList<String>();
		ImportExportContentHandler.exportToContentHandler(_runtime, new DefaultHandler()
		{
			public void startElement(String uri, String local, String qName, Attributes atts)
			{
				// Elements without a name attribute are recorded as "local=null".
				events.add(local + "=" + atts.getValue("name"));
			}

			public void characters(char[] ch, int start, int length)
			{
				// Text is recorded exactly as delivered, so any escaping would show in the list.
				events.add(new String(ch, start, length));
			}
		}, obj);
		return events;
	}

	@Test
	public void saxExportOfTextAndSavedMainNodes() throws Exception
	{
		// Element text reaches the handler as it is: SAX characters are not escaped
		Measured remarked = new Measured(_measured)
		{
			public void doExport(ImportExportContext context) throws IOException
			{
				context.exportString("x < y & z", "remark");
				super.doExport(context);
			}
		};
		remarked.setName("r");
		// The remark element has no name attribute, so it yields remark=null, followed by its raw
		// text.
		assertEquals(List.of("root=r", "remark=null", "x < y & z"), saxEvents(remarked));

		IProject project = ResourceHelper.addProject(_runtime, "saxExport");
		BaseMainNode doc = _runtime.getType(ExampleRuntime.MAIN).createMainNode(project, new Path("doc"));
		_runtime.getType(ExampleRuntime.ITEM).createNode(doc, "a");
		// doc is saved before the export; the events show only the root and its one child.
		doc.doSave(0);
		assertEquals(List.of("root=doc", "child=a"), saxEvents(doc));
	}

	@Test
	public void badInputIsReported() throws Exception
	{
		IOException e = assertThrows(IOException.class,
				() -> read("<root t='100' id='1' V1='4' name='r'><child t='101' id='2'></root>"));
		String messages = "";
		for (Throwable t = e; t != null; t = t.getCause())
			messages += t.getMessage() + "\n";
		assertTrue(messages.contains("at line 1, column"), messages);
		// A root whose t attribute is 999 is refused as well.
		assertThrows(IOException.class, () -> read("<root t='999' id='1' V1='4' name='r'></root>"));
		// V1='99' is refused, and the cause message binds 99 and 4, the value the well-formed
		// inputs above use.
		e = assertThrows(IOException.class, () -> read("<root t='100' id='1' V1='99' name='r'></root>"));
		assertEquals(NLS.bind(Messages.ImportExportBase_FutureVersionError, 99, 4),
				e.getCause().getMessage());
	}
}
