package com.valtano.base;

import com.valtano.util.BufferedInputStreamWithParent;
import com.valtano.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 *
 * Various utilities
 */
public class BaseUtils
{
	private static final Logger _log = LoggerFactory
			.getLogger(BaseUtils.class);

	public static final String IMPOSSIBLE_MESSAGE_PREFIX = "[IMP] ";

	/**
	 * Report something that is "impossible" to detect now it with an assertion
	 */
	public static final void impossible(IStatus status, Exception ex)
	{
		Util.impossible(status.toString(), ex);
	}

	/**
	 * Report something that is "impossible" to detect now it with an assertion
	 */
	public static final void impossible(Exception ex)
	{
		if (ex instanceof CoreException) {
			// No return here, so a CoreException is reported twice: once by its status, then by
			// Util.impossible(ex) below.
			impossible(((CoreException) ex).getStatus(), ex);
		}
		Util.impossible(ex);
	}

	/**
	 * Create an input source that holds the contents of a file, This must be
	 * used instead of FileReader because this sets up the system id, which
	 * allows relative includes to work.
	 *
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static InputSource inputSourceFromFile(File file)
			throws IOException
	{
		return inputSourceFromFile(file, null);
	}

	/**
	 * Create an input source that holds the contents of a file, This must be
	 * used instead of FileReader because this sets up the system id, which
	 * allows relative includes to work.
	 *
	 * @param file
	 * @param progressBar
	 * @return
	 * @throws IOException
	 */
	public static InputSource inputSourceFromFile(File file,
			IProgressMonitor progressBar) throws IOException
	{
		InputSource is = null;

		// Only report progress when a monitor is given
		if (progressBar != null) {
			ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(
					progressBar, new FileInputStream(file));
			is = new InputSource(new BufferedInputStreamWithParent(pmis));

		}
		else {
			is = new InputSource(new BufferedInputStream(new FileInputStream(
					file)));
		}

		// Setting the canonical path as system id lets the parser resolve relative includes
		// against the file's directory.
		is.setSystemId(file.getCanonicalPath());
		return is;
	}

	/**
	 * Returns null for an empty list and the node itself for a one-element list. Each later node
	 * widens root through getSharedAncestor unless root is already its ancestor.
	 */
	public static BaseNode findCommonRoot(List<BaseNode> nodes)
	{
		BaseNode root = null;
		for (BaseNode node : nodes) {
			if (root == null) {
				root = node;
				continue;
			}
			if (!root.isAncestorOf(node)) {
				root = node.getSharedAncestor(root);
			}
		}

		return root;
	}

	/**
	 * Is the status reported to us something we want displayed to the user?
	 */
	public static boolean filterLogReport(IStatus status, String plugin,
			String startFailedMessage)
	{
		// These are not indicating errors, just status information,
		// unless they carry an exception
		if ((status.getMessage().startsWith("Unhandled event")) ||
			(status.getMessage().startsWith("Abnormal Workbench"))) {
			// These two prefixes still go on to the checks below when they carry an exception.
			if (status.getException() == null) {
				return false;
			}
		}

		// Messages starting with IMPOSSIBLE_MESSAGE_PREFIX are never shown, whatever they carry.
		if (status.getMessage().startsWith(
				BaseUtils.IMPOSSIBLE_MESSAGE_PREFIX)) {
			// Get rid of problems we can't do anything about
			return false;
		}

		// Keybindings is an inconsistent state
		if (status.getMessage().startsWith("Keybinding")) {
			return false;
		}

		// Something in eclipse unknown.
		if ((status.getException() != null) &&
			(status.getException().getClass().getName()
					.indexOf("org.eclipse.core.commands.common.NotDefinedException") >= 0)) {
			return false;
		}

		if (status.getMessage().indexOf("Ignored attempt to add saveable") >= 0) {
			// Get rid of saveables that are not added correctly
			return false;
		}

		if (status.getMessage().indexOf("CoreException") >= 0 &&
			status.getMessage().indexOf("read-only") >= 0) {
			return false;
		}

		if (status.getPlugin().startsWith("org.talend.platform.logging")) {
			return false;
		}

		if (status.getPlugin().startsWith("org.eclipse.equinox.p2")) {
			return false;
		}

		// TOC
		if (status.getMessage().indexOf("toc.xml") >= 0) {
			return false;
		}

		// Help system stuff
		if (status.getMessage().indexOf("contexts.xml") >= 0) {
			return false;
		}

		if (status.getMessage().indexOf("org.eclipse.ui.intro") >= 0) {
			return false;
		}

		// Lucene
		if (status.getMessage().toLowerCase().indexOf("lucene") >= 0) {
			return false;
		}

		// The help system
		if (status.getMessage().indexOf("processing help request") >= 0) {
			return false;
		}

		if (status.getMessage().indexOf("WARNING: ") >= 0 &&
			status.getMessage().indexOf("recursive") >= 0) {
			return false;
		}

		// Now see if this has anything to do with code in our plugin, if
		// not then do not report it

		if (status.getException() == null) {
			// From here on, a status passes only if it has an exception whose printed stack trace
			// mentions com.valtano and none of the frame checks below match.
			return false;
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			status.getException().printStackTrace(pw);
			// Closing a StringWriter has no effect, so the catch below is not expected to run.
			pw.close();
			sw.close();
		}
		catch (IOException e) {
			return false;
		}
		String excString = sw.toString();

		// Position of the first com.valtano text in the trace. The frame checks below compare
		// positions against it.
		int oaklandStart = excString.indexOf("com.valtano");
		if (oaklandStart == -1) {
			// Nothing in there from us, so not reported
			return false;
		}

		// See if it was doubleclick and if there is anything of ours below
		// it, if not leave it off.
		if ((excString.indexOf("doubleClick", oaklandStart) > 0) &&
			(excString.indexOf("com.valtano", oaklandStart + 1) == -1)) {
			// Dropped when doubleClick appears at or after our first frame and com.valtano
			// occurs only once in the whole trace.
			return false;
		}

		// This can be called down by the event loop, so just ignore it
		int ignoreStart = excString.indexOf("runAsyncMessages");
		// Dropped only when the frame text comes earlier in the trace than our first frame. The >
		// 0 test also ignores a match at position 0.
		if (ignoreStart > 0 && ignoreStart < oaklandStart) {
			return false;
		}

		// This can be called down by the event loop, so just ignore it
		ignoreStart = excString.indexOf("readAndDispatch");
		if (ignoreStart > 0 && ignoreStart < oaklandStart) {
			return false;
		}

		ignoreStart = excString.indexOf("SafeRunner.run");
		if (ignoreStart > 0 && ignoreStart < oaklandStart) {
			return false;
		}

		ignoreStart = excString
				.indexOf("NavigatorContentServiceContentProvider");
		if (ignoreStart > 0 && ignoreStart < oaklandStart) {
			return false;
		}

		// Don't log startup exceptions
		if (startFailedMessage != null &&
			excString.indexOf(startFailedMessage) >= 0) {
			// A null startFailedMessage skips this check.
			return false;
		}

		// These three are dropped wherever they appear in the trace, regardless of position.
		if (excString.indexOf("refreshLocal") != -1) {
			return false;
		}
		if (excString.indexOf("emergencyClose") != -1) {
			return false;
		}
		if (excString.indexOf("checkBusy") != -1) {
			return false;
		}

		return true;
	}
}
