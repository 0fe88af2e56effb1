package com.valtano.base;

/**
 *
 * Holds information about a data plugin, so it can be persisted.
 */
public class DataPlugin
{
	/**
	 * The name of the project that is housing the data
	 */
	public String _projectName;

	/**
	 * SymbolicName of the version represented
	 */
	public String _symbolicName;

	/**
	 * URL of the plugin
	 */
	public String _url;


	@Override
	public String toString() {
		// Any field may be null and then prints as "null".
		return _projectName + " " + _symbolicName + " url: " + _url;
	}
}
