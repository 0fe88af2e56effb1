package com.valtano.base;

import com.valtano.util.ImpossibleException;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * This is the generic class that is used for input/output/printing of
 * {@link BaseNode} objects. ImportExportBase can be subclassed to provide input/output/printing to
 * various media (e.g., XML, serialized, text, etc.).
 * 
 */
public abstract class ImportExportBase implements ImportExportContext
{
  protected static final String                  ROOT_NAME            = "root";                 //$NON-NLS-1$

  /** This is for old saves, type is an atribute */
  protected static final String                  ATTR_OLD_TYPE        = "type";                 //$NON-NLS-1$

  /** This is for new saves, type is a prop */
  protected static final String                  ATTR_TYPE            = "t";                    //$NON-NLS-1$

  protected static final String                  ATTR_CLASSNAME       = "className";            //$NON-NLS-1$

  public static final String                     XSLT_MAP_CLASSNAME   = "com.valtano.transform.report.ReportMapNodeImpl";

  public static final String                     XSLT_MAP_OUTPUT_STRUCT = "ReportMapOutput";

  protected boolean                              _printable;

  protected boolean                              _makeFirstCharUppercase;

  protected boolean                              _exportAsCopy;

  protected boolean                              _childrenExported;

  protected Writer                               _writer;

  protected ContentHandler                       _contentHandler;

  protected int                                  _saveOptions;

  protected Map<BaseNode, Map>                   _tempStorageMap;

  private static final Logger                    _log                 = LoggerFactory
                                                                          .getLogger(ImportExportBase.class);

  protected InputStream                          _is;

  protected int                                  _indent;

  protected int                                  _nextId;

  protected ImportExportObject                   _rootObj;

  protected Object[]                             _objectsById;

  protected static final int                     INIT_CAP             = 2000;

  protected boolean                              _allowChecksumCompression;

  protected int                                  _checksumCompressionChildren;

  protected HashMap                              _checksumHash;

  protected Set<IFile>                           _filesSaved;

  protected HashMap                              _objHash;

  // We track the ids that have been exported for our use below
  protected Set<Integer>                         _exportedIds;

  // The root object export
  protected Object                               _exportRootObject;

  // True if this export/import is for dependency.
  // in most cases we do not save references on export and create placeholders
  // on import
  protected boolean                              _forDependency;

  protected IProject                             _projectNode;

  // The path of the file being imported (if it is a file)
  protected IPath                                _currentPath;

  // The file being imported (if it is a file). Will be the same as _currentPath
  // if it exists.
  protected IFile                                _currentFile;

  // If we are importing a file - then this is the base node at the root in the
  // file
  protected BaseMainNode                         _currentMainNode;

  protected AppRuntime                           _runtime;

  protected ImportExportState                    _state;

  protected static final String                  REF                  = "ref";                  //$NON-NLS-1$

  protected static final String                  ID                   = "id";                   //$NON-NLS-1$

  protected static final String                  IDREF                = "idref";                //$NON-NLS-1$

  protected static final String                  ISCHECKSUMREF        = "isChecksumRef";        //$NON-NLS-1$

  protected ArrayList                            _exportProps;

  protected ArrayList                            _exportElems;

  public static String                           _testCanceledTrace;

  public static IStatus                          _testCanceledStatus;

  public static Object                           _testCanceledInFile;

  public static int                              _testCanceledNumber;

  protected final static String                  VERSION              = "V";                    //$NON-NLS-1$

  protected static final boolean                 ROOT                 = true;

  static protected class ObjHash
  {
    int    _id;

    Object _object;

    @Override
    public String toString()
    {
      return _id + ": " + _object; //$NON-NLS-1$
    }
  }

  public static void resetTest()
  {
    _testCanceledTrace = null;
    _testCanceledStatus = null;
    _testCanceledInFile = null;
    _testCanceledNumber = -1;
  }

  public static String printTestCanceledInfo()
  {
    StringBuffer sb = new StringBuffer();
    if (_testCanceledTrace != null)
    {
      sb.append("Canceled at: " + _testCanceledTrace + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (_testCanceledNumber != -1)
    {
      sb.append("\nCancel caught at location: " + _testCanceledNumber + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (_testCanceledStatus != null)
    {
      sb.append(_testCanceledStatus.toString() + "\n"); //$NON-NLS-1$
    }
    if (_testCanceledInFile != null)
    {
      sb.append(_testCanceledInFile.toString() + "\n"); //$NON-NLS-1$
    }
    return sb.toString();
  }

  public void recordTestCancel(int number)
  {

    _testCanceledNumber = number;
    _testCanceledInFile = _currentFile;
  }

  protected class ObjExport
  {
    Object  _object;

    String  _name;

    boolean _asElementText;

    ObjExport(Object obj, String name) throws IOException
    {
      _object = obj;

      if (isMakeFirstCharUppercase())
      {
        // change the name so the first leter is uppercase
        char first = name.charAt(0);
        // XXX this is english specific
        name = Character.toUpperCase(first) + name.substring(1);
      }
      _name = name;
    }

    public boolean isByRef()
    {
      if (_object != null)
      {
        if ((_object instanceof ImportExportObject)
            && ((ImportExportObject) _object).isReposNode())
        {
          return true;
        }

        if (_object instanceof IFile)
        {
          return true;
        }
      }

      return false;
    }

    @Override
    public String toString()
    {
      return _name + " " + _object + "-" + Util.id(_object) //$NON-NLS-1$ //$NON-NLS-2$
          + (isByRef() ? " REF" : ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String toStringExternal()
    {
      return _name + " Type: " //$NON-NLS-1$
          + (_object instanceof BaseNode ? ((BaseNode) _object).getBaseTypeNode().toString() : "")
          + " Object: " + _object; //$NON-NLS-1$
    }
  }

  static protected class ReposImport
  {
    IFile              _file;

    ImportExportObject _reposObject;

    // If this flag is true, on completion of the import, we will resave the
    // project to make sure this
    // file is saved correctly.
    boolean            _needsResave;

    @Override
    public int hashCode()
    {
      return _file.hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
      ReposImport or = (ReposImport) other;
      if (other == null)
        return false;

      if (_file.equals(or._file))
      {
        return true;
      }
      return false;
    }

    public boolean equals(IFile file)
    {
      if (file == null)
        return false;

      if (_file.equals(file))
      {
        return true;
      }
      return false;
    }

    @Override
    public String toString()
    {
      return _file + " obj: " + _reposObject; //$NON-NLS-1$
    }
  }

  public ImportExportBase(AppRuntime runtime, IProject project)
  {
    _runtime = runtime;
    _projectNode = project;
    setChildrenExported(true);
  }

  public static int getType(Attributes attr)
  {
    String type = attr.getValue("", ATTR_TYPE); //$NON-NLS-1$
    if (type == null)
      type = attr.getValue("", ATTR_OLD_TYPE); //$NON-NLS-1$
    if (type == null)
      return -1;

    try
    {
      return Integer.parseInt(type);
    }
    catch (NumberFormatException nfe)
    {
      return -1;
    }
  }

  public static boolean getBooleanValue(Attributes attr, String attrName)
  {
    String valueStr = attr.getValue("", attrName); //$NON-NLS-1$
    return valueStr == null ? false : Boolean.parseBoolean(valueStr);
  }

  @Override
  public void setState(ImportExportState state)
  {
    _state = state;
  }

  @Override
  public ImportExportState getState()
  {
    return _state;
  }

  @Override
  public boolean isCanceled()
  {
    return _state._canceled;
  }

  @Override
  public void cancel(IStatus status)
  {
    _state._canceled = true;
    _testCanceledTrace = Util.getThreadDumpString();
    if (status != null)
    {
      _state._status.add(status);
      _testCanceledStatus = _state._status;
    }
  }

  @Override
  public AppRuntime getRuntime()
  {
    return _runtime;
  }

  @Override
  public IProject getProjectNode()
  {
    return _projectNode;
  }

  @Override
  public Map createTempStorageMap(BaseNode objectBeingImported)
  {
    if (_tempStorageMap == null)
      _tempStorageMap = new HashMap<BaseNode, Map>();

    Map map = new HashMap();
    _tempStorageMap.put(objectBeingImported, map);
    return map;
  }

  @Override
  public Map getTempStorageMap(BaseNode objectBeingImported)
  {
    if (_tempStorageMap == null)
      return null;

    return _tempStorageMap.get(objectBeingImported);
  }

  @Override
  public void destroyTempStorageMap(BaseNode objectBeingImported)
  {
    if (_tempStorageMap == null)
      return;

    _tempStorageMap.remove(objectBeingImported);
  }

  @Override
  public void setPrintable(boolean printable)
  {
    _printable = printable;
  }

  @Override
  public boolean isPrintable()
  {
    return _printable;
  }

  @Override
  public boolean isMakeFirstCharUppercase()
  {
    return _makeFirstCharUppercase;
  }

  @Override
  public void setMakeFirstCharUppercase(boolean makeFirstCharUppercase)
  {
    _makeFirstCharUppercase = makeFirstCharUppercase;
  }

  @Override
  public boolean isExportAsCopy()
  {
    return _exportAsCopy;
  }

  @Override
  public void setExportAsCopy(boolean exportAsCopy)
  {
    _exportAsCopy = exportAsCopy;
  }

  @Override
  public boolean isChildrenExported()
  {
    return _childrenExported;
  }

  @Override
  public void setChildrenExported(boolean export)
  {
    _childrenExported = export;
  }

  @Override
  public MultiStatus getStatus()
  {
    return _state._status;
  }

  @Override
  public void setSaveOptions(int options)
  {
    _saveOptions = options;
  }

  void addReposImport(IFile file, ImportExportObject object)
  {
    synchronized (ImportExportBase.class)
    {
      ReposImport ri = new ReposImport();
      ri._file = file;
      ri._reposObject = object;
      if (_log.isDebugEnabled())
        _log.debug("addReposImport: " + ri); //$NON-NLS-1$

      if (_state._reposImports == null)
        _state._reposImports = new ArrayList<ReposImport>();

      _state._reposImports.add(ri);
    }
  }

  void removeReposImport(IFile file)
  {
    synchronized (ImportExportBase.class)
    {
      ReposImport ri = getReposImport(file);
      if (_log.isDebugEnabled())
        _log.debug("removeReposImport: " + ri); //$NON-NLS-1$

      _state._reposImports.remove(ri);
    }
  }

  ImportExportObject getReposImportObject(IFile file)
  {
    ReposImport ri = getReposImport(file);
    if (ri != null)
      return ri._reposObject;
    else
      return null;
  }

  ReposImport getReposImport(IFile file)
  {
    synchronized (ImportExportBase.class)
    {
      if (_state._reposImports == null)
        return null;

      // XXX This is slow can be made faster
      int len = _state._reposImports.size();
      for (int i = 0; i < len; i++)
      {
        ReposImport ri = _state._reposImports.get(i);
        if (ri.equals(file))
        {
          if (_log.isDebugEnabled())
            _log.debug("getReposImport: " + ri); //$NON-NLS-1$

          return ri;
        }
      }
      return null;
    }
  }

  protected void startExport() throws IOException
  {
    if (_log.isDebugEnabled())
      _log.debug("start export: " + getClass()); //$NON-NLS-1$
    _objHash = new HashMap();
    _checksumHash = new HashMap();
    _filesSaved = new HashSet<IFile>();
    _exportedIds = new HashSet<Integer>();
    exportHeader();
  }

  @Override
  public void setWriter(Writer writer) throws IOException
  {
    _writer = writer;
    startExport();
  }

  @Override
  public void setContentHandler(ContentHandler ch) throws IOException
  {
    _contentHandler = ch;
    startExport();
  }

  @Override
  public void setInputStream(InputStream is) throws IOException
  {
    if (_log.isDebugEnabled())
      _log.debug("start import" + getClass()); //$NON-NLS-1$
    _is = is;
    _objectsById = new Object[INIT_CAP];
  }

  @Override
  public boolean isAllowChecksumCompression()
  {
    return _allowChecksumCompression;
  }

  @Override
  public int getChecksumCompressionChildren()
  {
    return _checksumCompressionChildren;
  }

  @Override
  public void setChecksumCompressionChildren(int children)
  {
    _checksumCompressionChildren = children;
  }

  @Override
  public boolean isForDependency()
  {
    return _forDependency;
  }

  @Override
  public void setForDependency(boolean createPlaceholders)
  {
    _forDependency = createPlaceholders;
  }

  @Override
  public boolean checkExists(String name) throws IOException
  {
    // This must be overriddern in the class
    Util.impossible("Must be subclassed"); //$NON-NLS-1$
    return false;
  }

  @Override
  public void exportVersion(int typeNumber, int version) throws IOException
  {
    exportPropInt(version, VERSION + typeNumber);
  }

  @Override
  public int importVersion(int typeNumber, int currentVersion) throws IOException
  {

    int version = importPropInt(VERSION + typeNumber);
    if (version == 0)
    {
      // We don't know the version
      BaseTypeNode type = _runtime.getType(typeNumber);
      String oldType = type.getTypeOldName();
      if (oldType != null)
      {
        version = importPropInt(oldType + VERSION);
      }
    }

    if (version > currentVersion)
    {
      throw new IOException(NLS.bind(Messages.ImportExportBase_FutureVersionError, new Integer(
          version), new Integer(currentVersion)));
    }

    return version;
  }

  @Override
  public void exportPropInt(int value, String propName) throws IOException
  {
    // We leave out default values in non-printable format in order
    // to minimize the size of the saved object
    if (!_printable && value == 0)
    {
      return;
    }

    ObjExport objExport = new ObjExport(value, propName);
    _exportProps.add(objExport);
  }

  @Override
  public int importPropInt(String propName) throws IOException
  {
    return (int) getLongPropValue(propName);
  }

  @Override
  public void exportPropLong(long value, String propName) throws IOException
  {
    // We leave out default values in non-printable format in order
    // to minimize the size of the saved object
    if (!_printable && value == 0)
    {
      return;
    }
    ObjExport objExport = new ObjExport("0x" + Long.toHexString(value), propName); //$NON-NLS-1$
    _exportProps.add(objExport);
  }

  @Override
  public long importPropLong(String propName) throws IOException
  {
    return getLongPropValue(propName);
  }

  @Override
  public void exportPropBoolean(boolean value, String propName) throws IOException
  {
    // We leave out default values in non-printable format in order
    // to minimize the size of the saved object
    if (!_printable && !value)
    {
      return;
    }

    ObjExport objExport = new ObjExport(value, propName);
    _exportProps.add(objExport);
  }

  @Override
  public boolean importPropBoolean(String propName) throws IOException
  {
    return getBooleanPropValue(propName);
  }

  @Override
  public void exportPropString(String obj, String propName) throws IOException
  {
    // We leave out default values in non-printable format in order
    // to minimize the size of the saved object
    if (!_printable && obj == null)
    {
      return;
    }

    ObjExport objExport = new ObjExport(obj, propName);
    _exportProps.add(objExport);
  }

  @Override
  public String importPropString(String propName) throws IOException
  {
    return getStringPropValue(propName);
  }

  @Override
  public void exportPropByRef(ImportExportObject obj, String propName) throws IOException
  {
    _exportProps.add(new ObjExport(obj, propName));
  }

  @Override
  public void exportPropByRef(IFile file, String propName) throws IOException
  {
    _exportProps.add(new ObjExport(file, propName));
  }

  @Override
  public ImportExportObject importPropByRef(String propName, int typeNumber) throws IOException
  {
    String propVal = getStringPropValue(propName);
    if (propVal == null)
    {
      return null;
    }

    return importPropByRefValue(propVal, typeNumber);
  }

  @Override
  public IFile importPropByRefAsFile(String propName) throws IOException
  {
    String propVal = getStringPropValue(propName);
    if (propVal == null)
      return null;
    return decodeByRefProp(propVal);
  }

  /**
   * Fixup the old path that appeared like structure:/AA:/Sample/Structures/Root.struct
   * 
   * @param pathStr
   * @param objType
   * @return
   */
  protected String fixupOldPath(String pathStr, String objType)
  {
    int firstColon = pathStr.indexOf(':');
    int secondColon = pathStr.indexOf(':', firstColon + 1);

    // If the path includes the project name
    String project = "";
    if (secondColon > 0)
    {
      project = pathStr.substring(firstColon + 1, secondColon + 1);
      if (project.charAt(0) == '/')
        project = project.substring(1);
    }
    else
    {
      secondColon = firstColon;
    }

    return project + '/' + objType + pathStr.substring(secondColon + 1);
  }

  /**
   * Create a file from the fully qualified name of a reference. May be in the old form
   * (structure:/AA:/Sample/Structures/Root.struct) or in the new form /AA/Structures/Root.struct or
   * /Structures/Root.struct
   * 
   * @param propVal
   * @return
   */
  protected IFile decodeByRefProp(String propVal)
  {
    if (propVal == null)
    {
      return null;
    }

    // Translate names from old format to new format if necessary
    if (propVal.startsWith("structure:")) //$NON-NLS-1$
    {
      propVal = fixupOldPath(propVal, "Structures"); //$NON-NLS-1$
    }
    else if (propVal.startsWith("map:")) //$NON-NLS-1$
    {
      propVal = fixupOldPath(propVal, "Maps"); //$NON-NLS-1$
    }
    else if (propVal.startsWith("database:")) //$NON-NLS-1$
    {
      propVal = fixupOldPath(propVal, "Databases"); //$NON-NLS-1$
    }
    else if (propVal.startsWith("namespaceContainer:")) //$NON-NLS-1$
    {
      propVal = fixupOldPath(propVal, "Namespace Containers"); //$NON-NLS-1$
    }

    if (_log.isDebugEnabled())
      _log.debug("importPropByRefValue: " + propVal); //$NON-NLS-1$

    // See if there is a project name on the ref
    IProject project = _projectNode;
    String projectName = null;
    int pi = propVal.indexOf(':');
    if (pi >= 0)
    {
      projectName = propVal.substring(0, pi);

      project = _runtime.findProject(projectName);
      if (project == null)
      {
        IStatus status = new Status(IStatus.WARNING, BasePlugin.ID, NLS.bind(
            Messages.ImportExportBase_ResourceNotFound, propVal + ":" + projectName)); //$NON-NLS-1$
        _state._status.add(status);
        return null;
      }
      propVal = propVal.substring(pi + 1);
    }

    // NOTE: if we find the node, it must be a BaseMainNode, because in ALL
    // cases we refer to the main nodes of other files.
    // The propVal is a project relative path
    IPath path = new Path(propVal);
    return project.getFile(path);
  }

  /**
   * See if any of the missing containers has contained the file in question
   * 
   * @param file
   */
  protected BaseMainNode checkResolvedContainers(IFile file)
  {
    if (_state._resolvedMissingContainers != null)
    {
      for (Iterator iterator = _state._resolvedMissingContainers.iterator(); iterator.hasNext();)
      {
        IContainer c = (IContainer) iterator.next();
        // See if the file is in this directory
        IPath filePath = file.getFullPath();
        filePath = filePath.removeFirstSegments(c.getFullPath().segmentCount());
        filePath = c.getFullPath().append(filePath);

        IFile proposedFile = _runtime.getWorkspaceRoot().getFile(filePath);
        BaseMainNode node = getRuntime().findMainNode(proposedFile, this);
        if (node != null)
          return node;
      }
    }
    return null;
  }

  /**
   * Remember that this missed file points to the one that we found
   */
  protected void rememberMissingContainer(IFile foundFile, IFile file)
  {
    if (_state._resolvedMissingContainers == null)
    {
      _state._resolvedMissingContainers = new HashSet<IContainer>();
    }

    // See if there is a file that takes this missing name
    IPath rememberPath = null;
    IPath foundPath = foundFile.getFullPath();
    IPath missedPath = file.getFullPath();
    for (int i = foundPath.segmentCount() - 1; i >= 0; i--)
    {
      if (!foundPath.segment(i).equals(missedPath.segment(i)))
      {
        // See if this is a folder
        rememberPath = foundPath.uptoSegment(i + 1);
        IResource rememberRes = _runtime.getWorkspaceRoot().findMember(rememberPath);
        if (rememberRes instanceof IContainer)
        {
          _state._resolvedMissingContainers.add((IContainer) rememberRes);
        }
        return;
      }
    }
    Util.impossible("They can't all be the same - found: " + foundPath + " missed file: " + file); //$NON-NLS-1$ //$NON-NLS-2$
  }

  // This is called from importPropByRef

  protected ImportExportObject importPropByRefValue(String propVal, int typeNumber)
      throws IOException
  {
    if (_state._canceled)
    {
      recordTestCancel(1);
      return null;
    }

    BaseMainNode node = null;
    IFile file = decodeByRefProp(propVal);
    if (file == null)
      return null;

    // See if we are loading 2 files at the same time (which seems to happen
    // when the user
    // mixes import and dependency import
    ImportExportObject retVal = getReposImportObject(file);
    if (retVal != null)
    {
      return retVal;
    }

    // Handle resolved missing res
    node = getRuntime().findMainNode(file, this);

    // This will only happen for non-deleted nodes
    if (node == null)
    {

      // If we are in the application, use the editor's function
      // resolveMissingNode to try to resolve
      // the node if it is missing
      if ((_runtime.getEditor() != null) && (!_forDependency))
      {
        Object obj = null;
        if (_state._resolvedMissingResources != null)
        {
          obj = _state._resolvedMissingResources.get(file);
          // Only a node resolved earlier counts, not a miss or no entry at all
          if (obj != null && obj != "missedResolvedNode") //$NON-NLS-1$
          {
            // If we resolved the missing resource this time, we need to
            // flag the
            // file we are importing to be saved again so this
            // information is not
            // lost
            if (_currentFile != null)
            {
              _state.markNeedsReSave(_currentFile);
            }
            node = (BaseMainNode) obj;
          }
        }

        if ((node == null) && (obj != "missedResolvedNode")) //$NON-NLS-1$
        {
          // See if this is in a deleted container or deleted reference
          // name
          node = checkResolvedContainers(file);
          if (node != null)
          {
            return node;
          }

          // FOR_DEPENDENCY suppresses asking the editor to resolve the node
          if ((_state._findMainNodeOptions & AppRuntime.FOR_DEPENDENCY) == 0)
          {
            node = _runtime.getEditor().resolveMissingNode(this, file, _currentFile,
                _state._findMainNodeOptions);

            if (_state._canceled)
            {
              recordTestCancel(1);
              return null;
            }
          }

          if (_state._resolvedMissingResources == null)
          {
            _state._resolvedMissingResources = new HashMap();
          }

          if (node != null)
          {
            _state._resolvedMissingResources.put(file, node);

            // If we resolved the missing resource this time, we need to flag
            // the file we
            // are importing to be saved again so this
            // information is not lost
            if (_currentFile != null)
            {
              _state.markNeedsReSave(_currentFile);
            }

          }
          else
          {
            _state._resolvedMissingResources.put(file, "missedResolvedNode"); //$NON-NLS-1$
          }

        }
      }

      // If still not found, create the placeholder
      if (node == null)
      {
        if (typeNumber != 0)
        {
          node = (BaseMainNode) makePlaceholder(typeNumber, file);
        }

        if (!_forDependency)
        {
          IStatus status = new Status(IStatus.WARNING, BasePlugin.ID, NLS.bind(
              Messages.ImportExportBase_ResourceNotFound, file.getFullPath()));

          _state._status.add(status);
        }
      }
    }

    return node;
  }

  @Override
  public void missingNodeFound(IFile foundFile, IFile missingFile)
  {
    rememberMissingContainer(foundFile, missingFile);
  }

  protected BaseNode makePlaceholder(int typeNumber, IFile file)
  {
    BaseTypeNode type = getRuntime().getNodeTypeManager().getType(typeNumber);
    BaseNode node = type.createBaseNode();
    node.setDeleted(true);

    node.getReposDelegate().setResource(file);
    return node;
  }

  protected void writeReposObjectReference(ObjExport objExport) throws IOException
  {
    IPath path;
    IProject project;
    if (objExport._object instanceof BaseNode)
    {
      BaseNode baseNode = (BaseNode) objExport._object;

      if (baseNode.isDeleted())
      {
        // This should never happen - if it does check to see that it doesn't
        // hurt
        // anything
        _log.error("Cannot make a reference to:  " + objExport //$NON-NLS-1$
            + " because it is deleted.");
        return;
      }

      path = baseNode.getResource().getProjectRelativePath();
      if (path == null || path.segmentCount() == 0)
      {
        throw new IOException(NLS.bind(Messages.ImportExportBase_ErrorCreatingPathTo, objExport));
      }
      project = baseNode.getProjectNode();
    }
    else if (objExport._object instanceof IFile)
    {
      IFile file = (IFile) objExport._object;

      if (!file.isAccessible())
      {
        // This should never happen - if it does check to see that it doesn't
        // hurt
        // anything
        _log.error("Cannot make a reference to:  " + objExport //$NON-NLS-1$
            + " because it is deleted.");
        return;
      }

      project = file.getProject();
      path = file.getProjectRelativePath();
    }
    else
    {
      Util.impossible("Unexpected type of object: " + objExport); //$NON-NLS-1$
      return;
    }

    // Handles of one project are equal, not the same object
    if (!project.equals(_projectNode))
    {
      _writer.write(project.getName());
      _writer.write(':');
    }

    _writer.write(XmlUtils.escapeString(path.toPortableString()));
  }

  @Override
  public void exportString(String value, String name) throws IOException
  {
    if (value == null)
    {
      // String may never be null
      return;
    }
    ObjExport objExport = new ObjExport(value, name);
    objExport._asElementText = true;
    _exportElems.add(objExport);
  }

  @Override
  public String importString(String name) throws IOException
  {
    Util.impossible("Must be subclassed"); //$NON-NLS-1$
    return null;
  }

  @Override
  public void exportChildren(ImportExportObject obj, String name) throws IOException
  {
    boolean print = isPrintable();
    int len;
    if (!print)
      len = obj.getAllChildCount();
    else
      len = obj.getChildCount();

    for (int i = 0; i < len; i++)
    {
      ImportExportObject node;
      if (!print)
        node = obj.getAllChildAtIE(i);
      else
        node = obj.getChildAtIE(i);
      exportObject(node, name);
    }
  }

  @Override
  public void exportListOfStrings(List obj, String name) throws IOException
  {
    if (obj == null)
    {
      return;
    }

    int len = obj.size();
    for (int i = 0; i < len; i++)
    {
      String str = (String) obj.get(i);
      exportString(str, name);
    }
  }

  @Override
  public void exportList(List obj, String name) throws IOException
  {
    if (obj == null)
    {
      return;
    }

    int len = obj.size();
    for (int i = 0; i < len; i++)
    {
      ImportExportObject node = (ImportExportObject) obj.get(i);
      exportObject(node, name);
    }
  }

  @Override
  public void exportArray(Object[] obj, String name) throws IOException
  {
    if (obj == null)
    {
      return;
    }

    int len = obj.length;
    for (int i = 0; i < len; i++)
    {
      exportObject(obj[i], name);
    }
  }

  @Override
  public void exportMapOfStrings(Map map, String name) throws IOException
  {
    if (map == null)
    {
      return;
    }

    for (Iterator keys = map.keySet().iterator(); keys.hasNext();)
    {
      Object key = keys.next();
      Object value = map.get(key);

      if (value == null)
      {
        Util.impossible();
      }
      exportString((String) key, name);
      exportString((String) value, name);
    }
  }

  @Override
  public void exportSetOfStrings(Set set, String name) throws IOException
  {
    if (set == null)
    {
      return;
    }

    for (Iterator keys = set.iterator(); keys.hasNext();)
    {
      Object key = keys.next();
      exportString((String) key, name);
    }
  }

  @Override
  public void exportMapOfObjects(Map map, String name) throws IOException
  {
    if (map == null)
    {
      return;
    }

    for (Iterator keys = map.keySet().iterator(); keys.hasNext();)
    {
      Object key = keys.next();
      Object value = map.get(key);

      if (value == null)
      {
        Util.impossible();
      }
      exportObject(key, name);
      exportObject(value, name);
    }
  }

  @Override
  public void importChildren(ImportExportObject obj, String name) throws IOException
  {
    int i = obj.getAllChildCount();
    ImportExportObject childNode = null;
    do
    {
      childNode = importObject(name);
      if (_state._canceled)
      {
        recordTestCancel(2);
        return;
      }
      if (childNode != null)
      {
        // Insert the child and perform back pointer stuff
        ((BaseNode) obj).allInsert((BaseNode) childNode, i);
      }
      i++;
    }
    while (childNode != null);
  }

  @Override
  public List importListOfStrings(String name) throws IOException
  {
    List list = null;
    String childNode = null;
    do
    {
      childNode = importString(name);
      if (childNode != null)
      {
        if (list == null)
          list = new ArrayList();
        list.add(childNode);
      }
    }
    while (childNode != null);
    return list;
  }

  @Override
  public List importList(String name) throws IOException
  {
    List list = null;
    ImportExportObject childNode = null;
    do
    {
      childNode = importObject(name);
      if (childNode != null)
      {
        if (list == null)
          list = new ArrayList();
        list.add(childNode);
      }
    }
    while (childNode != null);
    return list;
  }

  @Override
  public <T> T[] importArray(String name, T[] type) throws IOException
  {
    List list = null;
    ImportExportObject childNode = null;
    do
    {
      childNode = importObject(name);
      if (childNode != null)
      {
        if (list == null)
          list = new ArrayList();
        list.add(childNode);
      }
    }
    while (childNode != null);
    if (list != null)
      return (T[]) list.toArray(type);
    return null;
  }

  @Override
  public Set importSetOfStrings(String name, Set set) throws IOException
  {
    String key = null;
    do
    {
      key = importString(name);
      if (key != null)
      {
        set.add(key);
      }
    }
    while (key != null);
    return set;
  }

  @Override
  public Map importMapOfStrings(String name, Map map) throws IOException
  {
    String key = null;
    String value = null;
    do
    {
      key = importString(name);
      if (key != null)
      {
        value = importString(name);
        map.put(key, value);
      }
    }
    while (key != null);
    return map;
  }

  @Override
  public Map importMapOfObjects(String name, Map map) throws IOException
  {
    ImportExportObject key = null;
    ImportExportObject value = null;
    do
    {
      key = importObject(name);
      if (key != null)
      {
        value = importObject(name);
        map.put(key, value);
      }
    }
    while (key != null);
    return map;
  }

  /**
   * Returns true if this object should be exported.
   * 
   * @param obj
   * @return
   */
  protected boolean isExported(Object obj)
  {
    if (!(obj instanceof BaseNode))
      return true;

    return ((BaseNode) obj).getBaseTypeNode().isTypeExported();
  }

  @Override
  public void exportObject(Object obj) throws IOException
  {
    exportObject(obj, null);
  }

  @Override
  public void exportObject(Object obj, String name) throws IOException
  {
    // See if this is the root object and note that it is for dependency checks
    if (_exportRootObject == null)
    {
      _exportRootObject = obj;
    }
    if (obj != null)
    {
      if (!isExported(obj))
      {
        return;
      }

      if (name == null)
      {
        name = ROOT_NAME;
      }

      if (_exportElems == null)
      {
        // We are exporting top level node
        if (_log.isDebugEnabled())
          _log.debug("exportObject: top level export: " + obj); //$NON-NLS-1$
        exportObjectInternal(new ObjExport(obj, name));
        if (_log.isDebugEnabled())
          _log.debug("exportObject: end top level export: " + obj); //$NON-NLS-1$
      }
      else
      {
        ObjExport objExport = new ObjExport(obj, name);
        _exportElems.add(objExport);
      }
    }
  }

  @Override
  public ImportExportObject importRootObject(IPath path, ImportExportState state) throws IOException
  {
    if (_log.isDebugEnabled())
      _log.debug("importRoot: "); //$NON-NLS-1$

    _state = state;
    _currentPath = path;

    if (_state._pm != null)
    {
      // If the user has canceled, stop everything
      if (_state._pm.isCanceled())
      {
        _state._canceled = true;
        throw new IOException(Messages.ImportExportBase_ImportCanceled);
      }
      _state._pm.subTask(NLS.bind(Messages.ImportExportBase_Reading, path.toString()));
    }

    return importObjectFromCurrent(ROOT);
  }

  @Override
  public ImportExportObject importRootObject(IFile file, ImportExportState state)
      throws IOException
  {
    if (_log.isDebugEnabled())
      _log.debug("importRoot: "); //$NON-NLS-1$

    _currentFile = file;
    return importRootObject(file.getProjectRelativePath(), state);
  }

  @Override
  public ImportExportObject importObject(String name) throws IOException
  {
    // This must be overriddern in the class
    Util.impossible("Must be subclassed");
    return null;
  }

  protected void exportObjectInternal(ObjExport objExport) throws IOException
  {
    exportObjectBegin(objExport);

    if (_log.isDebugEnabled())
      _log.debug("exportObjectInternal: " + objExport); //$NON-NLS-1$

    // See if we wrote this object before
    ObjHash oh = (ObjHash) _objHash.get(objExport._object);
    if (oh != null && !_exportAsCopy)
    {
      // Note that when we are exporting all, we always export a copy
      // We are exporting an object more than once.
      exportObjectIdRef(oh._id);

      exportObjectBeginCloseEnd(objExport);

      if (_log.isDebugEnabled())
        _log.debug("referencing export obj: " + oh); //$NON-NLS-1$

      return;
    }

    // This is an optimization - if this is a node that we should save
    // by reference, and it is the first time we have seen it, we do
    // not have to make a new reference for it, we know it is empty
    // and can't have children

    if (objExport._object instanceof BaseMainNode)
    {
      _filesSaved.add(((BaseMainNode) objExport._object).getResource());
    }

    if (objExport.isByRef() && (objExport._object != _exportRootObject))
    {
      // If we are exporing a file reference, and this is for a dependency match
      // check
      // note that we don't save references to the top level node

      objExport._name = REF;
      exportPropInternal(objExport);
      exportObjectBeginCloseEnd(objExport);
      if (_log.isDebugEnabled())
        _log.debug("referencing obj by ref "); //$NON-NLS-1$

      return;
    }

    // Note: * It is not possible to export the same node twice in XML
    // because the ids would have to match and that is not possible.
    // * We usually handle this by not exporting references,
    // * however if the reference is a BaseMainNode, and the export
    // is for dependency, we do create the reference in the export
    // so we can compare against the actual modifed data when
    // the user asks us to check for dependencies
    // * During dependency check, if we encouter a reference to
    // a main node, we just wtite out the resource name and
    // don't look at the rest (since the rest is saved in another file)
    oh = new ObjHash();

    // When exporting from a main node, the node's own id is used; it must be
    // unique, so a new one is assigned if it is unset or already used
    if (objExport._object instanceof BaseNode && _exportRootObject instanceof BaseMainNode)
    {
      BaseNode baseNode = (BaseNode) objExport._object;
      if (baseNode.getId() == 0)
      {
        assignNewId(baseNode);
      }

      // See if we have already used this ID
      while (_exportedIds.contains(baseNode.getId()))
      {
        assignNewId(baseNode);
      }

      oh._id = baseNode.getId();
      _exportedIds.add(oh._id);
    }
    else
    {
      if (oh._id == 0)
      {
        oh._id = ++_nextId;
      }
    }

    if (oh._id == 0)
    {
      Util.impossible("No id set"); //$NON-NLS-1$
    }

    oh._object = objExport._object;
    _objHash.put(objExport._object, oh);
    if (_log.isDebugEnabled())
      _log.debug("recording new export obj: " + oh); //$NON-NLS-1$

    exportObjectId(oh._id);

    if (_allowChecksumCompression && objExport._object instanceof BaseNode)
    {
      // Check for checksum match
      if (!exportChecksumCompression(objExport, oh))
        return;
    }

    // Create our own temporary place to hold properties and elements, this
    // allows the object to be exported on
    // the "side" and then spit out here. This is necessary so internal calls
    // of exportObject don't get
    // confused about who their parent is.
    // They should be done in first to last order so we can process this in a
    // single pass.
    _exportProps = new ArrayList();
    _exportElems = new ArrayList();

    // Write the properties and be sure to use the saved ArrayList - don't use
    // the instance that may change.
    ((ImportExportObject) objExport._object).doExport(this);
    ArrayList localExportProps = _exportProps;
    ArrayList localExportElems = _exportElems;

    int len = localExportProps.size();
    for (int i = 0; i < len; i++)
    {
      ObjExport oe = (ObjExport) localExportProps.get(i);
      if (_log.isDebugEnabled())
        _log.debug("writing prop: " + oe); //$NON-NLS-1$
      exportPropInternal(oe);
    }
    exportObjectBeginClose(objExport);

    _indent += 2;

    // Write the elements
    len = localExportElems.size();
    for (int i = 0; i < len; i++)
    {
      ObjExport oe = (ObjExport) localExportElems.get(i);
      if (_log.isDebugEnabled())
        _log.debug("writing obj: " + oe); //$NON-NLS-1$
      if (oe._asElementText)
        exportObjectStringInternal(oe);
      else
        exportObjectInternal(oe);
    }
    _indent -= 2;

    exportObjectEnd(objExport);
  }

  private void assignNewId(BaseNode baseNode)
  {
    BaseMainNode mainNode = (BaseMainNode) _exportRootObject;
    if (mainNode.getNextId() == 0)
    {
      // This is for dependencies where there is neither exported
      // or imported
      mainNode.setNextId(1);
    }

    baseNode.setId(mainNode.getNextId());
    mainNode.setNextId(baseNode.getId() + 1);
  }

  protected boolean exportChecksumCompression(ObjExport objExport, ObjHash oh) throws IOException
  {
    BaseNode baseNode = (BaseNode) objExport._object;

    if (!baseNode.getBaseTypeNode().isAllowObjectCompression())
    {
      return true;
    }

    // Only objects whose parent is the same class as they are can be
    // compressed - otherwise
    // on import the class names get wrong. For instance an option var
    // can't be checksum compressed if its
    // parent is an option set - if one of the fields is defined as "F" and
    // another as "X" and the third identical to the first
    // it cannot be compressed, since we will not be able to tell which F is an
    // F or an X.
    if (baseNode.getParentBaseNode() == null
        || baseNode.getParentBaseNode().getClass() != baseNode.getClass())
    {
      return true;
    }

    if (baseNode != _exportRootObject)
    {
      // No use in recomputing for the root object

      // See if this is a candidate for checksum compression,
      // i.e., if it actually has children enough to make it worthwhile
      // Get the child count without expanding buckets so buckets don't get
      // saved
      // out for compressoin analysis
      if (baseNode.getChildCountNoExpandCheck() >= _checksumCompressionChildren)
      {
        // This could be a candidate for checksum duplicate
        String checksum = baseNode.getChecksum(this);

        // Compute the checksum and see if we have seen an object before
        // with the same checksum
        // we don't care if it is the same object, it has changed
        Integer checkObj = (Integer) _checksumHash.get(checksum);
        if (checkObj != null && !_exportAsCopy)
        {
          int id = checkObj.intValue();

          // If we found a match, just output an idrefchecksum and close it
          // if the duplicate found is found to be buggy on import, which
          // may happen, we can export this object as a complete entity
          // with all the children

          // Only export the id reference.
          exportObjectIdRef(id);
          exportObjectIsChecksumRef(checksum);
          // Note that the ending tag has no chidren, this happens
          // if we have checksum duplication
          exportObjectBeginCloseEnd(objExport);

          if (_log.isDebugEnabled())
            _log.debug("referencing duplicate checksum export obj: " + id); //$NON-NLS-1$
          return false;
        }
        else
        {
          _checksumHash.put(checksum, oh._id);
          if (_log.isDebugEnabled())
          {
            _log.debug("recording new checksum obj: " + oh); //$NON-NLS-1$
          }
        }
      }
    }
    return true;
  }

  // These are the export event handlers - when new ways of exporting
  // are implemented these need to be defined

  protected void exportHeader() throws IOException
  {}

  protected void exportObjectStringInternal(ObjExport objExport) throws IOException
  {}

  protected void exportObjectBegin(ObjExport objExport) throws IOException
  {}

  protected void exportObjectBeginClose(ObjExport objExport) throws IOException
  {}

  protected void exportObjectBeginCloseEnd(ObjExport objExport) throws IOException
  {}

  protected void exportObjectEnd(ObjExport objExport) throws IOException
  {}

  protected void exportObjectIsChecksumRef(String checksum) throws IOException
  {}

  protected void exportObjectIdRef(int id) throws IOException
  {}

  protected void exportObjectId(int id) throws IOException
  {}

  protected void exportPropInternal(ObjExport objExport) throws IOException
  {}

  protected ImportExportObject importObjectFromCurrent(boolean root) throws IOException
  {
    ImportExportObject baseNode = null;
    boolean copiedObject = false;

    // See if this is a reference to an existing object
    String propVal = getStringPropValue(IDREF);
    if (propVal != null)
    {
      int idref = attrToId(propVal);

      // We want to fail if it cannot be found - it is the caller's
      // responsibility to make sure that the ids match
      if (idref - 1 < _objectsById.length)
        baseNode = (BaseNode) _objectsById[idref - 1];

      if (baseNode == null)
      {
        throw new IOException(NLS.bind(
            Messages.ImportExportBase_ObjectWithIdRefNotFound, new Integer(idref)));
      }

      // See if we are referencing by checksum
      if (getStringPropValue(ISCHECKSUMREF) == null)
      {
        if (_log.isDebugEnabled())
          _log.debug("referencing import obj: " + idref + ": " + baseNode); //$NON-NLS-1$ //$NON-NLS-2$
        // We have already read in the properties and elements for this node
        // Skip to the end of this tag
        importObjectEnd();

        // Note we're not inserting this back into the parent, that has
        // already been done
        return baseNode;
      }

      if (_log.isDebugEnabled())
        _log.debug("referencing duplicate of import obj: " + idref + ": " + baseNode); //$NON-NLS-1$ //$NON-NLS-2$

      // Do not worry if this happens more than once, we can
      // re-read again for multiple references
      baseNode = baseNode.cloneTree(BaseNode.CLONE_FOR_COPY);
      copiedObject = true;
    }

    // See if it is a reference to a file in the tree
    propVal = getStringPropValue(REF);
    if (propVal != null)
    {
      ImportExportObject obj = importPropByRef(REF, 0);
      importObjectEnd();
      return obj;
    }

    if (root && _rootObj != null)
    {
      baseNode = _rootObj;
    }

    // Make sure that for the root node, they are of the same type
    // This can be checked during the import
    ReposDelegate reposDelegate = null;
    if (baseNode == null)
    {
      // Get the type of the node
      int typeVal = getIntPropValue(ATTR_TYPE);

      // We should not get this anymore, but we allow it for backwards
      // compatability
      BaseTypeNode typeNode;
      if (typeVal == 0)
      {
        // See if this is the old type name
        propVal = getStringPropValue(ATTR_OLD_TYPE);
        if (propVal == null)
        {
          throw new IOException(NLS.bind(Messages.ImportExportBase_NoAttributeFound, ATTR_TYPE));
        }
        typeNode = _runtime.getOldType(propVal);
      }
      else
      {
        typeNode = _runtime.getType(typeVal);
      }

      if (typeNode == null)
      {
        throw new IOException(NLS.bind(Messages.ImportExportBase_TypeNotFound, new Integer(
            typeVal), propVal));
      }

      // Get the className (if present) and create the object
      propVal = getStringPropValue(ATTR_CLASSNAME);

      if (propVal != null)
      {
        Class cls = null;
        try
        {
          cls = _runtime.loadClass(propVal);
        }
        catch (ClassNotFoundException e)
        {

          // For the case of the standard class which is gone
          // we need to give empty values for everything
          if (!XSLT_MAP_CLASSNAME.equals(propVal))
          {
            IOException ioex = new IOException(NLS.bind(Messages.ImportExportBase_ClassNotFound,
                propVal));
            ioex.initCause(e);
            throw ioex;
          }
          // An import with no file (from a path or a stream) names its path, if any
          Platform.getLog(getClass()).error(_currentFile != null ? getXsltMapError(_currentFile)
              : NLS.bind(Messages.ImportExportBase_XsltMapsNoLongerSupported, _currentPath));
        }

        if (cls == null)
        {
          // Create just a generic node
          baseNode = (ImportExportObject) typeNode.createNode();
        }
        else
        {
          baseNode = (ImportExportObject) typeNode.createNode(cls);
        }
      }
      else
      {
        baseNode = (ImportExportObject) typeNode.createNode();
      }

      reposDelegate = baseNode.getReposDelegate();

      if (reposDelegate != null)
      {
        if (_currentFile != null)
        {
          reposDelegate.setResource(_currentFile);
        }

        // Temporarily mark the node importing, this causes some fields
        // to be ignored, like mark dirty
        reposDelegate.setImporting(true);
      }

      if (root)
      {
        if (baseNode instanceof BaseMainNode)
        {
          _currentMainNode = (BaseMainNode) baseNode;
        }
      }
    }

    // Remember this node so we can look it up quickly if we
    // reference it by name
    if (root && _currentPath != null && baseNode.getProjectNode() != null)
    {
      IFile file = baseNode.getProjectNode().getFile(_currentPath);
      addReposImport(file, baseNode);
    }

    propVal = getStringPropValue(ID);
    if (propVal == null)
    {
      // If there was no id, we don't know how to handle any new
      // ID since we cannot keep them in sync.
      throw new IOException(Messages.ImportExportBase_NoIdAttributeFound);
    }

    int id = attrToId(propVal);
    addObjectById(baseNode, id);

    if (_log.isDebugEnabled())
      _log.debug("recording import obj: " + id + ": " + baseNode.getName()); //$NON-NLS-1$ //$NON-NLS-2$

    if (copiedObject)
    {
      // For a copied object we have already read the properties and the
      // objects.
      successImportEnd(reposDelegate);
      return baseNode;
    }

    try
    {
      // Very tricky here!
      // The numbers will be different, especially if we are importing the
      // whole project! So for all objects that we create, we place
      // them in a mapping table correlated with the id. When this object
      // attempts to cross reference another object, it will be found
      // by its id and the new correct object will be found.

      baseNode.setId(id);
      if (id + 1 > _currentMainNode.getNextId())
      {
        // Note this is a bit fishy, but you could move object
        // from one type to another so the ids might interleave
        _currentMainNode.setNextId(id + 1);
      }

      baseNode.doImportProperties(this);

      if (_state._canceled)
      {
        recordTestCancel(3);
        return null;
      }

      if (_log.isDebugEnabled())
        _log.debug("importing body obj: " + id + ": " + baseNode.getName()); //$NON-NLS-1$ //$NON-NLS-2$

      // This may already be a the </end> tag in which case nextTag() should
      // return false

      // check for end
      boolean endTag = nextTag();
      if (!endTag)
      {
        baseNode.doImportObjects(this);

        if (_state._canceled)
        {
          recordTestCancel(4);
          return null;
        }
      }
      // Also for an element with no children: this steps past its end tag
      successImportEnd(reposDelegate);
      // Ask the node to perform end of import processing
      // This must be called after importEnd
      baseNode.doImportEnd(this);
      if (_log.isDebugEnabled())
        _log.debug("finished body obj: " + id + ": " + baseNode.getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    catch (ImpossibleException ex)
    {
      // Can't find out the line number easily like this
      ImpossibleException iEx = new ImpossibleException(NLS.bind(
          Messages.ImportExportBase_FailedToImport, new String[]
          {
              baseNode.getClass().getName(), new Integer(id).toString(),
              (baseNode.getName() != null ? baseNode.getName() : "<unknown>") }));

      iEx.initCause(ex);
      throw iEx;
    }
    catch (Throwable ex)
    {
      IOException ioEx = new IOException(NLS.bind(
          Messages.ImportExportBase_FailedToImport, new String[]
          {
              baseNode.getClass().getName(), new Integer(id).toString(),
              (baseNode.getName() != null ? baseNode.getName() : "<unknown>") }));

      ioEx.initCause(ex);
      throw ioEx;
    }
    finally
    {
      // XXX is this a problem in an exception???
      // so it won't come back on us in the presentation router
      if (reposDelegate != null)
        reposDelegate.setImporting(false);
    }

    return baseNode;
  }

  public static String getXsltMapError(IFile file)
  {
    IPath path = file.getProjectRelativePath();
    path = path.removeFirstSegments(1).removeFileExtension();
    return NLS.bind(Messages.ImportExportBase_XsltMapsNoLongerSupported, path.toString());
  }

  private void successImportEnd(ReposDelegate reposDelegate) throws IOException
  {

    // If getting the next event hits an end tag the processing is done
    // note: getter operation
    importObjectEnd();
    if (reposDelegate != null)
    {
      reposDelegate.setImporting(false);
      reposDelegate.addNodeToMap();
    }
  }

  protected boolean nextTag() throws IOException
  {
    // The base class expects the caller to figure out the starting tag
    return true;
  }

  private void addObjectById(Object obj, int id)
  {
    // Add this object into our mapping table
    // Ids are one based so shift them down to get zero based
    id--;

    if (id >= _objectsById.length)
    {
      long newLen = Math.max((long) _objectsById.length * 2, (long) id + 1);
      newLen = Math.min(newLen, Integer.MAX_VALUE);
      _objectsById = Arrays.copyOf(_objectsById, (int) newLen);
    }
    _objectsById[id] = obj;
  }

  protected void importObjectBegin(String name) throws IOException
  {
    // If we get here the the current object has finished this
    // has to be defined - called at the top of the doImport call
    Util.impossible("Must be subclassed"); //$NON-NLS-1$
  }

  protected void importObjectEnd() throws IOException
  {
    // If we get here the the current object has finished this
    // has to be defined - called at the top of the doImport call
    Util.impossible("Must be subclassed"); //$NON-NLS-1$
  }

  // Helpers for translating the inputs into types

  private int attrToId(String strValue) throws IOException
  {
    // Ids are one based and must fit in an int
    long value = attrToNumber(strValue);
    if (value < 1 || value > Integer.MAX_VALUE)
    {
      throw new IOException(NLS.bind(Messages.ImportExportBase_InvalidNumericValue, strValue));
    }
    return (int) value;
  }

  protected long attrToNumber(String strValue) throws IOException
  {
    try
    {
      // Values starting with 0x are hexadecimal
      long value;
      if (strValue.startsWith("0x")) //$NON-NLS-1$
        value = Long.parseUnsignedLong(strValue.substring(2), 16);
      else
        value = Long.parseLong(strValue);
      return value;
    }
    catch (NumberFormatException e)
    {
      throw new IOException(NLS.bind(Messages.ImportExportBase_InvalidNumericValue, strValue));
    }
  }

  @Override
  public String getStringPropValue(String propName)
  {
    Util.impossible("Should be subclassed");
    return null;
  }

  protected long getLongPropValue(String propName) throws IOException
  {
    Util.impossible("Should be subclassed");
    return -1;
  }

  protected int getIntPropValue(String propName) throws IOException
  {
    Util.impossible("Should be subclassed");
    return -1;
  }

  protected boolean getBooleanPropValue(String propName)
  {
    Util.impossible("Should be subclassed");
    return false;
  }
}
