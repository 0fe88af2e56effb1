/*
 * Supplies JavaBeans introspection metadata for BaseNodeImpl. It holds one bean descriptor and
 * five property descriptors, each built through PropertySupport from alternating attribute
 * key/value pairs. makePds is called twice to build two separate descriptor arrays. The static
 * initializer then marks only name and description readonly in the second array, which
 * getReadOnlyPropertyDescriptors returns. getPropertyDescriptors returns the first, unchanged
 * array.
 */
package com.valtano.base;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean info for Base
 * com.valtano.base.BaseNode
 */
public class BaseNodeImplBeanInfo extends SimpleBeanInfo
{
	private static final Class _class = BaseNodeImpl.class;

    protected static final String DESCRIPTION = "description";

	private static PropertyDescriptor[] makePds()
	{

		return new PropertyDescriptor[] {
			PropertySupport.createPropertyDescriptor(_class, "name",
					new Object[] { "bound", Boolean.TRUE,
						"displayName", "Name"}),
			PropertySupport.createPropertyDescriptor(_class, DESCRIPTION,
					new Object[] { "bound", Boolean.TRUE,
						"displayName", Messages.BaseNodeImplBeanInfo_Description}),
			PropertySupport.createPropertyDescriptor(_class, "userPropDescs",
					new Object[] { "hidden", Boolean.TRUE,
						"displayName", "User Property Descs"}),
			PropertySupport.createPropertyDescriptor(_class, "userProps",
					new Object[] { "hidden", Boolean.TRUE,
						"displayName", Messages.BaseNodeImplBeanInfo_UserProperties}),
			PropertySupport.createPropertyDescriptor(_class, "checksumValid",
					new Object[] { "hidden", Boolean.TRUE,
						"transient", Boolean.TRUE})

		};
	}

	private static PropertyDescriptor[] _pd = makePds();
	/**
	 * This is a second makePds call rather than a copy of _pd because setValue below changes the
	 * descriptor objects themselves. If the two arrays shared descriptors, the normal set would
	 * become readonly as well.
	 */
	private static PropertyDescriptor[] _pdReadOnly = makePds();

	static {
		// Make the read only case by setting the special key on the
		// name and description fields.
		for (int i = 0; i < _pdReadOnly.length; i++) {
			if (_pdReadOnly[i].getName().equals("name") ||
				_pdReadOnly[i].getName().equals(DESCRIPTION)) {
				_pdReadOnly[i].setValue("readonly", Boolean.TRUE);
			}
		}
	}

	public BeanDescriptor getBeanDescriptor()
	{
		return PropertySupport.createBeanDescriptor(_class,
				new Object[] {
						"preferred", Boolean.TRUE,
						"shortDescription", "BaseNode",
						"displayName", "Base"
						});
	}

	public BeanInfo[] getAdditionalBeanInfo()
	{
		// Returning null tells the Introspector that there is no further BeanInfo to merge.
		return null;
	}

	public PropertyDescriptor[] getPropertyDescriptors()
	{
		return _pd;
	}

	public static PropertyDescriptor[] getReadOnlyPropertyDescriptors()
	{
		return _pdReadOnly;
	}

}
