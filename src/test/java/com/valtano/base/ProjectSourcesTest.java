/*
 * Checks that projects can be added from a zip file, from a data plugin and from a zip on the
 * class path, and that EFS stores for the zip:, classpath:, platform:/plugin and bundleentry:
 * schemes list, measure and read entries. Helpers build the inputs on disk: zip writes a small
 * project layout into any file, installWithArchive packs a zip inside a jar bundle and starts it,
 * and classPathFolder gives the folder where classpath: URIs look. Each test starts the shared
 * host in setUp and gets a fresh ExampleRuntime, while the static temporary folder is shared by
 * both tests, which use distinct file names in it.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtano.base.filesystem.BadFileStore;
import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;

/**
 * J10 and J11: projects opened from a zip, a bundle and the class path, and the file systems behind
 * them used directly.
 */
public class ProjectSourcesTest
{
	/**
	 * The %s is the root's name. The one child c1 is why children() expects "zipped(c1)". The t
	 * values 100 and 101 equal ExampleRuntime.MAIN and ITEM.
	 */
	static final String MAIN = "<?xml version='1.0' encoding='UTF-8'?>\n"
			+ "<root t='100' id='1' V1='4' name='%s'>\n"
			+ "  <child t='101' id='2' V1='4' name='c1'>\n  </child>\n</root>\n";

	/**
	 * The %s is the project name, and it is what addProjectArchive returns: "zipped project.zip"
	 * yields "Zipped" from here, not from the file name.
	 */
	static final String DESCRIPTION = "<?xml version='1.0' encoding='UTF-8'?>\n"
			+ "<projectDescription><name>%s</name></projectDescription>\n";

	/**
	 * Static, so the folder is shared by every test in the class rather than made per test.
	 */
	@TempDir
	static File _dir;

	private ExampleRuntime _runtime;

	@BeforeEach
	public void setUp() throws Exception
	{
		// Host.start boots the framework only on its first call in the JVM; later calls just
		// return the running context.
		Host.start();
		_runtime = new ExampleRuntime();
	}

	/**
	 * A zipped project: a folder, a main node file, an empty file.
	 */
	static File zip(File file, String project) throws Exception
	{
		// The main file goes under "examples/" because ExampleRuntime.getResourceType picks the
		// Example type from the first folder of a file's path.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			out.putNextEntry(new ZipEntry(project + "/"));
			out.putNextEntry(new ZipEntry(project + "/.project"));
			out.write(String.format(DESCRIPTION, project).getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry(project + "/examples/"));
			out.putNextEntry(new ZipEntry(project + "/examples/zipped.xml"));
			out.write(String.format(MAIN, "zipped").getBytes(StandardCharsets.UTF_8));
			// An empty entry stored as it is, so its size is known: 0
			ZipEntry empty = new ZipEntry(project + "/empty.txt");
			empty.setMethod(ZipEntry.STORED);
			empty.setSize(0);
			// A STORED entry must have its size and CRC set before putNextEntry, or
			// ZipOutputStream rejects it; the CRC-32 of no bytes is 0.
			empty.setCrc(0);
			out.putNextEntry(empty);
			// No "docs/" folder entry is written, yet the stores list "docs" and find readme.txt
			// in it, so folders are inferred from entry paths.
			out.putNextEntry(new ZipEntry(project + "/docs/readme.txt"));
			out.write("docs".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry(project + "/doc.txt"));
			out.write("doc".getBytes(StandardCharsets.UTF_8));
		}
		// Returns the same file so callers can pass it straight on.
		return file;
	}

	/**
	 * A bundle installed from a jar that holds the archive "data.zip", whose one entry is named
	 * for the bundle and holds its name.
	 */
	private static void installWithArchive(String name) throws Exception
	{
		// The inner zip is built in memory so its bytes can be written as one jar entry.
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(archive))
		{
			out.putNextEntry(new ZipEntry(name + ".txt"));
			out.write(name.getBytes(StandardCharsets.UTF_8));
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		// A symbolic name with Bundle-ManifestVersion 2 lets the framework resolve the jar as a
		// bundle; the platform:/plugin URIs in fileStoresOfEachScheme name it by this symbolic
		// name.
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", name);
		File jar = new File(_dir, name + ".jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest))
		{
			out.putNextEntry(new ZipEntry("data.zip"));
			out.write(archive.toByteArray());
		}
		// Installs from the jar's file URI and starts it at once, so its entries can be read right
		// after.
		Host.start().installBundle(jar.toURI().toString()).start();
	}

	/**
	 * The tests' own folder on the class path, where a zip is found by classpath: URIs.
	 */
	private static File classPathFolder() throws Exception
	{
		// The code source of the test classes; zips written here are reached as
		// "classpath:/<name>.zip".
		return new File(ProjectSourcesTest.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI());
	}

	private static String read(IFileStore store) throws Exception
	{
		// A missing entry fails here with a CoreException, which the tests assert for missing.txt,
		// unknown bundles and absent archives.
		try (InputStream in = store.openInputStream(EFS.NONE, null))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private String children(IProject project) throws Exception
	{
		// The path is relative to the project. Every project made by zip() holds
		// "examples/zipped.xml", whatever the project is called.
		BaseMainNode node = _runtime.findMainNode(project, "examples/" + "zipped.xml");
		return TreeActionTest.tree(node);
	}

	@Test
	public void projectsFromAZipABundleAndTheClassPath() throws Exception
	{
		File archive = zip(new File(_dir, "zipped project.zip"), "Zipped");
		String name = _runtime.addProjectArchive(archive);
		assertEquals("Zipped", name);
		IProject project = _runtime.findProject(name);
		// The location puts the project folder in the path and the archive's file URI in the
		// query, the same form fileStoresOfEachScheme opens with EFS.getStore.
		assertTrue(project.getLocationURI().toString().startsWith("zip:/Zipped?file:"),
				project.getLocationURI().toString());
		assertEquals("zipped(c1)", children(project));

		// The data plugin's project lives inside the bundle, so its location is a platform:/plugin
		// URI rather than a workspace folder.
		IProject data = _runtime.addDataPlugin("com.valtano.example", null, false);
		assertEquals("ExampleData_1.0", data.getName());
		assertEquals("platform:/plugin/com.valtano.example/ExampleData_1.0/",
				data.getLocationURI().toString());
		assertEquals("shipped(one two)",
				TreeActionTest.tree(_runtime.findMainNode(data, "examples/shipped.xml")));

		// Writing into the class-path folder makes the zip reachable by the classpath: URI on the
		// next line.
		zip(new File(classPathFolder(), "onpath.zip"), "OnPath");
		String onPath = _runtime.addProjectUri(new URI("classpath:/onpath.zip"));
		assertEquals("OnPath", onPath);
		assertEquals("zipped(c1)", children(_runtime.findProject(onPath)));

		// META-INF entries leave the project name found before them
		File metaLast = new File(_dir, "metaLast.zip");
		// The .project entry comes first and the META-INF entry last, with no folder entries at
		// all.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(metaLast)))
		{
			out.putNextEntry(new ZipEntry("MetaLast/.project"));
			out.write(String.format(DESCRIPTION, "MetaLast").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("MetaLast/examples/a.xml"));
			out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		}
		assertEquals("MetaLast", _runtime.addProjectArchive(metaLast));
	}

	@Test
	public void fileStoresOfEachScheme() throws Exception
	{
		File archive = zip(new File(_dir, "stores.zip"), "S");
		// In the zip scheme the path names the entry inside the archive and the query holds the
		// archive's own URI.
		IFileStore root = EFS.getStore(new URI("zip:/S?" + archive.toURI()));
		assertTrue(root.fetchInfo().isDirectory());
		assertEquals(Arrays.asList(".project", "doc.txt", "docs", "empty.txt", "examples"),
				sorted(root.childNames(EFS.NONE, null)));
		IFileStore doc = root.getChild("doc.txt");
		IFileInfo info = doc.fetchInfo();
		assertTrue(info.exists());
		// 3 is the byte length of "doc" in UTF-8.
		assertEquals(3, info.getLength());
		assertEquals("doc", read(doc));
		// The stored empty entry reads as an empty string, not as an error.
		assertEquals("", read(root.getChild("empty.txt")));
		assertEquals(Arrays.asList("readme.txt"),
				sorted(root.getChild("docs").childNames(EFS.NONE, null)));
		assertThrows(CoreException.class, () -> read(root.getChild("missing.txt")));

		// Same file name as the zip in the temporary folder, but with project C and in the
		// class-path folder, so the two cannot be confused.
		zip(new File(classPathFolder(), "stores.zip"), "C");
		// The classpath scheme is the reverse of zip: its path names the archive and its query
		// names the entry.
		IFileStore cp = EFS.getStore(new URI("classpath:/stores.zip?C/doc.txt"));
		assertEquals("doc", read(cp));
		// With no query the store is the archive's first folder
		IFileStore first = EFS.getStore(new URI("classpath:/stores.zip"));
		assertEquals("C", first.getName());
		assertEquals("doc", read(first.getChild("doc.txt")));
		// A store's own URI (its query starts with "/") names the same entry
		assertEquals("docs", read(EFS.getStore(first.getChild("docs").getChild("readme.txt").toURI())));

		try (ZipOutputStream out = new ZipOutputStream(
				new FileOutputStream(new File(classPathFolder(), "two.zip"))))
		{
			// Two top-level folders, with "web" written first; the assertion below expects the
			// store with no query to be "web".
			out.putNextEntry(new ZipEntry("web/index.html"));
			out.putNextEntry(new ZipEntry("data/a.txt"));
		}
		assertEquals("web", EFS.getStore(new URI("classpath:/two.zip")).getName());

		// An empty entry path opens the archive root, whose only child is the project folder S.
		IFileStore archiveRoot = EFS.getStore(new URI("zip:/?" + archive.toURI()));
		assertTrue(archiveRoot.fetchInfo().isDirectory());
		assertEquals(Arrays.asList("S"), sorted(archiveRoot.childNames(EFS.NONE, null)));
		// A folder named with its trailing slash, as the zip names it, is that folder
		IFileStore folder = EFS.getStore(new URI("zip:/S/examples/?" + archive.toURI()));
		assertTrue(folder.fetchInfo().isDirectory());
		assertEquals(Arrays.asList("zipped.xml"), sorted(folder.childNames(EFS.NONE, null)));

		IFileStore plugin = EFS.getStore(new URI("platform:/plugin/com.valtano.example/ExampleData_1.0/"));
		// Plugin stores report a folder with its trailing slash ("examples/"), unlike the zip
		// stores above, which list "docs" without one.
		assertEquals(Arrays.asList(".project", "examples/"), sorted(plugin.childNames(EFS.NONE, null)));
		IFileStore shipped = plugin.getChild("examples").getChild("shipped.xml");
		assertTrue(shipped.fetchInfo().exists());
		assertTrue(read(shipped).contains("name='shipped'"));
		// The bundle id is looked up in the running framework, so the URI does not depend on the
		// order bundles were installed in.
		String bundleEntry = "bundleentry://" + Host.bundle(Host.start(), "com.valtano.base").getBundleId();
		IFileStore entry = EFS.getStore(new URI(bundleEntry + "/schema/editorIdProviderExtension.exsd"));
		assertTrue(read(entry).contains("editorIdProvider"));
		assertTrue(read(EFS.getStore(new URI(bundleEntry + "/plugin.xml"))).contains("extension-point"));
		// Getting the store succeeds; the failure only shows when it is read.
		IFileStore noBundle = EFS.getStore(new URI("bundleentry://99999/plugin.xml"));
		assertThrows(CoreException.class, () -> read(noBundle));
		// Archives at the same path in two bundles are each read from their own bundle
		for (String name : new String[] { "archives.one", "archives.two" })
		{
			installWithArchive(name);
			// The query names the entry inside data.zip, and its content is the bundle's name, so
			// a mix-up between the two bundles fails the assertion.
			assertEquals(name, read(EFS.getStore(
					new URI("platform:/plugin/" + name + "/data.zip?" + name + ".txt"))));
		}

		// Without a query there is no archive to open, and getStore returns a BadFileStore instead
		// of throwing; reading it then throws.
		IFileStore bad = EFS.getStore(new URI("zip:/S"));
		assertTrue(bad instanceof BadFileStore);
		assertThrows(CoreException.class, () -> read(bad));
		// A class-path zip that does not exist also fails only when read.
		IFileStore missingZip = EFS.getStore(new URI("classpath:/none.zip"));
		assertThrows(CoreException.class, () -> read(missingZip));
	}

	private static java.util.List<String> sorted(String[] names)
	{
		// The copy leaves the store's array untouched, and sorting lets the assertions ignore the
		// order childNames returns.
		String[] copy = names.clone();
		Arrays.sort(copy);
		return Arrays.asList(copy);
	}
}
