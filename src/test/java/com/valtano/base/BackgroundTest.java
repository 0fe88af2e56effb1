/*
 * Tests the runtime's background work against a runtime from Host. Waiting runnables all block on
 * one latch, so a test can see how many run and how many queue under the thread limit before
 * releasing them. Shutdown, editor jobs, file-system counters and product capabilities are checked
 * in their own tests.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtano.example.ExampleCap;
import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;
import com.valtano.stub.StandInEditor;

/**
 * J19 and J20: runnables on their own threads under the runtime's limit, editor jobs, counters,
 * and capabilities.
 */
public class BackgroundTest
{
	private ExampleRuntime _runtime;

	@BeforeEach
	public void setUp() throws Exception
	{
		_runtime = Host.runtime();
	}

	/**
	 * Waits for the gate, counts its run, and throws when told to.
	 */
	static class Waiting extends AppRuntimeRunnable
	{
		/**
		 * Shared by all runnables of a test; counting it down releases them together.
		 */
		final CountDownLatch _gate;

		/**
		 * Counts the runs that began, so a test can poll for a run to start.
		 */
		final AtomicInteger _runs;

		final boolean _fail;

		Waiting(AppRuntime runtime, Object source, CountDownLatch gate, AtomicInteger runs,
				boolean fail)
		{
			super(runtime, source);
			_gate = gate;
			_runs = runs;
			_fail = fail;
		}

		public void runSubclass()
		{
			// Counted before waiting, so a run shows up even while it is blocked.
			_runs.incrementAndGet();
			try
			{
				// The timeout keeps a test from hanging if the gate is never opened.
				_gate.await(20, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the run without reaching the failure below.
				return;
			}
			if (_fail)
				throw new IllegalStateException("failed on purpose");
		}
	}

	@Test
	public void runnablesRunUnderTheLimit() throws Exception
	{
		Object source = new Object();
		CountDownLatch gate = new CountDownLatch(1);
		AtomicInteger runs = new AtomicInteger();
		List<Throwable> errors = new ArrayList<Throwable>();
		_runtime.setErrorHandler(new BaseCommandLine()
		{
			protected void createRuntime()
			{
			}

			// Collects the errors the runtime reports from failing runnables.
			public void showError(Throwable ex, boolean showBugReportButton)
			{
				errors.add(ex);
			}
		});
		// With a limit of 2 and 5 runnables, 2 run and 3 wait.
		_runtime.setThreadCountMax(2);
		Waiting[] all = new Waiting[5];
		for (int i = 0; i < all.length; i++)
		{
			// Only the first runnable (i == 0) throws once released.
			all[i] = new Waiting(_runtime, source, gate, runs, i == 0);
			_runtime.executeRunnable(all[i]);
		}
		assertEquals(2, _runtime.getThreadCountCurrent());
		assertEquals(AppRuntimeRunnable.STATE_QUEUED, all[4].getState());
		gate.countDown();
		// Waits until every runnable of this source has ended.
		_runtime.waitForShutdown(source);
		assertEquals(5, runs.get());
		assertEquals(0, _runtime.getThreadCountCurrent());
		// The high-water mark shows the limit was never passed.
		assertEquals(2, _runtime.getThreadCountHighWater());
		for (Waiting run : all)
			assertEquals(AppRuntimeRunnable.STATE_TERMINATED, run.getState());
		// The one that failed is reported
		assertEquals(1, errors.size());
		assertEquals("failed on purpose", errors.get(0).getMessage());
	}

	@Test
	public void shutdownStopsRunningAndQueued() throws Exception
	{
		Object source = new Object();
		CountDownLatch gate = new CountDownLatch(1);
		AtomicInteger runs = new AtomicInteger();
		// With one thread allowed, the second runnable stays queued behind the first.
		_runtime.setThreadCountMax(1);
		Waiting running = new Waiting(_runtime, source, gate, runs, false);
		Waiting queued = new Waiting(_runtime, source, gate, runs, false);
		_runtime.executeRunnable(running);
		_runtime.executeRunnable(queued);
		// Poll until the first run has begun, so the shutdown meets one running and one queued
		// runnable.
		while (runs.get() == 0)
			Thread.sleep(10);
		_runtime.shutdownSource(source, AppRuntimeRunnable.SHUT_NOW);
		// The queued one never ran, so the count stays at 1; both still end terminated.
		assertEquals(1, runs.get());
		assertEquals(AppRuntimeRunnable.STATE_TERMINATED, running.getState());
		assertEquals(AppRuntimeRunnable.STATE_TERMINATED, queued.getState());
		assertEquals(0, _runtime.getThreadCountCurrent());
	}

	@Test
	public void editorJobsCountersAndMonitor(@TempDir File dir) throws Exception
	{
		AppEditor editor = StandInEditor.open(_runtime);
		// The editor and the runtime share one modal progress monitor.
		assertSame(editor.getModalProgressMonitor(), _runtime.getModalProgressMonitor());
		CountDownLatch gate = new CountDownLatch(1);
		EditorJob job = new EditorJob("waiting", editor)
		{
			protected IStatus run(IProgressMonitor monitor)
			{
				try
				{
					gate.await(20, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
		// The job manager finds the job under the editor as its family, and the job belongs to no
		// other object.
		assertTrue(List.of(Job.getJobManager().find(editor)).contains(job));
		assertFalse(job.belongsTo(new Object()));
		gate.countDown();
		Job.getJobManager().join(editor, null);

		File zip = ProjectSourcesTest.zip(new File(dir, "counted.zip"), "Counted");
		// Opening a store inside the zip through EFS is what makes the zip counters nonzero.
		EFS.getStore(new URI("zip:/Counted?" + zip.toURI())).fetchInfo();
		String counters = _runtime.getCounters().toString();
		assertFalse(counters.contains("Current zip files: 0"), counters);
		assertTrue(counters.contains("Current classpath (zip) files: "), counters);
		assertTrue(counters.contains("Current platform (zip) files: "), counters);
	}

	/**
	 * A product edition that may view and create but not modify.
	 */
	static class ViewOnly extends ExampleCap
	{
		@Override
		public boolean hasCapability(int category, int function)
		{
			// Refuses only FUNC_MODIFY, in every category.
			return function != Cap.FUNC_MODIFY;
		}
	}

	@Test
	public void capabilitiesAllowOrRefuse() throws Exception
	{
		BaseTypeNode item = _runtime.getType(ExampleRuntime.ITEM);
		assertTrue(_runtime.hasCapability(Cap.CAT_GENERAL, Cap.FUNC_MODIFY));
		assertTrue(item.hasCapability(Cap.FUNC_MODIFY));
		BaseNode root = _runtime.getType(ExampleRuntime.MAIN).createBaseNode();
		root.setName("root");
		BaseNode a = item.createNode(root, "a");

		// Swapping in the view-only edition turns off modify for the runtime, the type and an
		// existing node alike.
		_runtime._productCapabilities = new ViewOnly();
		assertFalse(_runtime.hasCapability(Cap.CAT_GENERAL, Cap.FUNC_MODIFY));
		assertTrue(_runtime.hasCapability(Cap.CAT_GENERAL, Cap.FUNC_CREATE));
		assertFalse(item.hasCapability(Cap.FUNC_MODIFY));
		assertFalse(a.hasCapability(Cap.FUNC_MODIFY));
		PasteException e = assertThrows(PasteException.class, () -> root.doPaste(null, a, 2, -1, "b"));
		assertEquals(Messages.BaseNodeImpl_ModificationCapabilityNotPresent, e.getMessage());
		// The refused paste leaves the tree as it was.
		assertEquals("root(a)", TreeActionTest.tree(root));
	}
}
