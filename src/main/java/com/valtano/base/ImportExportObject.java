package com.valtano.base;

import java.io.IOException;

import org.eclipse.core.resources.IProject;

public interface ImportExportObject {
    // Ids used to relate objects during import

    void setId(int id);

    int getId();

    /**
     * Counts every child, including ones not shown to the user. Child export and import use this,
     * not getChildCount.
     */
    int getAllChildCount();

    ImportExportObject getAllChildAtIE(int index);

    // The *public* return the number of children that will be shown to the user,
    // which might be different from the actual number
    int getChildCount();

    // The public return the child at this index that will be shown to the user,
    // which might be different from the actual child at this index at the
    // moment
    ImportExportObject getChildAtIE(int index);

    // Used to determine how to treat embedded repository objects
    boolean isReposNode();

    // Used to determine if dirty recalcuation should be done
    boolean isIgnoreSetDirty();

    // These are called on an object to ignore dirty calcaulations
    // during the load of an object and all of its children. The reason
    // is these can be extremely expensive.
    // They return the previous state of ignoring the dirty so it can
    // be reset. Note that this is NOT a true stack, it is running simply
    // to post-pone the setDirty calculations until all nodes are loaded.
    boolean startIgnoreSetDirty();

    /**
     * Pass back the value returned by startIgnoreSetDirty. Nested uses restore correctly only when
     * they end in reverse order.
     */
    void endIgnoreSetDirty(boolean prevIgnoreSetDirty);

 // Arbitrary name that can be used to identify the object
    String getName();

    /**
     * The int type selects the kind of clone. It is interpreted by the implementing node.
     */
    BaseNode cloneTree(int type);

    public BaseTypeNode getBaseTypeNode( ImportExportContext context );

    IProject getProjectNode();

    ReposDelegate getReposDelegate();

    void doExport(ImportExportContext context) throws IOException;

    void doImportProperties(ImportExportContext context) throws IOException;

    /**
     * Import runs in separate property and object phases, with doImportEnd once both are done.
     */
    void doImportObjects(ImportExportContext context) throws IOException;

    // Called at the very end of the import process (the top level object
    // is then known, as well as to do any other operations that
    // all objects need to perform. For example, a data flow might verify itself at
    // this point.
    void doImportEnd(ImportExportContext context) throws IOException;
}
