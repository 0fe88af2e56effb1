package com.valtano.base;

import com.valtano.util.FileUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Helper operations for workspace resources: resource URLs are constructed
 * and resolved, resource attributes are checked, and projects and folders are
 * created and deleted.
 */
public class ResourceHelper
{
    /**
     * getResourceObjectType reads segment 1 + root count of the full path, whose segment 0 is the
     * project: "/p/model/T/a.xsd" with ROOT "model" gives segment(2) = "T". IPath.segment returns
     * null when the path is shorter.
     */
    private static final Logger _log = LoggerFactory.getLogger(ResourceHelper.class);

    // Used for batch tests so we do not need to keep getting project
    // attributes.
    protected static Map<IProject, WeakReference> _projectAttributesMap = new HashMap<IProject, WeakReference>();

    public static void resetTest()
    {
    }

    protected final static String RESOURCE_SCHEME = "platform";
    protected final static String RESOURCE_ROOT_PATH = "/resource";
    protected final static String RESOURCE_BEGINNING = RESOURCE_SCHEME + ":"
        + RESOURCE_ROOT_PATH;

    // The names of resources in the object registry
    public final static String FOLDER_OPEN_REPTYPE = "FOLDER_OPEN";
    public final static String FOLDER_CLOSE_REPTYPE = "FOLDER_CLOSE";
    public final static String STRUCT_EDITOR_ICON_REPTYPE = "EDITOR_STRUCT_ICON";

    public static boolean equals(IResource res1, IResource res2)
    {
        // This is null-safe: two nulls are equal, and exactly one null is not.
        if (res1 == res2)
        {
            return true;
        }

        if (res1 == null || res2 == null)
        {
            return false;
        }

        return res1.equals(res2);
    }

    public static void copy(IResource resource, IPath destination, boolean force,
        IProgressMonitor monitor) throws CoreException
    {
        resource.copy(destination, force, monitor);
    }

    public static void setupEntityResolver(XMLReader reader)
    {
        try
        {
            // Turning this feature off makes the parser call the plain
            // EntityResolver.resolveEntity below instead of the EntityResolver2 methods. A parser
            // that rejects the feature is treated as impossible.
            reader.setFeature("http://xml.org/sax/features/use-entity-resolver2",
                false);
        }
        catch (Exception e)
        {
            Util.impossible(e);
        }

        reader.setEntityResolver(new EntityResolver()
        {

            @Override
            public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException, IOException
            {
                // This is how to handle a schemaLocation when it is a resource
                // URL
                InputSource input = new InputSource();
                // Only "%20" is decoded, so paths containing spaces can match workspace names.
                // Other percent escapes stay as they are.
                systemId = systemId.replace("%20", " ");
                IResource res = resourceUrlToResource(systemId);
                if (res instanceof IFile)
                {
                    try
                    {
                        InputStream is = ((IFile) res).getContents();
                        input.setByteStream(is);
                        input.setCharacterStream(new BufferedReader(new InputStreamReader(is)));
                        return input;
                    }
                    catch (CoreException e)
                    {
                        IOException io = new IOException(
                            Messages.ResourceHelper_ErrorAccessingResource);
                        io.initCause(e);
                        throw io;
                    }
                }
                // Returning null lets the parser resolve the entity itself, for example a
                // non-resource URL or a resource that is not a file.
                return null;
            }

        });

    }

    /**
     * Return an input stream for this input source. This should be used instead
     * of the one in XmlUtils to handle resources
     * 
     * @param input
     * @return
     * @throws SAXException
     * @throws IOException
     * @throws CoreException
     * @throws URISyntaxException
     */
    public static InputStream inputStreamFromInputSource(InputSource input)
        throws SAXException, IOException, CoreException, URISyntaxException
    {
        // A resource URL is opened only when the source carries no stream yet. A resource URL
        // naming a folder or a missing member gives null rather than falling back to XmlUtils.
        if (input.getByteStream() == null && input.getCharacterStream() == null &&
            isResourceUrl(input.getSystemId()))
        {
            IResource res = resourceUrlToResource(input.getSystemId());
            if (res instanceof IFile)
            {
                return ((IFile) res).getContents();
            }
            return null;
        }

        return XmlUtils.inputStreamFromInputSource(input);
    }

    public static InputSource resolveURL(InputSource input) throws CoreException,
        IOException
    {
        InputStream is = input.getByteStream();

        // Only the byte stream is checked, and input is changed in place. A system id that is not
        // a workspace file is opened as an ordinary URL, which throws MalformedURLException (an
        // IOException) for unknown schemes.
        if (input.getByteStream() == null && input.getSystemId() != null)
        {
            IResource res = resourceUrlToResource(input.getSystemId());
            if (res instanceof IFile)
            {
                is = ((IFile) res).getContents();
            }
            else
            {
                // Just hope its an URL
                is = new URL(input.getSystemId()).openStream();
            }
            input.setByteStream(is);
        }
        return input;
    }

    public static IFile fileFromInputSource(InputSource input)
    {
        if (input.getByteStream() == null && input.getCharacterStream() == null &&
            isResourceUrl(input.getSystemId()))
        {
            IResource res = resourceUrlToResource(input.getSystemId());
            if (res instanceof IFile)
            {
                return (IFile) res;
            }
        }
        return null;
    }

    /**
     * Return a resource (or null if it can't resolve to a resource) given a URL
     * 
     * @param urlStr
     * @return The IResource
     */
    public static IResource resourceUrlToResource(String urlStr)
    {
        // urlStr must not be null. For "platform:/resource/p/a.xsd" the path is
        // "/resource/p/a.xsd". Dropping its first segment gives "/p/a.xsd", which is looked up
        // from the workspace root. findMember returns null when nothing exists there.
        int colon = urlStr.indexOf(':');
        String pathStr = urlStr.substring(colon + 1);
        if (isResourceUrl(urlStr))
        {
            // This a resource URL
            IPath path = new Path(pathStr);
            // The first segment is "resource"
            path = path.removeFirstSegments(1);
            return ResourcesPlugin.getWorkspace().getRoot().findMember(path);
        }

        // Could be resolved in some other way
        return null;
    }

    /**
     * Return a resource URL for this resource.
     * 
     * @param res
     */
    public static String resourceToUrl(IResource res)
    {
        IPath path = res.getFullPath();
        // This is the inverse of resourceUrlToResource: "/p/a.xsd" becomes
        // "platform:/resource/p/a.xsd".
        return RESOURCE_BEGINNING + path.toPortableString();
    }

    public static boolean isResourceUrl(String urlStr)
    {
        if (urlStr == null)
        {
            return false;
        }

        return urlStr.startsWith(RESOURCE_BEGINNING);

    }

    public static IResource getResourceFromSelection(Object selection)
    {
        if (selection instanceof IResource)
        {
            return (IResource) selection;
        }

        if (selection instanceof IAdaptable)
        {
            // The adapter may return null.
            return ((IAdaptable) selection).getAdapter(IResource.class);
        }
        return null;
    }

    /**
     * This returns the project resource attributes for this project. In batch
     * mode, this is cached.
     * 
     * @param project
     * @return
     */
    public static ResourceAttributes getProjectAttributes(IProject project)
    {
        if (!Environment.isBatchTestMode())
        {
            return project.getResourceAttributes();
        }
        // Each cache entry is held weakly, so attributes may be collected at any time and are then
        // fetched again. All access to the map synchronizes on the map itself.
        synchronized (_projectAttributesMap)
        {
            WeakReference ref = _projectAttributesMap.get(project);
            if (ref == null || ref.get() == null)
            {
                ResourceAttributes atts = project.getResourceAttributes();
                ref = new WeakReference(atts);
                _projectAttributesMap.put(project, ref);
            }
            return (ResourceAttributes) (ref.get());
        }
    }

    /**
     * Use this whenever the project attributes are changed
     * 
     * @param project
     */
    public static void forgetProjectAttributes(final IProject project)
    {
        // Only batch test mode caches attributes, so there is nothing to drop otherwise.
        if (!Environment.isBatchTestMode())
        {
            return;
        }

        synchronized (_projectAttributesMap)
        {
            _projectAttributesMap.remove(project);
        }
    }

    public static boolean isReadOnly(IResource resource)
    {
        if (resource == null)
        {
            return false;
        }

        ResourceAttributes atts;
        if (Environment.isBatchTestMode())
        {
            // In batch test mode any resource reports its project's cached read-only flag, not its
            // own.
            resource = resource.getProject();
            atts = getProjectAttributes(resource.getProject());
        }

        else
        {
            atts = resource.getResourceAttributes();
        }

        if (atts == null)
        {
            return false;
        }

        return atts.isReadOnly();

    }

    public static void rename(IResource res, String newName) throws CoreException
    {
        // The resource keeps its parent: "/p/a/old.xml" renamed to "new.xml" moves to
        // "/p/a/new.xml". The move is forced.
        IPath newPath = res.getFullPath().removeLastSegments(1).append(newName);
        res.move(newPath, true, null);
    }

    public static void setWritable(IResource res) throws CoreException
    {
        ResourceAttributes ra = res.getResourceAttributes();
        ra.setReadOnly(false);
        ra.setHidden(false);
        res.setResourceAttributes(ra);
    }

    /**
     * Add and open a new project with this name. Does not deal with natures
     * 
     * @param runtime
     * @param projectName
     * @return
     * @throws CoreException
     */
    public static IProject addProject(AppRuntime runtime, String projectName)
        throws CoreException
    {
        IProject project = runtime.getWorkspaceRoot().getProject(projectName);
        project.create(null);
        project.open(null);
        return project;
    }

    public static void addProjectNature(IProject project, String natureId)
        throws CoreException
    {
        IProjectDescription description = project.getDescription();

        String natures[] = description.getNatureIds();
        // natureId is appended even if the project already has it. The existing order of the other
        // natures is kept.
        String newNatures[] = new String[natures.length + 1];
        System.arraycopy(natures, 0, newNatures, 0, natures.length);
        newNatures[natures.length] = natureId;
        description.setNatureIds(newNatures);
        project.setDescription(description, null);
    }

    public static void deleteWorkspaceContents(AppRuntime runtime) throws Exception
    {
        // Delete all the projects
        IResource[] projects = runtime.getWorkspaceRoot().members();

        for (int i = 0; i < projects.length; i++)
        {
            String projectName = projects[i].getName();
            boolean worked = false;
            int count = 0;
            // Each project gets at most three delete attempts. System.gc between failures lets
            // unreferenced streams be collected before the next try.
            while (count++ < 3)
            {
                try
                {
                    // Read-only projects are removed without deleting their
                    // content
                    ResourceAttributes atts = projects[i].getResourceAttributes();
                    // delete(false, true, null) removes the project from the workspace without
                    // deleting its content.
                    if (atts != null && atts.isReadOnly())
                    {
                        ((IProject) projects[i]).delete(false, true, null);
                    }

                    else
                    {
                        projects[i].delete(IResource.FORCE
                            | IResource.ALWAYS_DELETE_PROJECT_CONTENT, null);
                    }
                    worked = true;
                }
                catch (Exception ex)
                {
                    _log.debug("Delete project failed: ", ex);
                    System.out.println("!!! warning: project: " + projects[i] +
                        " delete failed: " + count);
                    System.gc();
                    continue;
                }
                break;
            }
            if (!worked)
            {
                System.out.println("!!! warning: project: " + projects[i] +
                    " delete failed (after " + count + " tries)");
            }
            // The directory at the default workspace location is removed from disk whether or not
            // the workspace delete worked.
            File pfile = runtime.getWorkspaceRoot().getLocation().append(projectName)
                .toFile();
            FileUtils.deleteFile(pfile);
        }

        // For good measure...
        projects = runtime.getWorkspaceRoot().members();

        // Members are re-read before the runtime is closed. Any project still listed is reported
        // only after closing.
        runtime.close();

        if (projects.length != 0)
        {
            Util.impossible("All projects not deleted: " + Util.arrayToString(projects));
        }
    }

    /**
     * @param container
     * @throws CoreException
     */
    public static void deleteAllChildren(IContainer container) throws CoreException
    {
        if (!container.exists())
        {
            return;
        }

        IResource[] children = container.members();
        for (int i = 0; i < children.length; i++)
        {
            // Members are re-checked before each delete, because a child may already be gone by
            // the time its turn comes. A missing container is a no-op.
            if (children[i].exists())
            {
                children[i].delete(true, null);
            }
        }
    }

    public static void copyToFolder(BaseNode node, IFolder target) throws CoreException
    {

        copy(node.getResource(), target.getFullPath().append(node.getName()), true, null);
    }

    /**
     * Creates all of the folders (if necessary) for the specified resource.
     * 
     * @param resource
     * @exception CoreException
     */
    public static final void createRequiredFolders(IResource resource,
        BaseTypeNode type) throws CoreException
    {
        // An order of -1 means no ORDER property is written.
        createRequiredFolders(resource, type, -1);
    }

    public static final void createRequiredFolders(IResource resource,
        BaseTypeNode type, int order) throws CoreException
    {
        IPath path = resource.getProjectRelativePath();
        // Only the parent segments are created, never the resource itself: "a/b/c.xml" in project
        // p creates p/a and then p/a/b.
        path = path.removeLastSegments(1);
        IContainer parentFolder = resource.getProject();

        // Walk along the path creating folders if necessary
        while (path.segmentCount() > 0)
        {
            parentFolder = parentFolder.getFolder(new Path(path.segment(0)));
            if (!parentFolder.exists())
            {
                internalCreateFolder((IFolder) parentFolder);
            }
            // With an order of 0 or more, every folder on the path gets the ORDER property,
            // including folders that already existed. Properties are set without saving, then
            // saved once for the project below.
            if (order >= 0)
            {
                // If the order was requested, then associate an order
                // with this folder
                type.getRuntime().getProjectProperties().setPersistentPropertyNoSave(
                    parentFolder, BaseResourceProperties.ORDER, Integer.valueOf(order)
                        .toString());
            }
            path = path.removeFirstSegments(1);
        }

        if (order >= 0)
        {
            // Save the properties if the order was requested
            type.getRuntime().getProjectProperties().saveProperties(
                resource.getProject());
        }
    }

    /**
     * Create this folder and all of the folders along the path if necessary.
     * This assumes that all of the components of the path are for a specific
     * type.
     * 
     * @param folder
     * @throws CoreException
     */
    public static final void createFolder(IFolder folder, BaseTypeNode type)
        throws CoreException
    {

        if (folder.exists())
        {
            return;
        }

        // Create all the parent folders if necessary
        createRequiredFolders(folder, type);

        // This last folder
        internalCreateFolder(folder);
    }

    /**
     * Create this folder and all of the folders along the path if necessary.
     * This does not assume that all of the components of the path are of the
     * same type as the folder
     * 
     * @param folder
     * @throws CoreException
     */
    public static final void createFolder(IFolder folder) throws CoreException
    {

        if (folder.exists())
        {
            return;
        }

        // See if the parent needs to be created (note in some cases
        // the node path may be preceded by more then one folder we do
        // not know anything about yet)
        if (folder.getParent().exists())
        {
            internalCreateFolder(folder);
            return;
        }
        createFolder((IFolder) folder.getParent());
        internalCreateFolder(folder);
    }

    private static void internalCreateFolder(IFolder folder) throws CoreException
    {
        // Both flags are true: create(force, local).
        folder.create(true, true, null);
    }

    public static void getMembers(IContainer root, List members) throws CoreException
    {
        IResource[] res = root.members();
        for (int i = 0; i < res.length; i++)
        {
            members.add(res[i]);
            if (res[i] instanceof IContainer)
            {
                // Depth-first pre-order: each container is added before its contents.
                getMembers((IContainer) res[i], members);
            }
        }
    }

    public static IPath readPathInProject(IProject project, String pathStr)
    {
        IPath path = new Path(pathStr);

        if (!path.isAbsolute())
        {
            // A relative path is prefixed with the project name: "a/b.xml" in project p gives
            // "p/a/b.xml". Absolute paths such as "/q/x.xml" are kept as they are.
            path = new Path(project.getName()).append(path);
        }
        return path;
    }

    public static IPath writePathInProject(IProject project, IResource refedFile)
    {
        // This pairs with readPathInProject: a file in the same project is written
        // project-relative, and any other file as its full path.
        if (refedFile.getProject().equals(project))
        {
            return refedFile.getProjectRelativePath();
        }
        return refedFile.getFullPath();
    }

    public static IPath getProjectRootPath(IProject project,
        ProjectProperties projectProperties)
    {
        String root = null;
        try
        {
            root = projectProperties.getPersistentProperty(project,
                BaseResourceProperties.ROOT);
        }
        catch (CoreException ex)
        {
            _log.warn("Error finding ROOT property", ex);
        }

        // A missing ROOT property, or one that could not be read, gives an empty path, so members
        // resolve directly under the project.
        if (root == null)
        {
            return new Path("");
        }
        else
        {
            return new Path(root);
        }
    }

    public static IPath getProjectRootPath(IProject project, AppRuntime runtime)
    {
        return getProjectRootPath(project, runtime.getProjectProperties());
    }

    public static IContainer getProjectRootFolder(IProject project, AppRuntime runtime)
    {
        IPath path = getProjectRootPath(project, runtime);
        // With no ROOT property the path is empty: the project itself is the root
        if (path.isRoot() || path.isEmpty())
        {
            return project;
        }
        return project.getFolder(path);
    }

    public static IPath getProjectPath(IProject project, String memberPath,
        AppRuntime runtime)
    {
        IPath path = getProjectRootPath(project, runtime);
        return path.append(memberPath);
    }

    public static IFolder getProjectFolder(IProject project, String memberPath,
        AppRuntime runtime)
    {
        IPath path = getProjectRootPath(project, runtime);
        return project.getFolder(path.append(memberPath));
    }

    public static IFile getProjectFile(IProject project, String memberPath,
        AppRuntime runtime)
    {
        IPath path = getProjectRootPath(project, runtime);
        return project.getFile(path.append(memberPath));
    }

    public static IFile getProjectFile(IProject project, BaseTypeNode type,
        String memberPath, AppRuntime runtime)
    {
        IPath path = getProjectRootPath(project, runtime);
        // The path is ROOT/repository type/memberPath. For example, ROOT "model", type "T" and
        // "a.xsd" give "model/T/a.xsd".
        return project.getFile(path.append(type.getRepositoryType() + "/" + memberPath));
    }

    public static IResource getProjectMember(IProject project, String memberPath,
        AppRuntime runtime)
    {
        IPath path = getProjectRootPath(project, runtime);
        return project.findMember(path.append(memberPath));
    }

    public static IFolder getProjectFolder(IProject project, IPath memberPath,
        AppRuntime runtime)
    {
        IPath path = getProjectRootPath(project, runtime);
        return project.getFolder(path.append(memberPath));
    }

    public static IFile getProjectFile(IProject project, IPath memberPath,
        AppRuntime runtime)
    {
        IPath path = getProjectRootPath(project, runtime);
        return project.getFile(path.append(memberPath));
    }

    public static IResource getProjectMember(IProject project, IPath memberPath,
        AppRuntime runtime)
    {
        IPath path = getProjectRootPath(project, runtime);
        return project.findMember(path.append(memberPath));
    }

    public static IPath getProjectRootRelativePath(IProject project, IPath memberPath,
        AppRuntime runtime)
    {
        IPath rootPath = getProjectRootPath(project, runtime);
        if (rootPath.segmentCount() == 0)
        {
            return memberPath;
        }
        // This assumes memberPath starts with the root. For example, ROOT "model" with
        // "model/T/a.xsd" gives "T/a.xsd". An empty root returns memberPath as is.
        return memberPath.removeFirstSegments(rootPath.segmentCount());
    }

    public static IPath getObjectTypeRelativePath(IResource resource, AppRuntime runtime)
    {
        IPath rootPath = getProjectRootPath(resource.getProject(), runtime);
        IPath path = resource.getProjectRelativePath();
        // This removes the object type as well, the +1 makes this so
        return path.removeFirstSegments(1 + rootPath.segmentCount());
    }

    public static String getResourceObjectType(IResource resource, AppRuntime runtime)
    {
        IPath rootPath = getProjectRootPath(resource.getProject(), runtime);
        // This gets the object type, the +1 makes this so
        return resource.getFullPath().segment(1 + rootPath.segmentCount());
    }
}
