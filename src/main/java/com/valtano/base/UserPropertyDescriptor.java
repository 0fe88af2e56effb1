/*
 * Holds one property name and serializes it through an import/export context as a versioned record
 * under the user property descriptor type. Export writes the version and then the name. Import
 * reads the version first and reads the name only when that version is at least 1, so both sides
 * must keep the same order. The tree and dirty-tracking methods return zero, false or null,
 * describing a node with no children, project or repository delegate.
 */
package com.valtano.base;

import java.beans.FeatureDescriptor;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Describes a named user property that can be imported and exported.
 */
public class UserPropertyDescriptor
    extends FeatureDescriptor
    implements ImportExportObject
{
    private final static Logger _log = LoggerFactory
        .getLogger(UserPropertyDescriptor.class);

    /**
     * Property key under which the name is exported and imported.
     */
    protected static final String NAME = "name";

    /** The property name */
    protected String              _name;

    public UserPropertyDescriptor()
    {
    }

    /**
     * The node type argument is not stored; the instance starts with a null name.
     */
    public UserPropertyDescriptor(BaseTypeNode nodeType)
    {
    }

    public UserPropertyDescriptor(String name)
    {
        this();
        _name = name;
    }

    public int getId()
    {
        return 0;
    }

    public void setId(int id)
    {
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String toString()
    {
        // Joins the stored name and the display name inherited from FeatureDescriptor with a
        // space.
        return getName() + " " + getDisplayName();
    }

    public BaseNode cloneTree(int copyFlags)
    {
        return null;
    }

    public void endIgnoreSetDirty(boolean prevIgnore)
    {
    }

    public ImportExportObject getAllChildAtIE(int index)
    {
        return null;
    }

    public ImportExportObject getChildAtIE(int index)
    {
        return null;
    }

    public int getAllChildCount()
    {
        return 0;
    }

    public int getChildCount()
    {
        return 0;
    }

    public boolean isIgnoreSetDirty()
    {
        return false;
    }

    public boolean isReposNode()
    {
        return false;
    }

    public boolean startIgnoreSetDirty()
    {
        return false;
    }

    public IProject getProjectNode()
    {
        return null;
    }

    public ReposDelegate getReposDelegate()
    {
        return null;
    }

    public BaseTypeNode getBaseTypeNode(ImportExportContext iec)
    {
        // Resolves the type through the context's runtime, so the context must supply a runtime
        // with a node type manager.
        return iec.getRuntime().getNodeTypeManager()
                .getType(NodeTypeManager.USER_PROPERTY_DESCRIPTOR);
    }

    /**
     * Version written on export and passed to importVersion; each property read is guarded by the
     * version that introduced it.
     */
    private final int CURRENT_VERSION = 1;

    public void doExport(ImportExportContext iec)
        throws IOException
    {
        int version = CURRENT_VERSION;

        iec.exportVersion(NodeTypeManager.USER_PROPERTY_DESCRIPTOR, version);

        // Version 1 introduced the name, so it is written only at version 1 or later.
        if (version >= 1)
            iec.exportPropString(_name, NAME);
    }

    public void doImportProperties(ImportExportContext iec)
        throws IOException
    {
        int version = iec.importVersion(NodeTypeManager.USER_PROPERTY_DESCRIPTOR,
            CURRENT_VERSION);

        // Data from a version below 1 carries no name, which leaves _name unchanged.
        if (version >= 1)
            _name = iec.importPropString(NAME);
    }

    public void doImportObjects(ImportExportContext iec)
        throws IOException
    {
    }

    public void doImportEnd(ImportExportContext iec)
        throws IOException
    {
    }

}
