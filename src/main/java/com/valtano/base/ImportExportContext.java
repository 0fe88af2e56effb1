package com.valtano.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.xml.sax.ContentHandler;

/**
 * Single API for both directions. Each exportX has an importX counterpart matched by the same
 * token name.
 */
public interface ImportExportContext {

    public abstract AppRuntime getRuntime();

    /**
     * Per-node scratch storage: create, look up with getTempStorageMap, then release with
     * destroyTempStorageMap.
     */
    public abstract Map createTempStorageMap(BaseNode node);

    public abstract Map getTempStorageMap(BaseNode node);

    public abstract void destroyTempStorageMap(BaseNode node);

    /**
     * Reports that the referenced missingFile was found as foundFile.
     */
    public abstract void missingNodeFound(IFile foundFile, IFile missingFile);

    public abstract void setSaveOptions(int saveOptions);

    public abstract void setWriter(Writer writer) throws IOException;

    public abstract void setContentHandler(ContentHandler contentHandler) throws IOException;

    public abstract void setState(ImportExportState state);

    public abstract ImportExportState getState();

    public abstract IProject getProjectNode();

    public abstract void setInputStream(InputStream inputStream) throws IOException;

    public abstract boolean isPrintable();

    public abstract void setPrintable(boolean printable);

    public abstract boolean isMakeFirstCharUppercase();

    public abstract void setMakeFirstCharUppercase(boolean makeFirstCharUppercase);

    public abstract boolean isExportAsCopy();

    public abstract void setExportAsCopy(boolean exportAsCopy);

    public abstract MultiStatus getStatus();

    public abstract boolean isCanceled();

    public abstract void cancel(IStatus status);

    public abstract boolean isChildrenExported();

    public abstract void setChildrenExported(boolean childrenExported);

    public abstract boolean isForDependency();

    public abstract void setForDependency(boolean forDependency);

    /**
     * ImportExportByteStream always turns this off.
     */
    public abstract boolean isAllowChecksumCompression();

    public abstract int getChecksumCompressionChildren();

    public abstract void setChecksumCompressionChildren(int checksumCompressionChildren);

    // Common tokens for import and export

    // Can be called many times on import, once for each version.
    public boolean checkExists(String tokenName) throws IOException;

    /**
     * The version is stored under the type number. importVersion reads it back and reports the
     * version actually found.
     */
    public void exportVersion(int typeNumber, int version) throws IOException;

    // Returns the actual version number
    public int importVersion(int typeNumber, int currentVersion) throws IOException;

    /**
     * By-reference properties can point at an object or directly at a file. The import side can
     * return either form.
     */
    public void exportPropByRef(ImportExportObject object, String tokenName) throws IOException;

    public void exportPropByRef(IFile file, String tokenName) throws IOException;

    /**
     * The version lets the reader decode older reference formats.
     */
    public ImportExportObject importPropByRef(String tokenName, int typeNumber) throws IOException;

    public IFile importPropByRefAsFile(String tokenName) throws IOException;

    public void exportPropInt(int value, String tokenName) throws IOException;

    public int importPropInt(String tokenName) throws IOException;

    public void exportPropLong(long value, String tokenName) throws IOException;

    public long importPropLong(String tokenName) throws IOException;

    public void exportPropBoolean(boolean value, String tokenName) throws IOException;

    public boolean importPropBoolean(String tokenName) throws IOException;

    public void exportPropString(String value, String tokenName) throws IOException;

    public String importPropString(String tokenName) throws IOException;

    // Export/import children as a group. These should always be done
    // when all children are loaded at once, since there is handling
    // for getAllChildCount on import.

    public void exportChildren(ImportExportObject parent, String tokenName) throws IOException;

    /**
     * Must mirror exportChildren with the same token name.
     */
    public void importChildren(ImportExportObject parent, String tokenName) throws IOException;

    // Export/import various primitives. These do both by ref and by value
    // lists

    // These put an list with the name tokenName, with size
    // of zero if list is empty or null
    public void exportListOfStrings(List list, String tokenName) throws IOException;

    /**
     * A null or empty list writes a zero-size entry, so import sees an empty list rather than
     * nothing.
     */
    public void exportList(List list, String tokenName) throws IOException;

    public void exportArray(Object[] array, String tokenName) throws IOException;

    public void exportSetOfStrings(Set set, String tokenName) throws IOException;

    public void exportMapOfStrings(Map map, String tokenName) throws IOException;

    public void exportMapOfObjects(Map map, String tokenName) throws IOException;

    // Import with the exception of array, must pass in a non-null
    // target

    public List importListOfStrings(String tokenName) throws IOException;

    public List importList(String tokenName) throws IOException;

    // Any type
    public <T> T[] importArray(String tokenName, T[] array) throws IOException;

    /**
     * The caller supplies the target set, which is filled and returned. The map imports below work
     * the same way.
     */
    public Set importSetOfStrings(String tokenName, Set set) throws IOException;

    public Map importMapOfStrings(String tokenName, Map map) throws IOException;

    public Map importMapOfObjects(String tokenName, Map map) throws IOException;

    // Special types to store properties that are not in the XML
    public void exportString(String value, String tokenName) throws IOException;

    public String importString(String tokenName) throws IOException;

    // Export/import objects straight up. there isn't necessarily any
    // relationship of this to tokens except the first has a special
    // meaning as the "root" object of the export stream
    public void exportObject(Object object) throws IOException;

    // If handling is needed for the root object, an appropriate tokenName
    // should be passed in
    public void exportObject(Object object, String tokenName) throws IOException;

    // Import is only done via the root entry - if that file doesn't have
    // the root entry in it, an error will be generated.

    // If the file is not supplied then the object must present the file
    // expressed by the standard repository filename in the expected file.
    public ImportExportObject importRootObject(IFile importFile, ImportExportState state) throws IOException;

    /**
     * Same as the IFile form, but takes a path.
     */
    public ImportExportObject importRootObject(IPath importPath, ImportExportState state) throws IOException;

    /**
     * Reads a nested object under the token name. Unlike importRootObject, it is not the entry
     * point of a file.
     */
    public ImportExportObject importObject(String tokenName) throws IOException;

    // Used within import object to return the value of a property,
    // useful for derived types. (search the context map for this property name)
    public String getStringPropValue(String propertyName);

    /**
     * Lets derived types check for an optional property before reading it.
     */
    public boolean propExists(String propName);
}
