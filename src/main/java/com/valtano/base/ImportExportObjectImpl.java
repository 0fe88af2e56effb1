/*
 * Implements every ImportExportObject method as a no-op or a fixed default. The import and export
 * phases do nothing, the id, both child counts and the two flags return 0 or false, and every
 * object-returning accessor returns null. Any code walking an instance therefore sees a nameless
 * leaf with no children, no base type node, no project and no repository delegate. Because getId
 * always answers 0, a value passed to setId is not kept, and cloneTree yields null whatever
 * options are given.
 */
package com.valtano.base;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportExportObjectImpl implements ImportExportObject
{
   private static final Logger _log = LoggerFactory
         .getLogger(ImportExportObjectImpl.class);

   public ImportExportObjectImpl()
   {
   }

   @Override
   public void doExport(ImportExportContext iec) throws IOException
   {
   }

   @Override
   public void doImportProperties(ImportExportContext iec) throws IOException
   {
   }

   @Override
   public void doImportObjects(ImportExportContext iec) throws IOException
   {
   }

   @Override
   public void doImportEnd(ImportExportContext iec) throws IOException
   {
   }

   @Override
   public BaseNode cloneTree(final int options)
   {
      return null;
   }

   @Override
   public int getId()
   {
      return 0;
   }

   @Override
   public void setId(int id)
   {
   }

   @Override
   public ImportExportObject getAllChildAtIE(int index)
   {
      return null;
   }

   @Override
   public ImportExportObject getChildAtIE(int index)
   {
      return null;
   }

   @Override
   public int getAllChildCount()
   {
      return 0;
   }

   @Override
   public int getChildCount()
   {
      return 0;
   }

   @Override
   public String getName()
   {
      return null;
   }

   @Override
   public boolean isIgnoreSetDirty()
   {
      return false;
   }

   @Override
   public boolean isReposNode()
   {
      return false;
   }

   @Override
   public void endIgnoreSetDirty(boolean prevIgnore)
   {
   }

   @Override
   public boolean startIgnoreSetDirty()
   {
      return false;
   }

   @Override
   public BaseTypeNode getBaseTypeNode(ImportExportContext iec)
   {
      return null;
   }

   @Override
   public IProject getProjectNode()
   {
      return null;
   }

   @Override
   public ReposDelegate getReposDelegate()
   {
      return null;
   }
}
