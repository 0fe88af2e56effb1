package com.valtano.base;

import com.valtano.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 *   Manages the persistent properties for a project, which are held in a 
 *   file in the project directory 
 */

public class ProjectProperties
{
  private static final Logger _log = LoggerFactory
      .getLogger(ProjectProperties.class);

  public static final IPath   PROPS_PATH = new Path(
                                             ".settings/com.valtano.base.projectProps");

  /**
   * Map of maps for each project. The sub maps are keyed by the path of the
   * resource + "," + the qualified name, and the value is the associated
   * value.
   */
  protected Map<IProject, Map<String, String>> _projectProperties;

  /**
   * Files in each project that have reference information, so their entries
   * can be removed from the reference maps when the project is rebuilt.
   */
  protected Map<IProject, Set<IFile>>           _referencedFilesProjectSet;

  /**
   * Map of NodeReferenceInfo objects for the references made by each file.
   * This is the "parsed" output of the reference properties, which is used
   * for fast traversal to find what is related to what. Built when the
   * project is opened initially, and then updated when files are saved.
   */
  protected Map<IFile, Set<NodeReferenceInfo>>  _referencedFilesMap;

  /**
   * Map of files referencing a given file. This allows us to find all
   * dependencies that need to be checked when a file is modified. This list
   * is the same as the one above, but in the opposite direction.
   */
  protected Map<IFile, Set<NodeReferenceInfo>>  _referencingFilesMap;

  /**
   * Null when no editor was present at construction. saveProperties checks for null before using
   * it.
   */
  protected DependencyManager                    _dependencyManager;

  /**
   * List of projects that have done the initial restore of properties so we
   * don't repeat the operation
   */
  protected Set<IProject>                       _initiallyRestored;

  /**
   * Number of times that someone did a disableSave
   */
  protected int                                  _saveDisabledCount;

  protected boolean                              _boot;

  public static int                              CURRENT_PROPS_FILE_VERSION = 1;

  public static ProjectProperties                _instance;

  private final AppRuntime _runtime;
  
  public ProjectProperties(AppRuntime runtime)
  {
    _runtime = runtime;
    _projectProperties = new HashMap<IProject, Map<String, String>>();
    _referencedFilesProjectSet = new HashMap<IProject, Set<IFile>>();
    _referencedFilesMap = new HashMap<IFile, Set<NodeReferenceInfo>>();
    _referencingFilesMap = new HashMap<IFile, Set<NodeReferenceInfo>>();
    _initiallyRestored = new HashSet<IProject>();

    // The most recently constructed instance becomes the one returned by getInstance.
    _instance = this;
    // The dependency manager is only available when an editor is present
    AppEditor editor = BasePlugin.getAppEditor();
    if (editor != null)
    {
      setDependencyManager(editor.getDependencyManager());
    }
  }

  public static void resetTest()
  {
  }

  public void openWorkspace(AppRuntime runtime)
  {
    try
    {
    // Reset in finally, so a failed restore does not leave rule locking switched off.
    _boot = true;

    // Restore the properties of every project in the workspace
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot()
        .getProjects())
    {
      try
      {
        restoreProperties(project, runtime, ProjectProperties.INITIAL_RESTORE);
      }
      catch (CoreException e)
      {
        _log.warn("Skipping project: " + project, e);
      }
    }
    }
    finally
    {
    _boot = false;
    }
  }

  public static ProjectProperties getInstance()
  {
    return _instance;
  }

  public void setDependencyManager(DependencyManager mgr)
  {
    _dependencyManager = mgr;
  }

  public DependencyManager getDependencyManager()
  {
    return _dependencyManager;
  }

  /**
   * During openWorkspace (_boot) no scheduling rule is taken and null is returned. unlock also
   * checks _boot, so _boot must not change between a lock and its unlock.
   */
  protected ISchedulingRule lock(IProject project)
  {
    if (!_boot)
    {
      ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory()
          .modifyRule(project);
      Job.getJobManager().beginRule(rule, null);
      return rule;
    }

    return null;
  }

  protected void unlock(IProject project, ISchedulingRule rule)
  {
    if (!_boot)
    {
      Job.getJobManager().endRule(rule);
    }
  }

  /**
   * Disable saving for a while
   */
  public void disableSave()
  {
    synchronized (this)
    {
      _saveDisabledCount++;
    }
  }

  /**
   * Must pair with disableSave. A save runs only when the count comes back to exactly zero, and
   * only for the given project. Saves skipped while disabled are not queued.
   */
  public void enableSave(IProject project) throws CoreException
  {
    boolean doSave = false;
    synchronized (this)
    {
      _saveDisabledCount--;
      if (_saveDisabledCount == 0)
      {
        doSave = true;
      }
    }

    // Runs after leaving the monitor, so saveProperties' scheduling rule is not requested while
    // this object's lock is held.
    if (doSave)
    {
      saveProperties(project);
    }
  }

  public boolean hasProjectProperties(IProject project) throws CoreException
  {
    synchronized (this)
    {
      if (_projectProperties.get(project) != null)
      {
        return true;
      }
      return false;
    }
  }

  public String getPersistentProperty(IResource resource, QualifiedName key)
      throws CoreException
  {
    // Reads take only the monitor, not the project scheduling rule.
    IProject project = resource.getProject();

    synchronized (this)
    {
      Map<String, String> props = _projectProperties.get(project);
      if (props == null)
      {
        return null;
      }
      return props.get(makePropertyKey(resource, key));
    }
  }

  /**
   * Writes the file right away unless saving is disabled.
   */
  public void setPersistentProperty(IResource resource, QualifiedName key,
      String value) throws CoreException
  {
    IProject project = resource.getProject();
    ISchedulingRule lockRule = lock(project);
    try
    {
      setPersistentPropertyNoSave(resource, key, value);
      saveProperties(project);
    }
    finally
    {
      unlock(project, lockRule);
    }

  }

  /**
   * Prefix match, so the numbered slots made by getReferencedQn count as reference keys.
   */
  protected boolean isKeyReferences(QualifiedName key)
  {
    if (key.getQualifier().equals(BaseResourceProperties.REFERENCES.getQualifier())
        && key.getLocalName().startsWith(
            BaseResourceProperties.REFERENCES.getLocalName()))
    {
      return true;
    }

    return false;
  }

  public void setPersistentPropertyNoSave(IResource resource, QualifiedName key,
      String value)
  {
    IProject project = resource.getProject();

    project = resource.getProject();
    synchronized (this)
    {
      Map<String, String> props = _projectProperties.get(project);
      if (props == null)
      {
        props = new HashMap<String, String>();
        _projectProperties.put(project, props);
      }

      String propKey = makePropertyKey(resource, key);

      if (value == null)
      {
        props.remove(propKey);

        if (isKeyReferences(key))
        {
          // Clearing a reference key also drops the resource's entries from both reference maps.
          // The cast means a reference key must only be cleared on an IFile.
          removeReferencedFile((IFile)resource);
        }
      }
      else
      {
        props.put(propKey, value);
      }
    }
  }

  /**
   * Removes the base key, then slots 0, 1, 2... up to the first missing one. Slots after a gap are
   * left in place.
   */
  protected void deleteQualifiedProperties(IFile file, QualifiedName qn)
      throws CoreException
  {
    synchronized (this)
    {
      if (_log.isDebugEnabled())
      {
        _log.debug("deletedQualifiedProperties: " + file + " qn: " + qn);
      }

      String propStr = getPersistentProperty(file, qn);
      if (propStr != null)
      {
        setPersistentPropertyNoSave(file, qn, null);
      }

      int i = 0;
      while (true)
      {
        QualifiedName newQn = getReferencedQn(qn, i);

        propStr = getPersistentProperty(file, newQn);
        if (propStr == null)
        {
          return;
        }

        setPersistentPropertyNoSave(file, newQn, null);
        i++;
      }
    }
  }

  /**
   * One parsed line of the properties file. _value is null when the line carried no value.
   */
  protected class PropInfo
  {
    IResource    _res;
    QualifiedName _name;
    String       _value;
  };

  /**
   * Key layout: project-relative path, qualifier and local name joined by commas. For example,
   * file "src/a.x" with qualifier "q" and local name "refs0" gives "src/a.x,q,refs0". The project
   * itself uses "/" as its path.
   */
  protected String makePropertyKey(IResource resource, QualifiedName qName)
  {
    IPath path;

    if (resource instanceof IProject)
    {
      path = new Path("/");
    }
    else
    {
      path = resource.getProjectRelativePath();
    }

    StringBuffer ps = new StringBuffer();

    ps.append(path);
    ps.append(",");
    ps.append(qName.getQualifier());
    ps.append(",");
    ps.append(qName.getLocalName());

    return ps.toString();
  }

  /**
   * Returns the path only when the qualifier matches exactly and the local name starts with
   * qName's local name, so "refs" matches "refs0", "refs1" and so on. Returns null for a
   * non-matching key, or for one with fewer than three comma-separated parts.
   */
  protected String getPathFromPropertyKey(String key, QualifiedName qName)
  {
    StringTokenizer lt = new StringTokenizer(key, ",");
    String path;
    try
    {
      path = lt.nextToken();
      String propName1 = lt.nextToken();
      String propName2 = lt.nextToken();
      if (!propName1.equals(qName.getQualifier())
          || !propName2.startsWith(qName.getLocalName()))
      {
        return null;
      }
    }
    catch (Exception ex)
    {
      _log.error("Error when parsing property key: " + key, ex);
      return null;
    }

    return path;
  }

  public void addReferencesToProject(IProject project, AppRuntime runtime,
      Map<IPath, Set<IPath>> projectPropAndItemMap) throws FileNotFoundException,
      CoreException
  {
    for (IPath path : projectPropAndItemMap.keySet())
    {
      // Each key is a props file on disk, and its value holds the paths whose references are taken
      // from it. Missing files are skipped.
      File propsFile = path.toFile();
      if (!propsFile.exists())
      {
        continue;
      }

      // XXX XXX XXX How do you release the file handle?
      InputStream is = new BufferedInputStream(new FileInputStream(propsFile));

      List<PropInfo> piList = readProperties(project, is);

      Set<IPath> fileList = projectPropAndItemMap.get(path);
      addReferenceProperties(project, piList, runtime, fileList);
    }
  }

  /**
   * Read the properties of all the resources in the given project
   */
  protected List<PropInfo> readPropertiesFile(IProject project)
  {
    List<PropInfo> props = new ArrayList<PropInfo>();
    IFile propsFile = (IFile) project.findMember(ProjectProperties.PROPS_PATH);

    if (propsFile == null)
    {
      // No properties
      return props;
    }

    try
    {
      InputStream is = propsFile.getContents();
      return readProperties(project, is);
    }
    catch (CoreException e)
    {
      _log.error("Error when reading .projectProps from: " + propsFile, e);
      return new ArrayList<PropInfo>();
    }
  }

  protected List<PropInfo> readProperties(IProject project, InputStream propsFile)
  {
    // Each line is "path,qualifier,localName,value", with the value able to hold further commas.
    // StringTokenizer skips empty tokens, so a line with fewer than three parts throws; the catch
    // then logs it and returns the entries read so far.
    String ps = null;

    List<PropInfo> props = new ArrayList<PropInfo>();

    try
    {
      ps = Util.getStringFromInputStream(propsFile);
      int count = 0;
      StringTokenizer t = new StringTokenizer(ps, "\n");
      while (t.hasMoreTokens())
      {
        String line = t.nextToken();
        // Each line in the file consists of the path of the
        // the resource, and two qualified name components
        // separated by a comma (which just happens to be valid
        // in the paths allowed
        // by the workspace resource manager)
        StringTokenizer lt = new StringTokenizer(line, ",");

        // The format of the line is:
        // path/to/the/file,propertyName1,propertyName2,propertyValue0,...
        String path = lt.nextToken();
        String propName1 = lt.nextToken();
        String propName2 = lt.nextToken();
        // Stays null when the line has no value tokens. Restoring a null value removes the key
        // instead of storing it.
        String value = null;
        // The value typically has lots of commas
        // XXX this needs to be optimized
        while (lt.hasMoreTokens())
        {
          if (value == null)
          {
            value = "";
          }
          else
          {
            value += ',';
          }

          value += lt.nextToken();
        }

        if (_log.isDebugEnabled())
        {
          _log.debug(count++ + " path: " + path + " prop1: " + propName1
              + " prop2: " + propName2 + " value: " + value);
        }
        IResource res;
        // "/" is the key path that makePropertyKey writes for the project itself.
        if (path.equals("/"))
        {
          res = project;
        }
        else
        {
          res = project.findMember(path);
        }

        // Entries for missing or non-local resources are dropped here. Restore rebuilds the map
        // only from this list, so the next save no longer writes them.
        if (res == null || !res.exists() || !res.isLocal(IResource.DEPTH_ZERO))
        {
          continue;
        }

        QualifiedName q = new QualifiedName(propName1, propName2);
        PropInfo pi = new PropInfo();
        pi._name = q;
        pi._value = value;
        pi._res = res;

        props.add(pi);

      }
    }
    catch (Exception e)
    {
      _log.error("Error when reading .projectProps from: " + propsFile, e);
      return props;
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("readPropertiesFile: " + project + " " + ps);
    }

    return props;
  }

  /**
   * True when no properties are loaded yet, or when the stored version equals the current one.
   * A missing, older or unparsable version returns false; a newer one is refused with a
   * RuntimeException.
   */
  protected boolean isProjectCurrent(IProject project)
  {
    try
    {
      if (!hasProjectProperties(project))
      {
        // This will cause the properties to be set, starting with
        // a version number
        return true;
      }
      
      String val = getPersistentProperty(project,
          BaseResourceProperties.VERSION);
      if(val == null)
      {
        return false;
      }

      // It's possible that this file was created on Windows, which
      // will result in a CR-LF line terminator, so we remove the
      // \r (if any) to get just the number.
      int version = Integer.parseInt(val.replace("\r", ""));
      if (version == ProjectProperties.CURRENT_PROPS_FILE_VERSION)
      {
        return true;
      }

      if (version > ProjectProperties.CURRENT_PROPS_FILE_VERSION)
      {
        throw new RuntimeException("Metadata for project " + project + " is version: "
            + version
            + " which is not supported by this version of the software (which expects version:  "
            + ProjectProperties.CURRENT_PROPS_FILE_VERSION
            + "). Please use the version of the software that created this project.");
      }

      return false;
    }
    catch (CoreException | NumberFormatException e)
    {
      return false;
    }
  }

  public static final boolean INITIAL_RESTORE = true;

  public static final boolean SAVE = true;

  /**
   * Replaces the in-memory properties of the project with the file contents. Unsaved in-memory
   * changes for the project are lost.
   */
  public void restoreProperties(IProject project, AppRuntime runtime,
      boolean initialRestore) throws CoreException
  {
    // Lock the project during this operation
    ISchedulingRule lockRule = lock(project);
    try
    {
      synchronized (this)
      {
        List<PropInfo> piList;
        piList = readPropertiesFile(project);

        // With initialRestore, each project is restored at most once for the life of this
        // instance. Later calls without the flag always reload.
        if (initialRestore)
        {
          // If we have already restored the project properties
          // once successfully, don't do it again. This can happen
          // during initial load if we open the project and are called
          // explicitly. All the other times we reset the properties.
          if (_initiallyRestored.contains(project))
            return;
          _initiallyRestored.add(project);
        }

        runtime.getCounters()._restoreProperties++;
        _projectProperties.remove(project);
        if (piList.size() > 0)
        {
          for (PropInfo pi : piList)
          {
            setPersistentPropertyNoSave(pi._res, pi._name, pi._value);
          }
        }
        else
        {
          // An empty map is stored even when there is no file, so hasProjectProperties reports
          // true and isProjectCurrent goes on to check the version.
          _projectProperties.put(project, new HashMap<String, String>());
        }

        // Must follow the property reload, because the reference maps are built from the
        // properties just loaded.
        buildReferencedFilesMap(project, runtime, initialRestore);
      }
    }
    finally
    {
      unlock(project, lockRule);
    }
  }

  /**
   * Selectively modifies the properties based on the given file set. Should
   * be used when new files are added via copy or move. if "files" is null,
   * add all properties in
   */
  public void addReferenceProperties(IProject project, List<PropInfo> piList,
      AppRuntime runtime, Set<IPath> files) throws CoreException
  {
    ISchedulingRule lockRule = lock(project);
    try
    {
      synchronized (this)
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("addReferenceProperties: " + project + " files: " + files);
        }

        runtime.getCounters()._addProperties++;
        Set<IFile> refedFilesSet = _referencedFilesProjectSet.get(project);

        for (PropInfo pi : piList)
        {
          // With a file set, only reference properties of the listed project-relative paths are
          // copied. With null, every entry is copied.
          if (files == null
              || (isKeyReferences(pi._name) && files.contains(pi._res
                  .getProjectRelativePath())))
          {
            setPersistentPropertyNoSave(pi._res, pi._name, pi._value);

            // Project-level entries such as the version hold no references
            if (!(pi._res instanceof IFile))
            {
              continue;
            }
            IFile file = (IFile) pi._res;
            if (refedFilesSet == null)
            {
              refedFilesSet = new HashSet<IFile>();
              _referencedFilesProjectSet.put(project, refedFilesSet);
            }
            refedFilesSet.add(file);

            Set<NodeReferenceInfo> refedFiles = getReferencedFileInfo(file,
                    BaseResourceProperties.REFERENCES);
            addReferencedFiles(file, refedFiles);
          }
        }
        // Saved while still holding the rule and the monitor. saveProperties takes the same rule
        // again.
        saveProperties(project);
      }
    }
    finally
    {
      unlock(project, lockRule);
    }
  }

  protected void buildReferencedFilesMap(IProject project, AppRuntime runtime,
      boolean initialRestore) throws CoreException
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("buildReferencedFilesMap");
    }

    // Remove existing from the map if necessary
    Set<IFile> refedFilesSet = _referencedFilesProjectSet.get(project);
    if (refedFilesSet != null)
    {
      Iterator<IFile> it = refedFilesSet.iterator();
      while (it.hasNext())
      {
        IFile file = it.next();
        removeReferencedFile(file);
      }
    }

    if (_log.isDebugEnabled())
      _log.debug("buildReferencedFilesMap: int refedFilesMap: "
          + _referencedFilesMap);

    refedFilesSet = new HashSet<IFile>();
    _referencedFilesProjectSet.put(project, refedFilesSet);

    addReferencedFilesForContainer(refedFilesSet, project, runtime);

    runtime.getCounters()._depManagerBuildReferencedFilesMap++;

    if (_log.isDebugEnabled())
    {
      _log.debug("buildReferencedFilesMap: refedFilesMap: "
          + _referencedFilesMap);
      _log.debug("buildReferencedFilesMap: refedFilesProjectSet: "
          + _referencedFilesProjectSet);
    }

  }

  protected void addReferencedFilesForContainer(Set<IFile> refedFilesSet,
      IContainer cont, AppRuntime runtime) throws CoreException
  {
    if (!cont.isAccessible())
    {
      return;
    }

    IResource[] members = cont.members();
    for (int i = 0; i < members.length; i++)
    {
      if (members[i] instanceof IContainer)
      {
        addReferencedFilesForContainer(refedFilesSet, (IContainer) members[i],
            runtime);
      }
      else
      {
        if (members[i] instanceof IFile)
        {
          IFile file = (IFile) members[i];

          // Only files with a known resource type are tracked in the reference maps.
          if (runtime.getResourceType(file) != null)
          {
            refedFilesSet.add(file);

            Set<NodeReferenceInfo> refedFiles = getReferencedFileInfo(
                    file, BaseResourceProperties.REFERENCES);
            addReferencedFiles(file, refedFiles);
          }
        }
      }
    }
  }

  /**
   * Produces the same "key,value\n" line layout that saveProperties writes and readProperties
   * parses.
   */
  protected void appendPropertyValue(StringBuffer ps, String val,
      QualifiedName qName, IResource member)
  {
    ps.append(makePropertyKey(member, qName));
    ps.append(",");
    ps.append(val);
    ps.append("\n");
  }

  public void saveProperties(IProject project) throws CoreException
  {
    // Checked before any lock is taken. Nothing is written for a missing or read-only project.
    if(!project.exists() || ResourceHelper.isReadOnly(project))
    {
      // No need to write any properties for a read only project
      return;
    }
    

    StringBuffer ps = new StringBuffer();
    // Lock the project during this operation
    ISchedulingRule lockRule = lock(project);
    try
    {
      synchronized (this)
      {
        // The whole write is skipped. The in-memory properties stay and go out with the next save
        // that runs.
        if (_saveDisabledCount > 0)
        {
          // Saving is currently disabled
          return;
        }

        _runtime.getCounters()._saveProperties++;
        Map<String, String> props = _projectProperties.get(project);
        if (props != null)
        {
          Iterator<String> it = props.keySet().iterator();
          while(it.hasNext())
          {
            String key = it.next();
            ps.append(key);
            ps.append(',');
            ps.append(props.get(key));
            ps.append('\n');
          }
        }
      }

      try
      {
        String sorted = Util.sortStringLines(ps.toString());
 
        // UTF-8 keeps paths with any characters, and every Java platform must support it, so the
        // catch below is not expected to run.
        InputStream is = new ByteArrayInputStream(sorted.getBytes("UTF-8"));

        IFile propsFile = project.getFile(PROPS_PATH);

        // XXX unclear if we right here
        if (_dependencyManager != null)
        {
          _dependencyManager.ignoreFileAdd(propsFile);
        }

        if (!propsFile.exists())
        {
          // Create the folder as well
          ResourceHelper.createRequiredFolders(propsFile, null);

          // force=true creates the file even if the workspace is out of sync with the file system.
          propsFile.create(is, true, null);
        }
        else
        {
          if(propsFile.getResourceAttributes() != null &&
             propsFile.getResourceAttributes().isReadOnly())
          {
            // We can't set contents of a read-only file
            ResourceHelper.setWritable(propsFile);
          }
          
          if (_log.isDebugEnabled())
          {
            _log.debug("saveProperties - existing: " + propsFile);
          }
          
          if (Environment.isBatchTestMode())
          {
            if (ResourceHelper.isReadOnly(project))
            {
              if (_log.isInfoEnabled())
              {
              	_log.info("saveProperties - skipping read only: " + propsFile);
              }
              System.out.println("ProjectProperties.saveProperties - skipping read only: "
                  + propsFile);
              return;
            }
          }
          
          try
          {
          	// force=true writes despite an out-of-sync file. keepHistory=false keeps no local
          	// history copy.
          	propsFile.setContents(is, true, false, null);
          }
          catch (ResourceException ex)
          {
            if (Environment.isBatchTestMode())
            {
              // In batch test mode a read only project may still get here,
              // so the failure to write is ignored
              if (project.isReadOnly())
              {
                System.out.println("ProjectProperties.saveProperties - skipping read only: " + propsFile);
                return;
              }
            }
            
            throw ex;
          }
        }
      }
      catch (UnsupportedEncodingException e)
      {
        Util.impossible(e);
      }

      if (_log.isDebugEnabled())
      {
        _log.debug("saveProperties: " + project + " " + ps);
      }
    }
    finally
    {
      unlock(project, lockRule);
    }
  }

  /**
   * Numbered slot name, e.g. local name "refs" and count 2 give "refs2".
   */
  protected QualifiedName getReferencedQn(QualifiedName qn, int count)
  {
    return new QualifiedName(qn.getQualifier(), qn.getLocalName() + count);
  }

  /**
   * Get the files that are referenced by the given file
   */
  protected Set<NodeReferenceInfo> getReferencedFileInfo(IFile file, QualifiedName qn)
      throws CoreException
  {
    // LinkedHashSet keeps the slot order 0, 1, 2... Reading stops at the first missing slot.
    Set<NodeReferenceInfo> list = new LinkedHashSet<NodeReferenceInfo>();

    int i = 0;
    while (true)
    {
      String refedFileStr = getPersistentProperty(file, getReferencedQn(qn, i));
      if (refedFileStr == null)
      {
        return list;
      }
      NodeReferenceInfo ri = new NodeReferenceInfo(file, refedFileStr);
      // _qualName records which slot this came from, so deleteNodeReferenceInfos can clear exactly
      // that slot.
      ri._qualName = getReferencedQn(qn, i);
      list.add(ri);
      i++;
    }
  }

  /**
   * Get all the referenced files for every file in the project
   */
  public Set<NodeReferenceInfo> getAllNodeReferenceInfo(IProject project, QualifiedName qn)
      throws CoreException
  {
    // Returns null when the project has no loaded properties. Returns an empty set when it has
    // properties but none match qn.
    Set<NodeReferenceInfo> list = new LinkedHashSet<NodeReferenceInfo>();

    synchronized (this)
    {
      Map<String,String> props = _projectProperties.get(project);
      if (props == null)
      {
        return null;
      }
      Iterator keysIt = props.keySet().iterator();
      while (keysIt.hasNext())
      {
        String propKey = (String) keysIt.next();

        String filePath = getPathFromPropertyKey(propKey, qn);
        if (filePath == null)
        {
          continue;
        }
        IFile file = project.getFile(new Path(filePath));
        
        String value = props.get(propKey);
        NodeReferenceInfo ri = new NodeReferenceInfo(file, value);
        list.add(ri);
      }
    }
    return list;
  }

  /**
   * Delete the properties for the file - call before file is deleted
   */
  public void deleteFile(IFile file) throws CoreException
  {
    deleteQualifiedProperties(file, BaseResourceProperties.REFERENCES);
  }

  /**
   * Each info needs _qualName set, as getReferencedFileInfo does, because that name selects the
   * slot to clear. Each affected project is saved once.
   */
  public void deleteNodeReferenceInfos(Collection<NodeReferenceInfo> nrInfos)
      throws CoreException
  {
    Set<IProject> projects = new HashSet<IProject>();

    // Don't bother removing it from the referencedFileMap, because we removed
    // it from the other side, so it won't be found during a traversal
    Iterator<NodeReferenceInfo> it = nrInfos.iterator();
    while (it.hasNext())
    {
      NodeReferenceInfo nrInfo = it.next();

      projects.add(nrInfo._referencingFile.getProject());
      setPersistentPropertyNoSave(nrInfo._referencingFile, nrInfo._qualName,
          null);
    }

    // Now save the properties of each affected project
    Iterator<IProject> projectIt = projects.iterator();
    while (projectIt.hasNext())
    {
      IProject project = projectIt.next();
      saveProperties(project);
    }
  }

  public void setReferencedFileInfo(IFile file, Set<NodeReferenceInfo> nrInfos,
      boolean save, QualifiedName qn) throws CoreException
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("setReferencedFileInfo: " + file + " to: " + nrInfos);
    }

    // Old slots are cleared first. If the new set is shorter, higher-numbered leftovers would
    // otherwise remain. For reference keys this also removes the file's old map entries, so
    // addReferencedFiles starts empty.
    deleteQualifiedProperties(file, qn);

    Iterator<NodeReferenceInfo> it = nrInfos.iterator();
    int i = 0;

    // Slots are rewritten from 0 in iteration order, e.g. three infos give refs0, refs1 and refs2.
    while (it.hasNext())
    {
      setPersistentPropertyNoSave(file, getReferencedQn(qn, i++), it.next()
          .toStoredString());
    }

    IProject project = file.getProject();
    synchronized (this)
    {
      Set<IFile> refedFilesSet = _referencedFilesProjectSet.get(project);
      if (refedFilesSet == null)
      {
        refedFilesSet = new HashSet<IFile>();
        _referencedFilesProjectSet.put(project, refedFilesSet);
      }
      refedFilesSet.add(file);

      addReferencedFiles(file, nrInfos);

      if (_log.isDebugEnabled())
      {
        _log.debug("setReferenceFileInfo: file: " + file + " map: "
            + _referencedFilesMap);
      }
    }

    if (save)
    {
      saveProperties(file.getProject());
    }
  }

  /**
   * Remove the references made by the given file from the reference maps
   */
  protected synchronized void removeReferencedFile(IFile file)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("removeReferencedFile: remove: " + file);
    }

    // Removes the forward entry, then removes from each referenced file's reverse set the entries
    // made by this file. An emptied reverse set stays in the map.
    Set<NodeReferenceInfo> refedFiles = _referencedFilesMap.get(file);

    _referencedFilesMap.remove(file);

    if (refedFiles == null)
    {
      if (_log.isDebugEnabled())
      {
        _log.debug("removeReferencedFile: NO REFERENCED files ");
      }

      return;
    }

    Iterator<NodeReferenceInfo> itRefed = refedFiles.iterator();
    while (itRefed.hasNext())
    {
      NodeReferenceInfo nrInfoRefed = itRefed.next();

      Set<NodeReferenceInfo> refingFiles = _referencingFilesMap
          .get(nrInfoRefed._referencedFile);
      if (refingFiles == null)
      {
        continue;
      }
      Iterator<NodeReferenceInfo> itRefing = refingFiles.iterator();
      while (itRefing.hasNext())
      {
        NodeReferenceInfo nrInfo = itRefing.next();
        if (nrInfo._referencingFile.equals(file))
        {
          itRefing.remove();
        }
      }
    }
  }

  /**
   * The first set stored for a file is the caller's own set, not a copy. Later calls add into that
   * same set. Each info is also put into the reverse map under the file it references.
   */
  protected synchronized void addReferencedFiles(IFile file,
      Set<NodeReferenceInfo> nrInfos)
  {
    Set<NodeReferenceInfo> refedFiles = _referencedFilesMap.get(file);
    if (refedFiles == null)
    {
      _referencedFilesMap.put(file, nrInfos);
    }
    else
    {
      refedFiles.addAll(nrInfos);
    }

    Iterator<NodeReferenceInfo> it = nrInfos.iterator();
    while (it.hasNext())
    {
      NodeReferenceInfo nrInfo = it.next();
      Set<NodeReferenceInfo> refingFiles = _referencingFilesMap.get(nrInfo._referencedFile);
      if (refingFiles == null)
      {
        refingFiles = new HashSet<NodeReferenceInfo>();
        _referencingFilesMap.put(nrInfo._referencedFile, refingFiles);
      }
      refingFiles.add(nrInfo);
    }
    
    if (_log.isDebugEnabled())
    {
      _log.debug("addReferencedFiles: " + file + " refed: " + nrInfos);
    }
  }

  /**
   * Get the list of files that reference this file (one level in dir)
   */
  public Set<NodeReferenceInfo> getReferencingFilesInfoSet(IFile file)
      throws CoreException
  {
    // A copy is returned, so callers can iterate it after the monitor is released.
    Set<NodeReferenceInfo> returnSet = new HashSet<NodeReferenceInfo>();
    synchronized (this)
    {
      Set<NodeReferenceInfo> refSet = _referencingFilesMap.get(file);
      if(refSet != null)
      {
        returnSet.addAll(refSet);
      }
    }
    return returnSet;
  }

  /**
   * Find all the items transitively referencing the given file
   */
  public void findTransitivelyReferencingFiles(
      AppRuntime runtime,
      Set<NodeReferenceInfo> allReferencingFiles,
      IFile file) throws CoreException
  {
    synchronized (this)
    {
      Set<IFile> examinedFiles = new HashSet<IFile>();
      
      findTransitivelyReferencingFiles(runtime, allReferencingFiles, file, examinedFiles);
    }
  }

  /**
   * Has no synchronization of its own, so callers must hold this object's monitor, as the public
   * overload does.
   */
  protected void findTransitivelyReferencingFiles(
    AppRuntime runtime,
    Set<NodeReferenceInfo> allReferencingFiles,
    IFile file, 
    Set<IFile> examinedFiles)
    throws CoreException
  {
    // Get the files that are directly referencing
    // this file
    Set<NodeReferenceInfo> refingFiles = _referencingFilesMap.get(file);
    if (refingFiles == null)
    {
      return;
    }
    Iterator<NodeReferenceInfo> it = refingFiles.iterator();
    while (it.hasNext())
    {
      NodeReferenceInfo nrInfo = it.next();
      allReferencingFiles.add(nrInfo);
      if(!examinedFiles.contains(nrInfo._referencingFile))
      {
        examinedFiles.add(file);
        findTransitivelyReferencingFiles(runtime, allReferencingFiles,
            nrInfo._referencingFile, examinedFiles);
      }
    }
  }

  void dumpMaps()
  {
    System.out.println("_referencedFilesMap: "
        + Util.mapToStringLine(_referencedFilesMap));
    System.out.println("_referencingFilesMap: "
        + Util.mapToStringLine(_referencingFilesMap));
  }

}
