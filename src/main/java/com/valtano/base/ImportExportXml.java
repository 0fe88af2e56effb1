/*
 * Reads and writes node trees as XML for the base import/export machinery. Reading goes through a
 * pull parser that setInputStream creates and moves onto the first tag. checkExists, importString,
 * importObjectBegin and importObjectEnd then step the parser tag by tag, expecting each call to
 * leave it on the next significant event. Writing emits elements piece by piece: exportObjectBegin
 * opens the tag, and id, idref, checksum and property calls append attributes.
 * exportObjectBeginClose or exportObjectBeginCloseEnd close the opening tag, and exportObjectEnd
 * writes the end tag. Every XmlPullParserException is rethrown as an IOException carrying its line
 * and column.
 */
package com.valtano.base;

import com.valtano.util.Util;
import com.valtano.util.XMLWriter;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImportExportXml extends ImportExportBase implements
      ImportExportContext
{

   private static final Logger _log = LoggerFactory
         .getLogger(ImportExportXml.class);

   public static final String ENCODING = "UTF-8"; //$NON-NLS-1$

   public static final String SPACE = " "; //$NON-NLS-1$

   /**
    * Reading from, this can be null.
    */
   protected XmlPullParser _parser;

   /**
    * Pull parser factory used for all modules.
    */
   protected static final XmlPullParserFactory _parserFactory;
   /**
    * The factory is shared by every instance, so one failure to create it would leave it null for
    * all of them. That failure is passed to Util.impossible.
    */
   static
   {
      XmlPullParserFactory tmp = null;
      try
      {
         tmp = XmlPullParserFactory.newInstance();
      }
      catch (XmlPullParserException e)
      {
         Util.impossible(e);
      }
      _parserFactory = tmp;
   }

   public ImportExportXml(AppRuntime runtime, IProject projectNode)
   {
      super(runtime, projectNode);
      // Enables checksum compression in the base class, with the child threshold set to 8.
      _allowChecksumCompression = true;
      _checksumCompressionChildren = 8;
   }

   /**
    * Only START_TAG and END_TAG have names. Any other type goes to Util.impossible, and null is
    * returned if that call comes back.
    */
   protected static String pullTypeToName(int type)
   {
      switch (type)
      {
         case XmlPullParser.START_TAG:
            return "START_TAG"; //$NON-NLS-1$
         case XmlPullParser.END_TAG:
            return "END_TAG"; //$NON-NLS-1$
         default:
            Util.impossible("Invalid type: " + type); //$NON-NLS-1$
      }
      return null;
   }

   /**
    * Always throws, adding the parser's current position to the message, so it needs a parser
    * already set up.
    */
   protected void inputIOException(String msg) throws IOException
   {
      String pos = _parser.getPositionDescription();
      IOException ex = new IOException(NLS.bind(
            Messages.ImportExportXml_XmlImportError, msg, pos));
      throw ex;
   }

   @Override
   public void setInputStream(InputStream is) throws IOException
   {
      super.setInputStream(is);

      try
      {
         _parser = _parserFactory.newPullParser();
         _parser.setInput(is, null);
         // Advances past the prolog and any leading text, so the first read call finds the parser
         // on the root tag.
         nextTag();
      }
      catch (XmlPullParserException spex)
      {
         IOException ex = new IOException(NLS.bind(
               Messages.ImportExportXml_LineCol, new String[] {
                     spex.toString(), String.valueOf(spex.getLineNumber()),
                     String.valueOf(spex.getColumnNumber()) }));
         ex.initCause(spex);
         throw ex;
      }
   }

   /**
    * A null name skips the check. Otherwise the current tag's name must match exactly, or an
    * IOException is raised.
    */
   protected void checkName(String name) throws IOException
   {
      if (name != null && !_parser.getName().equals(name))
      {
         inputIOException(NLS.bind(Messages.ImportExportXml_ExpectedFound,
               name, _parser.getName()));
      }
   }

   /**
    * The parser must sit on the named tag. Its next tag must be a start tag, so an element with no
    * child elements is rejected here.
    */
   @Override
   protected void importObjectBegin(String name) throws IOException
   {
      checkName(name);
      try
      {
         if (XmlPullParser.START_TAG != _parser.nextTag())
         {
            inputIOException(NLS.bind(Messages.ImportExportXml_Expected,
                  pullTypeToName(XmlPullParser.START_TAG)));
         }
      }
      catch (XmlPullParserException spex)
      {
         IOException ex = new IOException(NLS.bind(
               Messages.ImportExportXml_LineCol, new String[] {
                     spex.toString(), String.valueOf(spex.getLineNumber()),
                     String.valueOf(spex.getColumnNumber()) }));
         ex.initCause(spex);
         throw ex;
      }
   }

   /**
    * Returns true when it lands on an end tag or the document end, and false on a start tag. For
    * example, from the start tag of <a>text</a>, the text event is skipped and the end tag of a
    * makes it return true.
    */
   @Override
   protected boolean nextTag() throws IOException
   {
      try
      {
         // Skip any text between tags
         while (_parser.next() == XmlPullParser.TEXT)
         {
         }

         int tag = _parser.getEventType();
         if (_log.isDebugEnabled())
         {
            _log.debug("nextTag: " + _parser.getName() + //$NON-NLS-1$
                  " tag: " + _parser.getEventType()); //$NON-NLS-1$
         }

         if (tag == XmlPullParser.END_TAG || tag == XmlPullParser.END_DOCUMENT)
         {
            return true;
         }

         return false;
      }
      catch (XmlPullParserException spex)
      {
         IOException ex = new IOException(NLS.bind(
               Messages.ImportExportXml_LineCol, new String[] {
                     spex.toString(), String.valueOf(spex.getLineNumber()),
                     String.valueOf(spex.getColumnNumber()) }));
         ex.initCause(spex);
         throw ex;
      }
   }

   /**
    * When the parser already sits on an end tag, that tag is kept; otherwise the next tag must be
    * an end tag. The last nextTag then moves past it, leaving the parser on the event after the
    * element, and its result is not checked.
    */
   @Override
   protected void importObjectEnd() throws IOException
   {
      if (_log.isDebugEnabled())
      {
         _log.debug("importObjectEnd"); //$NON-NLS-1$
      }

      int tag;

      try
      {
         tag = _parser.getEventType();

         // Not at an end yet, so advance to the end tag
         if (tag != XmlPullParser.END_TAG && tag != XmlPullParser.END_DOCUMENT)
         {
            if (!nextTag())
            {
               inputIOException(NLS.bind(Messages.ImportExportXml_Expected,
                     pullTypeToName(XmlPullParser.END_TAG)));
            }
         }
      }
      catch (XmlPullParserException spex)
      {
         IOException ex = new IOException(NLS.bind(
               Messages.ImportExportXml_LineCol, new String[] {
                     spex.toString(), String.valueOf(spex.getLineNumber()),
                     String.valueOf(spex.getColumnNumber()) }));
         ex.initCause(spex);
         throw ex;
      }

      nextTag();
   }

   /**
    * A null name answers true without looking at the parser. Otherwise it answers true only when
    * the current event is a start tag with exactly that name. The parser is not moved.
    */
   @Override
   public boolean checkExists(String name) throws IOException
   {
      if (_log.isDebugEnabled())
      {
         _log.debug("checkExists: " + name); //$NON-NLS-1$
      }
      if (name == null)
      {
         // No name to check against
         return true;
      }

      try
      {
         if (_parser.getEventType() == XmlPullParser.START_TAG)
         {
            if (_parser.getName().equals(name))
            {
               return true;
            }
            return false;
         }
         else
         {
            return false;
         }
      }

      catch (XmlPullParserException spex)
      {
         IOException ex = new IOException(NLS.bind(
               Messages.ImportExportXml_LineCol, new String[] {
                     spex.toString(), String.valueOf(spex.getLineNumber()),
                     String.valueOf(spex.getColumnNumber()) }));
         ex.initCause(spex);
         throw ex;
      }
   }

   /**
    * nextText reads the element's text and leaves the parser on its end tag. importObjectEnd then
    * keeps that tag and steps past it. Returns null, without consuming anything, when the named
    * element is not current.
    */
   @Override
   public String importString(String name) throws IOException
   {
      if (!checkExists(name))
      {
         return null;
      }
      String str = null;
      try
      {
         str = _parser.nextText();
      }
      catch (XmlPullParserException spex)
      {
         IOException ex = new IOException(NLS.bind(
               Messages.ImportExportXml_LineCol, new String[] {
                     spex.toString(), String.valueOf(spex.getLineNumber()),
                     String.valueOf(spex.getColumnNumber()) }));
         ex.initCause(spex);
         throw ex;
      }
      importObjectEnd();
      return str;
   }

   /**
    * If the shared state's canceled flag is set after reading, the object just built is dropped
    * and null is returned.
    */
   @Override
   public ImportExportObject importObject(String name) throws IOException
   {
      if (!checkExists(name))
      {
         return null;
      }
      ImportExportObject obj = importObjectFromCurrent(false);
      if (_state._canceled)
      {
         return null;
      }
      return obj;
   }

   /**
    * The header is written only in writer mode; with a content handler nothing is emitted.
    */
   @Override
   protected void exportHeader() throws IOException
   {
      if (_writer != null)
      {
         _writer.write("<?xml version=\"1.0\" encoding=\""); //$NON-NLS-1$
         _writer.write(ENCODING);
         _writer.write("\"?>\n"); //$NON-NLS-1$
      }
   }

   /**
    * In writer mode the value is XML-escaped and written as an indented element on one line.
    * Otherwise the same element goes to the SAX content handler as start, characters and end
    * events, and SAX errors are wrapped as IOExceptionSAX.
    */
   @Override
   protected void exportObjectStringInternal(ObjExport objExport)
         throws IOException
   {
      if (_writer != null)
      {
         _writer.write(Util.indent(_indent));
         _writer.write("<"); //$NON-NLS-1$
         _writer.write(objExport._name);
         _writer.write(">"); //$NON-NLS-1$
         _writer.write(XmlUtils.escapeString(objExport._object.toString()));
         _writer.write("</"); //$NON-NLS-1$
         _writer.write(objExport._name);
         _writer.write(">\n"); //$NON-NLS-1$
      }
      else
      {
         try
         {
            _contentHandler.startElement("", objExport._name, "", //$NON-NLS-1$ //$NON-NLS-2$
                  XmlUtils.EMPTY_ATTR);
            String out = objExport._object.toString();
            _contentHandler.characters(out.toCharArray(), 0, out.length());
            _contentHandler.endElement("", objExport._name, ""); //$NON-NLS-1$ //$NON-NLS-2$
         }
         catch (SAXException e)
         {
            throw new IOExceptionSAX(e);
         }
      }
   }

   /**
    * Writes only the unclosed opening tag, so attribute calls can follow. The type number goes in
    * t whenever a base type node exists. className is written for objects that are not
    * ImportExportObjects, and for typed ones only when the type asks for it and the runtime class
    * differs from the type's node class. For example, with type number 5 and such a subclass, it
    * writes <node t='5' className='…' for the name node. An ImportExportObject without a base type
    * gets neither attribute.
    */
   @Override
   protected void exportObjectBegin(ObjExport objExport) throws IOException
   {
      boolean writeClass = false;
      BaseTypeNode baseType = null;

      ImportExportObject ioObj = null;
      if (objExport._object instanceof ImportExportObject)
      {
         ioObj = (ImportExportObject) objExport._object;
         baseType = ioObj.getBaseTypeNode(this);
         if (baseType != null)
         {
            writeClass = baseType.isExportClassName()
                  && objExport._object.getClass() != baseType.getNodeClass();
         }
      }
      else
      {
         // All non-ImportExportObjects get the class written
         writeClass = true;
      }

      _writer.write(Util.indent(_indent));
      _writer.write("<"); //$NON-NLS-1$
      _writer.write(objExport._name);
      if (baseType != null)
      {
         _writer.write(" t='"); //$NON-NLS-1$
         _writer.write(Integer.toString(baseType.getTypeNumber()));
         _writer.write("'"); //$NON-NLS-1$
      }
      if (writeClass)
      {
         _writer.write(" className='"); //$NON-NLS-1$
         _writer.write(objExport._object.getClass().getName());
         _writer.write("'"); //$NON-NLS-1$
      }

   }

   /**
    * Ends the opening tag of an element that will have content and an end tag written by
    * exportObjectEnd.
    */
   @Override
   protected void exportObjectBeginClose(ObjExport objExport)
         throws IOException
   {
      _writer.write(">\n"); //$NON-NLS-1$
   }

   /**
    * Ends the element as self-closing, so no exportObjectEnd call should follow for it.
    */
   @Override
   protected void exportObjectBeginCloseEnd(ObjExport objExport)
         throws IOException
   {
      _writer.write("/>\n"); //$NON-NLS-1$
   }

   @Override
   protected void exportObjectEnd(ObjExport objExport) throws IOException
   {
      _writer.write(Util.indent(_indent));
      _writer.write("</"); //$NON-NLS-1$
      _writer.write(objExport._name);
      _writer.write(">\n"); //$NON-NLS-1$
   }

   @Override
   protected void exportObjectIsChecksumRef(String checksum) throws IOException
   {
      _writer.write(" isChecksumRef='true'"); //$NON-NLS-1$
   }

   @Override
   protected void exportObjectIdRef(int id) throws IOException
   {
      _writer.write(" idref='"); //$NON-NLS-1$
      _writer.write(Integer.toString(id));
      _writer.write("'"); //$NON-NLS-1$
   }

   @Override
   protected void exportObjectId(int id) throws IOException
   {
      _writer.write(" id='"); //$NON-NLS-1$
      _writer.write(Integer.toString(id));
      _writer.write("'"); //$NON-NLS-1$
   }

   /**
    * Every property becomes a single-quoted attribute. A null object gives an empty value, as in
    * name=''. By-reference values are written by writeReposObjectReference. Other values are
    * escaped, unless the test suppression set names this property, in which case a fixed
    * placeholder replaces the value.
    */
   @Override
   protected void exportPropInternal(ObjExport objExport) throws IOException
   {
      if (objExport.isByRef())
      {
         _writer.write(" "); //$NON-NLS-1$
         _writer.write(objExport._name);
         _writer.write("='"); //$NON-NLS-1$

         if (objExport._object != null)
         {
            writeReposObjectReference(objExport);
         }

         _writer.write("'"); //$NON-NLS-1$
      }
      else
      {
         _writer.write(" "); //$NON-NLS-1$
         _writer.write(objExport._name);
         _writer.write("='"); //$NON-NLS-1$
         if (objExport._object != null)
         {
            String str = objExport._object.toString();

            if (XMLWriter._testSuppressAttributeValueSet != null
                  && XMLWriter._testSuppressAttributeValueSet
                        .contains(objExport._name))
            {
               _writer.write("**Suppressed for testing**");
            }
            else
            {
               _writer.write(XmlUtils.escapeString(str));
            }
         }
         _writer.write("'"); //$NON-NLS-1$
      }
   }

   /**
    * Looks up the attribute with no namespace and maps both a missing attribute and an empty value
    * to null.
    */
   @Override
   public String getStringPropValue(String propName)
   {
      String val = _parser.getAttributeValue(null, propName);
      if (val == null || val.equals("")) //$NON-NLS-1$
      {
         return null;
      }
      // The parser has already replaced the references
      return val;
   }

   /**
    * A missing attribute reads as 0. Any other text is converted by attrToNumber, including an
    * empty value.
    */
   @Override
   protected long getLongPropValue(String propName) throws IOException
   {
      String val = _parser.getAttributeValue(null, propName);
      if (val == null)
      {
         return 0;
      }
      return attrToNumber(val);
   }

   @Override
   protected int getIntPropValue(String propName) throws IOException
   {
      String val = _parser.getAttributeValue(null, propName);
      if (val == null)
      {
         return 0;
      }
      // The long from attrToNumber is narrowed with a plain cast, so values outside the int range
      // keep only their low 32 bits.
      return (int) attrToNumber(val);
   }

   /**
    * Only a case-insensitive true is true; missing, empty or other text is false.
    */
   @Override
   protected boolean getBooleanPropValue(String propName)
   {
      String val = getStringPropValue(propName);
      if (val != null && val.equalsIgnoreCase("true")) //$NON-NLS-1$
      {
         return true;
      }
      return false;
   }

   /**
    * Unlike getStringPropValue, an attribute present with an empty value counts as existing.
    */
   @Override
   public boolean propExists(String propName)
   {
      if (_parser.getAttributeValue(null, propName) != null)
      {
         return true;
      }
      return false;
   }
}
