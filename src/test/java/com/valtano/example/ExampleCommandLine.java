package com.valtano.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseCommandLine;
import com.valtano.base.BaseMainNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;

/**
 * The example product's command line. Arguments: [-log [content]], a project name, then the names
 * of the children.
 * It creates the project, a main node file "examples/<project>.xml" in it holding the children,
 * saves it, forgets it, finds it again, and prints the file and each child's path.
 */
public class ExampleCommandLine extends BaseCommandLine
{
	@Override
	protected void createRuntime()
	{
		_runtime = new ExampleRuntime();
		_runtime.setErrorHandler(this);
		_runtime.setAllowModifications(true);
	}

	public AppRuntime getRuntime()
	{
		return _runtime;
	}

	public static void main(String[] args) throws Exception
	{
		Host.start();
		LoggerSupport.init();
		ExampleCommandLine commandLine = new ExampleCommandLine();
		try
		{
			commandLine.preRuntimeProcessCommandLine(args);
			String[] names = commandLine._commandLine.getArgs();
			if (names.length == 0)
			{
				commandLine.error("Usage: <project> [child ...]");
				return;
			}
			AppRuntime runtime = commandLine._runtime;
			IProject project = ResourceHelper.addProject(runtime, names[0]);
			runtime.setCurrentProject(project);
			BaseMainNode node = runtime.getType(ExampleRuntime.MAIN).createMainNode(project,
					new Path(names[0]));
			for (int i = 1; i < names.length; i++)
				runtime.getType(ExampleRuntime.ITEM).createNode(node, names[i]);
			node.doSave(0);
			IFile file = (IFile) node.getResource();
			runtime.forgetMainNode(node);

			BaseMainNode found = runtime.findMainNode(file);
			try (InputStream in = file.getContents())
			{
				System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			for (int i = 0; i < found.getChildCount(); i++)
				System.out.println(found.getChildAt(i).getPathToRoot());
		}
		catch (Exception e)
		{
			commandLine.showError(e.getMessage(), e);
		}
		finally
		{
			commandLine.dispose();
			System.exit(0);
		}
	}
}
