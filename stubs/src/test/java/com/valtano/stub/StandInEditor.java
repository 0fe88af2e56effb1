/*
 * Stand-in for the product's GUI editor (an AppEditor), which belongs to the host program and not to
 * this bundle. It does the host's part that the bundle calls and no more: it gives the operation
 * history (Eclipse's DefaultOperationHistory) with its undo contexts, the runtime, its UI thread
 * (the one that opened it) and its progress monitor, keeps the dependency manager it is handed, runs at once the work
 * it is handed to run, and makes the jobs it is asked for as jobs of its own family; every other
 * call does nothing visible and answers false, 0 or null.
 */
package com.valtano.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

import com.valtano.base.AppEditor;
import com.valtano.base.AppRuntime;
import com.valtano.base.EditorJob;
import com.valtano.base.RunnableWithProgressMonitor;

public class StandInEditor implements InvocationHandler
{
	private final AppRuntime _runtime;

	private final IOperationHistory _history = new DefaultOperationHistory();

	private final IUndoContext _currentContext = new ObjectUndoContext(this, "current");

	private final IUndoContext _globalContext = new ObjectUndoContext(this, "global");

	private final Thread _uiThread = Thread.currentThread();

	private final IProgressMonitor _monitor = new NullProgressMonitor();

	private Object _dependencyManager;

	private StandInEditor(AppRuntime runtime)
	{
		_runtime = runtime;
	}

	/**
	 * Makes the editor and sets it as the runtime's editor.
	 */
	public static AppEditor open(AppRuntime runtime)
	{
		AppEditor editor = (AppEditor) Proxy.newProxyInstance(StandInEditor.class.getClassLoader(),
				new Class[] { AppEditor.class }, new StandInEditor(runtime));
		runtime.setEditor(editor);
		return editor;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		switch (method.getName())
		{
		case "getOperationHistory":
			return _history;
		case "getCurrentUndoContext":
			return _currentContext;
		case "getGlobalUndoContext":
			return _globalContext;
		case "getRuntime":
			return _runtime;
		case "getUiThread":
			return _uiThread;
		case "getModalProgressMonitor":
			return _monitor;
		case "setDependencyManager":
			_dependencyManager = args[0];
			return null;
		case "getDependencyManager":
			return _dependencyManager;
		case "getUIJob":
			RunnableWithProgressMonitor runner = (RunnableWithProgressMonitor) args[1];
			return new EditorJob((String) args[0], (AppEditor) proxy)
			{
				protected IStatus run(IProgressMonitor monitor)
				{
					runner.run(monitor);
					return Status.OK_STATUS;
				}
			};
		case "doUndo":
			_history.undo(_currentContext, null, null);
			return null;
		case "doRedo":
			_history.redo(_currentContext, null, null);
			return null;
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return "StandInEditor";
		}
		if (args != null)
			for (Object arg : args)
				if (arg instanceof Runnable && !(arg instanceof Thread))
				{
					((Runnable) arg).run();
					break;
				}
		Class<?> type = method.getReturnType();
		if (type == Boolean.TYPE)
			return Boolean.FALSE;
		if (type == Integer.TYPE)
			return 0;
		if (type == Long.TYPE)
			return 0L;
		return null;
	}
}
