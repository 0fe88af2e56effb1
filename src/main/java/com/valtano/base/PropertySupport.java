package com.valtano.base;

import java.beans.BeanDescriptor;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;

import com.valtano.util.Util;

/**
 * Builds bean descriptors from key/value pairs: "bound", "hidden", "expert", "preferred",
 * "displayName" and "shortDescription" set the descriptor's own flags and texts, any other key is
 * kept as a named value (for example "readonly" or "transient").
 */
public class PropertySupport
{
	public static PropertyDescriptor createPropertyDescriptor(Class cls,
			String propName, Object[] keyValuePairs)
	{
		PropertyDescriptor pd = null;
		try
		{
			pd = new PropertyDescriptor(propName, cls);
		}
		catch (IntrospectionException e)
		{
			Util.impossible("No property " + propName + " in " + cls.getName(), e);
		}
		setValues(pd, keyValuePairs);
		return pd;
	}

	public static BeanDescriptor createBeanDescriptor(Class cls,
			Object[] keyValuePairs)
	{
		BeanDescriptor bd = new BeanDescriptor(cls);
		setValues(bd, keyValuePairs);
		return bd;
	}

	/**
	 * The name with its first letter in upper case, as in bean method names.
	 */
	public static String capitalize(String name)
	{
		if (name == null || name.length() == 0)
			return name;
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private static void setValues(FeatureDescriptor fd, Object[] keyValuePairs)
	{
		for (int i = 0; i < keyValuePairs.length; i += 2)
		{
			String key = (String) keyValuePairs[i];
			if (i + 1 == keyValuePairs.length)
				Util.impossible(NLS.bind(Messages.PropertySupport_UnknownValue, key));
			Object value = keyValuePairs[i + 1];
			if (key.equals("displayName"))
				fd.setDisplayName((String) value);
			else if (key.equals("shortDescription"))
				fd.setShortDescription((String) value);
			else if (key.equals("hidden"))
				fd.setHidden(((Boolean) value).booleanValue());
			else if (key.equals("expert"))
				fd.setExpert(((Boolean) value).booleanValue());
			else if (key.equals("preferred"))
				fd.setPreferred(((Boolean) value).booleanValue());
			else if (key.equals("bound") && fd instanceof PropertyDescriptor)
				((PropertyDescriptor) fd).setBound(((Boolean) value).booleanValue());
			else
				fd.setValue(key, value);
		}
	}
}
