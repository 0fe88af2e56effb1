package com.valtano.base;

import com.valtano.util.Util;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportExportByteStream extends ImportExportBase implements ImportExportContext {
    private final static Logger _log = LoggerFactory.getLogger(ImportExportByteStream.class);

    public ImportExportByteStream(AppRuntime runtime, IProject projectNode) {
        super(runtime, projectNode);
        // Clears the inherited checksum compression flag for every context of this type.
        _allowChecksumCompression = false;
    }

    @Override
    public void setInputStream(InputStream inputStream) {
        // Not supported here
        Util.impossible("This class is for export only");
    }

    /**
     * Exporting methods which are protected.
     */
    @Override
    protected void exportHeader() throws IOException {
    }

    @Override
    protected void exportObjectStringInternal(ObjExport objExport) throws IOException {
        if (objExport._object != null) {
            // A null value writes nothing, leaving a bare P for that property.
            _writer.write(objExport._object.toString());
        }
    }

    @Override
    protected void exportObjectBegin(ObjExport objExport) throws IOException {
        _writer.write("O");
        // The exported object must be a BaseNode, or the cast fails.
        _writer.write(((BaseNode)objExport._object).getIdentifyingPath());
    }

    @Override
    protected void exportObjectBeginClose(ObjExport objExport) throws IOException {
    }

    @Override
    protected void exportObjectEnd(ObjExport objExport) throws IOException {
    }

    @Override
    protected void exportObjectIdRef(int id) throws IOException {
        _writer.write("I");
        _writer.write(Integer.toString(id));
    }

    @Override
    protected void exportObjectId(int id) throws IOException {
        _writer.write("R");
        _writer.write(Integer.toString(id));
    }

    @Override
    protected void exportPropInternal(ObjExport objExport) throws IOException {
        _writer.write("P");

        if (objExport.isByRef()) {
            if (objExport._object != null) {
                writeReposObjectReference(objExport);
            }
        } else {
            exportObjectStringInternal(objExport);
        }
    }

    /**
     * Importing methods.
     */
    @Override
    public boolean propExists(String name) {
        // Reports every property as absent.
        return false;
    }

}
