package com.valtano.base;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IProduct;

/**
 * The product capabilities interface.
 * 
 * This interface specifies what the product can or can not do. Thus it is a
 * "service contract" between the GUI and the Product class. Note a product does
 * not need to have any descriptors as specified by IProductConstants if the
 * product has no need to customize that level of text.
 */
public interface Cap extends IProduct {
	// ---Categories
	// General (must always be present).
	public static final int CAT_GENERAL = 0x01;
	/**
	 * Category values are plain ids, not single bits (0x03 has two bits set), so they cannot be
	 * OR-ed together the way function flags can.
	 */
	public static final int CAT_PROJECT = 0x03;
	public static final int CAT_LICENSE = 0x04;
	// General preferences
	public static final int CAT_PREF_GENERAL = 0x06;
	// Logger preferences
	public static final int CAT_PREF_LOGGER = 0x07;

	/**
	 * This is the highest category id defined in this interface.
	 */
	public static final int CAT_BASE_LAST = CAT_PREF_LOGGER;

	// ---Functions, these follow each of the categories
	public static final int FUNC_VIEW = 0x01;
	/**
	 * Each function is a single bit, so several functions can be OR-ed into one int.
	 */
	public static final int FUNC_CREATE = 0x02;
	public static final int FUNC_MODIFY = 0x04;
	public static final int FUNC_TEST = 0x08;

	public static final int FUNC_IMPORT = 0x10;
	public static final int FUNC_EXPORT = 0x20;
	public static final int FUNC_REPORT = 0x80;

	// "New Window" is supported (as for "Create XXX" menu items).
	public static final int FUNC_SHOW_NEW_WINDOW = 0x100;

	// Automatically save (prior to import/export, etc.)
	public static final int FUNC_AUTO_SAVE = 0x200;

	// Can be used (after a project has been created).
	public static final int FUNC_USE = 0x400;

	// This is a plugin type, can be created.
	public static final int FUNC_PLUGIN = 0x800;

	// Script Expression evaluation
	public static final int FUNC_EVAL = 0x1000;

	/**
	 * All 32 bits are set in -1, so this value covers every function flag, including
	 * product-specific ones above FUNC_PRODUCT_START.
	 */
	public static final int FUNC_ALL = -1;

	/**
	 * Function flags for a particular product start at this bit, above every flag defined here
	 * (the highest is 0x1000), so the two sets never overlap.
	 */
	public static final int FUNC_PRODUCT_START = 0x10000;

	public String getAbbrevName();

	/**
	 * Determines the edition of this product from the given runtime.
	 */
	public void figureOutEdition(AppRuntime appRuntime);

	public void setEdition(int newEdition);

	public int getEdition();

	/**
	 * Returns true if any category has the given capability assigned
	 */
	public boolean anyCategoryHasCapability(int funcId);

	/**
	 * catId takes a CAT_ id and funcId takes a FUNC_ flag.
	 */
	public boolean hasCapability(int catId, int funcId);

	/** Sets the capability for the given category and function. */
	public void setCapability(int catId, int funcId, boolean setting);

	public boolean hasCapability(BaseTypeNode appType, int funcId);

	public boolean hasCapability(BaseNode node, int funcId);

	public String getHelpHomePage();

	public String getHelpTocFile();

	public String mangleHelpTopicId(String id);

	public String getDocPluginId();

	public String getCompanyName();

	public List getToLoadDataPlugins();

	public List getAllowedDataPlugins();

	public List getProductPlugins();

	public String getInitialProject();

	public URL[] getProvisioningRepositories();

	/**
	 * See IProductConstants for description.
	 */
	public String getStartBanner();

	public String getCategoryName();

	public String getCategoryId();
}
