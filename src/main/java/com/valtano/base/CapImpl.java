/*
 * Holds a product's capability descriptor in public fields (names, ids, help locations,
 * properties, repositories and category), which the getters read back, and leaves edition storage
 * to subclasses. The license and capability checks here allow everything: checkLicense and
 * hasCapability return true, and the license lookups return null. The node-based hasCapability
 * overloads reduce to the category/function form through the node's capability category, so a
 * subclass that overrides that one method changes all three.
 */
package com.valtano.base;

import com.valtano.license.License;
import com.valtano.license.LicenseManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Implementation of allowable capabilities so we can selectively turn on/off
 * things that are allowed in a particular product/category.
 */
public abstract class CapImpl implements Cap
{
    public int[] _functions;
    public String _application;
    public String _name;
    public String _abbrevName;
    public String _description;
    public String _id;
    public String _bundle;
    public Properties _properties;
    public String _helpBase;
    public String _helpHomePage;
    public String _helpTocFile;
    public String _docPluginId;
    public String _initialProject;
    public List _provisioningRepositories;
    public String _categoryName;
    public String _categoryId;

    /**
     * Default returned by getCompanyName until a subclass or caller assigns the field.
     */
    public String _companyName = "Example Software Inc.";

    public CapImpl()
    {
    }
    
    public void figureOutEdition(AppRuntime runtime)
    {        
    }
    
    public abstract void setEdition(int newEdition);

    public abstract int getEdition();
    
    public boolean checkLicense(AppRuntime runtime)
    {
        return true;
    }

    public License register()
    {
        return null;
    }
    
    public License getLicense()
    {
        return null;
    }

    public LicenseManager getLicenseManager()
    {
        return null;
    }
    
    public boolean anyCategoryHasCapability(int function)
    {
        return true;
    }

    public boolean hasCapability(int category, int function)
    {
        return true;
    }

    /**
     * Resolves the node's capability category and defers to hasCapability(int, int), so an
     * override of that method also covers node checks.
     */
    public boolean hasCapability(BaseTypeNode node, int function)
    {
        return hasCapability(node.getCapCategory(), function);
    }

    /**
     * Reaches the category through the node's type node, so a node without a type node throws
     * here.
     */
    public boolean hasCapability(BaseNode node, int function)
    {
        return hasCapability(node.getBaseTypeNode().getCapCategory(), function);
    }

    /**
     * Each call returns a new empty list, so a caller can modify it without affecting later calls.
     */
    public List getToLoadDataPlugins()
    {
        return new ArrayList();
    }

    public List getAllowedDataPlugins()
    {
        return new ArrayList();
    }
    
    public List getProductPlugins()
    {
        return new ArrayList();
    }

    public void setCapability(int category, int function, boolean setting)
    {
        // By default, do nothing
    }

    public String getApplication()
    {
        return _application;
    }

    public String getName()
    {
        return _name;
    }

    public void setAbbrevName(String abbrevName)
    {
        _abbrevName = abbrevName;
    }
    
    public String getAbbrevName()
    {
        return _abbrevName;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getId()
    {
        return _id;
    }

    /**
     * Combines the name with the numeric edition from the subclass; for example, name "Tool" and
     * edition 2 give "Tool (2)".
     */
    public String getStartBanner()
    {
        return getName() + " (" + getEdition() + ")";
    }

    /**
     * Returns null both when no properties were set and when the key is absent.
     */
    public String getProperty(String key)
    {
        if (_properties != null) {
            return _properties.getProperty(key);
        }
        return null;
    }

    /**
     * Looks up the bundle through the Eclipse platform by the symbolic name stored in _bundle.
     */
    public Bundle getDefiningBundle()
    {
        return Platform.getBundle(_bundle);
    }

    public String getHelpHomePage()
    {
        return _helpHomePage;
    }
    
    public String getHelpTocFile()
    {
        return _helpTocFile;
    }

    public String getDocPluginId()
    {
        return _docPluginId;
    }
    
    public String getInitialProject()
    {
        return _initialProject;
    }

    /**
     * Prefixes the topic with the doc plugin id; for example, plugin "a.doc" and topic "intro"
     * give "a.doc.intro". An unset plugin id gives "null.intro".
     */
    public String mangleHelpTopicId(String topicId)
    {
        return _docPluginId + "." + topicId;
    }

    /**
     * Copies the list into a URL array, so every element must be a URL or the copy throws
     * ArrayStoreException; an unset list throws NullPointerException.
     */
    public URL[] getProvisioningRepositories()
    {
        return (URL[])_provisioningRepositories.toArray(new URL[0]);
    }
    
    @Override
    public String getCategoryName()
    {
        // If it doesn't have its own name, then the product is the name
        if (_categoryName == null) {
            return getName();
        }
        
        return _categoryName;
    }

    public String getCategoryId()
    {
        return _categoryId;
    }
    
    public String getCompanyName()
    {
        return _companyName;
    }
}
