package com.valtano.base;

import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ImportExportContentHandler extends ImportExportXml {
    private final static Logger _log = LoggerFactory.getLogger(ImportExportContentHandler.class);
    // This merely allows us to do exports as content handler from the
    // context of a ImportExportObject
    public static void exportToContentHandler(AppRuntime runtime, ContentHandler ch, ImportExportObject obj)
            throws IOException {
        exportToContentHandler(runtime, ch, null, obj);
    }

    /**
     * rootName may be null. The one-argument overload passes null.
     */
    public static void exportToContentHandler(AppRuntime runtime, ContentHandler ch, String rootName,
            ImportExportObject obj) throws IOException {
        // No project is needed. Children and printable output are enabled before exporting.
        ImportExportContext context = new ImportExportContentHandler(runtime, null);
        context.setChildrenExported(true);
        context.setPrintable(true);
        context.setContentHandler(ch);
        context.exportObject(obj, rootName);
    }

    /**
     * Attributes gathered between exportObjectBegin and exportObjectBeginClose. Properties must be
     * exported in that window because startElement consumes them.
     */
    protected AttributesImpl _attrs;

    public ImportExportContentHandler(AppRuntime runtime, IProject projectNode) {
        super(runtime, projectNode);
    }

    @Override
    protected void exportHeader() throws IOException {
    }

    @Override
    protected void exportObjectStringInternal(ObjExport objExport) throws IOException {
        try {
            // A string property becomes a child element, so name x with value a gives <x>a</x>.
            // _object must be non-null, since toString() is called on it. SAX characters are the
            // raw text.
            _contentHandler.startElement("", objExport._name, objExport._name, XmlUtils.EMPTY_ATTR);

            String out = objExport._object.toString();

            _contentHandler.characters(out.toCharArray(), 0, out.length());

            _contentHandler.endElement("", objExport._name, objExport._name);

        } catch (SAXException e) {
            // The export methods may only throw IOException, so the SAX error is carried as its
            // cause.
            throw new IOExceptionSAX(e);
        }
    }

    @Override
    protected void exportObjectBegin(ObjExport objExport) throws IOException {
        // A fresh set per object, so attributes from a previous object are not carried over.
        _attrs = new AttributesImpl();
    }

    @Override
    protected void exportObjectBeginClose(ObjExport objExport) throws IOException {
        try {
            _contentHandler.startElement("", objExport._name, objExport._name, _attrs);
        } catch (SAXException e) {
            throw new IOExceptionSAX(e);
        }
    }

    @Override
    protected void exportObjectBeginCloseEnd(ObjExport objExport) throws IOException {
        // Writes an element with no content, start immediately followed by end.
        exportObjectBeginClose(objExport);
        exportObjectEnd(objExport);
    }

    @Override
    protected void exportObjectEnd(ObjExport objExport) throws IOException {
        try {
            _contentHandler.endElement("", objExport._name, objExport._name);
        } catch (SAXException e) {
            throw new IOExceptionSAX(e);
        }
    }

    /**
     * SAX output carries no checksum references or object ids, so these three are dropped.
     */
    @SuppressWarnings("unused")
	@Override
    protected void exportObjectIsChecksumRef(String checksum) throws IOException {
        // Nothing to do here
    }

    @SuppressWarnings("unused")
	@Override
    protected void exportObjectIdRef(int id) throws IOException {
        // Nothing to do here
    }

    @SuppressWarnings("unused")
	@Override
    protected void exportObjectId(int id) throws IOException {
        // Nothing to do here
    }

    @Override
    protected void exportPropInternal(ObjExport objExport) throws IOException {
        // Only by-value properties can become attributes.
        if (objExport.isByRef()) {
            // This doesn't make sense in this context, there is no way
            // to store repository partitions in the repository except
            // relative to the current partition
            Util.impossible("We don't support this here");
        }

        String value;
        if (objExport._object != null) {
            value = objExport._object.toString();
        } else {
            // We have to create the attribute to express this
            value = "";
        }

        // A null value is written as an empty CDATA attribute, so null and "" look alike.
        _attrs.addAttribute("", objExport._name, objExport._name, "CDATA", value);
    }
}
