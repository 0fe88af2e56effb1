/*
 * Holds the user-visible message templates for this package as public static String fields. NLS
 * fills every field from a properties bundle when the class is first loaded. Callers read a field
 * and usually pass it to NLS.bind, which puts arguments into its {0}, {1} placeholders. For
 * example, ReposDelegate binds ReposDelegate_ErrorSaving with the delegate it failed to save. A
 * field's name must match a key in the bundle, because NLS pairs them by name.
 */
package com.valtano.base;

import org.eclipse.osgi.util.NLS;

public class Messages
    extends NLS
{
    /**
     * NLS resolves this base name to messages.properties in the com/valtano/base package, and to
     * any locale-suffixed variants of that file, on the classpath.
     */
    private static final String BUNDLE_NAME = "com.valtano.base.messages";

    /**
     * These fields are not final because NLS assigns their values by reflection at class load.
     * Renaming a field means renaming its key in the properties file too, or the field gets no
     * translated text.
     */
    public static String AppRuntimeImpl_1_A;

    public static String AppRuntimeImpl_3_A;

    public static String AppRuntimeImpl_0;

    public static String AppRuntimeImpl_6;

    public static String AppRuntimeImpl_7;

    public static String AppRuntimeImpl_CantAccessProject;

    public static String AppRuntimeImpl_CantResolvePlatformURI;

    public static String AppRuntimeImpl_ErrorOpening;

    public static String AppRuntimeImpl_ErrorRestoring;

    public static String AppRuntimeImpl_MultipleProjects;

    public static String AppRuntimeImpl_NoResourceFound;

    public static String AppRuntimeImpl_UnsupportedUrlScheme;

    public static String AppRuntimeImpl_ProblemAccessing;

    public static String AppRuntimeImpl_ProjectNotFound;

    public static String AppRuntimeImpl_Reading;

    public static String AppRuntimeImpl_ResourceNotAccessible;

    public static String AppRuntimeImpl_ResourceNotFile;

    public static String AppRuntimeImpl_RuntimeClosed;

    public static String AppRuntimeImpl_SavingResource;

    public static String AppRuntimeImpl_UnableToFindProjectName;

    public static String BadFileStore_0;

    public static String BaseCommandLine_ErrorProcessingLog;

    public static String BaseCommandLine_Finished;

    public static String BaseCommandLine_PrintLogMessages;

    public static String BaseCommandLine_UnexpectedException;

    public static String BaseNodeImpl_CannotDeleteAnyNodes;

    public static String BaseNodeImpl_CannotPaste;

    public static String BaseNodeImpl_CantCutCopyFromNonExported;

    public static String BaseNodeImpl_CantCutPasteFromAncestor;

    public static String BaseNodeImpl_CopyNotAllowed;

    public static String BaseNodeImpl_Cut;

    public static String BaseNodeImpl_CutNotAllowed;

    public static String BaseNodeImpl_Delete;

    public static String BaseNodeImpl_DeleteAllSelected;

    public static String BaseNodeImpl_DeleteFromUI;

    public static String BaseNodeImpl_DeleteNotSelected;

    public static String BaseNodeImpl_Deleting;

    public static String BaseNodeImpl_DeletingNodes;

    public static String BaseNodeImpl_Drop;

    public static String BaseNodeImpl_DropFrom;

    public static String BaseNodeImpl_DropOn;

    public static String BaseNodeImpl_ErrorDeleting;

    public static String BaseNodeImpl_ModificationCapabilityNotPresent;

    public static String BaseNodeImpl_NameEmpty;

    public static String BaseNodeImpl_NotAllowedAsSubordinate;

    public static String BaseNodeImpl_Opening;

    public static String BaseNodeImpl_PasteAsParent;

    public static String BaseNodeImpl_PasteDropFrom;

    public static String BaseNodeImpl_PasteNotAllowed;

    public static String BaseNodeImpl_PasteOn;

    public static String BaseNodeImplBeanInfo_Description;

    public static String BaseNodeImplBeanInfo_UserProperties;

    public static String BaseTypeNode_ErrorDeletingFolder;

    public static String BaseTypeNode_Create;

    public static String BaseTypeNode_ErrorCreating;

    public static String BaseTypeNode_ErrorCreatingFolder;

    public static String BaseTypeNode_FailedToCreate;

    public static String BaseTypeNode_NameEmpty;

    public static String BaseTypeNode_ProjectNotSpecified;

    public static String DependencyManager_DeleteAnyway;

    public static String DependencyManager_ObjectsBelowReference;

    public static String DependencyManager_ObjectsReference;

    public static String DependencyManager_ObjectsReferencedByOtherObjects;

    public static String DependencyManager_RebuildMetaData;

    public static String DependencyManager_RestorePersistentProperties;

    public static String DependencyManager_TypeNotFound;

    public static String DependencyManager_ValidatingChangesOther;

    public static String CustomFileHandlerExtension_error;

    public static String EditorIdProviderExtension_error;

    public static String TransformFileHandlerExtension_error;

    public static String ImportExportBase_ClassNotFound;

    public static String ImportExportBase_XsltMapsNoLongerSupported;

    public static String ImportExportBase_ErrorCreatingPathTo;

    public static String ImportExportBase_FailedToImport;

    public static String ImportExportBase_FutureVersionError;

    public static String ImportExportBase_ImportCanceled;

    public static String ImportExportBase_InvalidNumericValue;

    public static String ImportExportBase_NoAttributeFound;

    public static String ImportExportBase_NoIdAttributeFound;

    public static String ImportExportBase_ObjectWithIdRefNotFound;

    public static String ImportExportBase_Reading;

    public static String ImportExportBase_ResourceNotFound;

    public static String ImportExportBase_TypeNotFound;

    public static String ImportExportState_ErrorReading;

    public static String ImportExportXml_Expected;

    public static String ImportExportXml_ExpectedFound;

    public static String ImportExportXml_LineCol;

    public static String ImportExportXml_XmlImportError;

    public static String PasteException_atPath;

    public static String ProgressMonitorInputStream_Reading;

    public static String PropertySupport_UnknownValue;

    /**
     * ReposDelegate.save binds this with the resource's full path and shows it as the monitor
     * sub-task. It does so only when SAVE_DOING_DEFERRED_SAVE is clear.
     */
    public static String ReposDelegate_0;

    public static String ReposDelegate_ErrorCreating;

    /**
     * Bound with the ReposDelegate's toString, which gives the node and its resource, when any
     * exception ends a save. The node is then left unsaved.
     */
    public static String ReposDelegate_ErrorSaving;

    /**
     * checkNameChar binds this with the rejected name as {0} and the offending character as {1}.
     * For example, the name "a,b" yields the character ",". The result becomes the text of an
     * InvalidNameException with code INVALID_CHARS_IN_NAME.
     */
    public static String ReposDelegate_InvalidReposName;

    /**
     * Reported through AppEditorHelper.reportProgress with the resource path, after the XML has
     * been exported to memory and before the file write is run or passed to the listener.
     */
    public static String ReposDelegate_Saving;

    public static String ResourceHelper_ErrorAccessingResource;

    public static String SAXCanceledException_Canceled;

    public static String ZipFileStore_UnableToOpenInput;

    public static String ZipFileSystem_EntryNotFound;

    /**
     * Runs once, on the first use of the class, so every field is filled before any caller can
     * read it.
     */
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class is never instantiated; it is only a holder for the static message
     * fields.
     */
    private Messages()
    {
    }
}
