package com.valtano.base;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Keys for base information stored in a resource
 */
public class BaseResourceProperties
{

	/**
	 * Qualifier for every key in this class. Changing it means values already stored on resources
	 * are no longer found. ALL_BASE leaves out VERSION, so loops over it never touch the version
	 * key.
	 */
	public static final String PREFIX = "com.valtano.base";

	/**
	 * Key for version information for the BaseNode
	 */
	public static final QualifiedName VERSION = new QualifiedName(PREFIX,
			"version");

	/**
	 * Key to hold the overall order of the element
	 */
	public static final QualifiedName ORDER = new QualifiedName(PREFIX,
			"order");

	/**
	 * Key to hold the root of the BaseNode
	 */
	public static final QualifiedName ROOT = new QualifiedName(PREFIX, "root");

	/**
	 * Key which holds the references from this BaseNode to other BaseNodes
	 */
	public static final QualifiedName REFERENCES = new QualifiedName(PREFIX,
			"references.");

	/**
	 * Key which marks that the element needs to be validated again
	 */
	public static final QualifiedName NEEDS_VALIDATION = new QualifiedName(
			PREFIX, "needsVal.");

	/**
	 * All of the base keys except VERSION
	 */
	public static final QualifiedName[] ALL_BASE = new QualifiedName[] {
			ORDER, ROOT, REFERENCES, NEEDS_VALIDATION };

}
