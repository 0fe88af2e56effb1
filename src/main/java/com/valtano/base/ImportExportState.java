/*
 * Holds the per-file state of one import run: the list of repository imports, the progress
 * monitor, a cancel flag, the options used to find main nodes, and a MultiStatus collecting
 * problems for the file being read. The list has no value until it is assigned from outside.
 * Entries are flagged through markNeedsReSave while importing, and finishTopLevelImport then saves
 * the main node of each flagged file.
 */
package com.valtano.base;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.osgi.util.NLS;

public class ImportExportState
{
   protected static final String MISS = "missedResolvedNode"; //$NON-NLS-1$

   /**
    * Starts out null because the constructor does not set it. The entry at index 0 is the one
    * isTopLevelObject treats as the top-level object.
    */
   List<ImportExportBase.ReposImport> _reposImports;

   /**
    * Files that were resolved because they were missing.
    */
   Map<IFile, Object> _resolvedMissingResources;

   /**
    * Containers that were resolved because they were missing.
    */
   Set<IContainer> _resolvedMissingContainers;

   IProgressMonitor _pm;

   MultiStatus _status;

   boolean _canceled;

   /*
    * Options to use when finding the main node
    */
   int _findMainNodeOptions;

   public ImportExportState(String filePath, int findMainNodeOptions,
         IProgressMonitor pm)
   {
      _findMainNodeOptions = findMainNodeOptions;
      _pm = pm;
      // The status begins with OK severity and a message naming the file path. Children added to a
      // MultiStatus raise its severity to the worst of them, so the root reports any problem
      // recorded later.
      _status = new MultiStatus(BasePlugin.ID, IStatus.OK, NLS.bind(
            Messages.ImportExportState_ErrorReading, filePath), null);
   }

   /**
    * Requires _reposImports to be set, since it is read without a null check. Every entry whose
    * file equals r is flagged, so duplicate entries for one file are all marked.
    */
   void markNeedsReSave(IFile r)
   {
      int len = _reposImports.size();
      for (int i = 0; i < len; i++)
      {
         ImportExportBase.ReposImport ri = _reposImports.get(i);
         if (ri._file.equals(r))
         {
            ri._needsResave = true;
         }
      }
   }

   /**
    * Does nothing when no list was set. For each flagged entry, it looks up the main node for that
    * file and skips the entry if there is none. Otherwise it marks the node modified before saving
    * it, so the save sees it as changed.
    */
   void finishTopLevelImport(AppRuntime runtime)
   {
      if (_reposImports == null)
      {
         return;
      }
      int len = _reposImports.size();
      for (int i = 0; i < len; i++)
      {
         ImportExportBase.ReposImport ri = _reposImports.get(i);
         if (ri._needsResave)
         {
            BaseMainNode r = runtime.findMainNode(ri._file);
            if (r != null)
            {
               r.modified(0);
               r.doSave(0);
            }
         }
      }
   }

   /**
    * Compares by identity against the object of the first entry only. A null or empty list answers
    * false.
    */
   public boolean isTopLevelObject(BaseNode node)
   {
      if (_reposImports == null)
      {
         return false;
      }
      if (_reposImports.size() < 1)
      {
         return false;
      }
      if (_reposImports.get(0)._reposObject == node)
      {
         return true;
      }
      return false;
   }

   public MultiStatus getStatus()
   {
      return _status;
   }

   public IProgressMonitor getProgressMonitor()
   {
      return _pm;
   }

}
