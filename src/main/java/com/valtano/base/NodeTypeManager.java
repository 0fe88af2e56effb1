package com.valtano.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of node types by number, name and node class, plus the mapping between old XML type
 * names and type numbers.
 */
public class NodeTypeManager
{
    private static final Logger _log                  = LoggerFactory.getLogger(NodeTypeManager.class);

    public static final String  FOLDER = "Folder";

    /**
     * The node types are needed by the application to properly represent the
     * tree.
     */

    protected AppRuntime               _runtime;

    /**
     * Keys are autoboxed Integer type numbers; get(int) is boxed the same way, so lookups match.
     */
    private Map                   _nodeTypes;
    private Map                   _nodeTypesByName;
    private Map                   _nodeTypesByClass;
    private Map                   _nodeTypeGuiClasses;
    private Map                   _oldNodeTypes;
    private Map                   _nodeTypesToOld;

    protected HashMap             _repTypeToNodeType;
    protected HashMap             _repTypeToDirType;

    protected Class[]             _adaptedClasses;

    public static final int       BASE                = 1;
    public static final int       BASE_INVISIBLE      = 2; // Same as base, but
                                                            // invisible
    public static final int       TYPE                = 3;
    public static final int       CHILD_DEP_HEADER    = 10;
    public static final int       CHILD_DEP           = 11;
    public static final int       USER_PROPERTY_DESCRIPTOR = 12;

    /**
     * Application type numbers start here, above the built-in numbers.
     */
    public static final int       START_OF_APP_TYPES  = 100;

    // This table maps the type names that were used in XML files to their
    // integer value.
    static final Object[]         OLD_TO_NEW_TYPES    = {"base", new Integer(BASE),
            "baseInvisible", new Integer(BASE_INVISIBLE),
            "type", new Integer(TYPE),
            "childDepHeader", new Integer(CHILD_DEP_HEADER),
            "childDep", new Integer(CHILD_DEP)};

    public NodeTypeManager(AppRuntime runtime)
    {

        _runtime = runtime;
        // Registers this manager with the runtime before any type is built. The instances created
        // below are discarded and then fetched with getType, so they must reach this manager
        // through the runtime.
        _runtime.setNodeTypeManager(this);

        _repTypeToNodeType = new HashMap();
        _repTypeToDirType = new HashMap();

        _nodeTypes = new HashMap();
        _nodeTypesByName = new HashMap();
        _nodeTypesByClass = new HashMap();
        _nodeTypeGuiClasses = new HashMap();
        _oldNodeTypes = new HashMap();
        _nodeTypesToOld = new HashMap();

        addOldTypes(OLD_TO_NEW_TYPES);

        BaseTypeNode type;

        // The TYPE of types, this is special, and has to be set up by itself,
        // because you need the TYPE type to create them
        new BaseTypeNode(_runtime, TYPE, "Type");
        // TYPE is its own type. It can only be assigned once the TYPE entry exists, so this line
        // has to follow its creation.
        getType(TYPE).setBaseTypeNode(getType(TYPE));

        new BaseTypeNode(_runtime, BASE, "Base");
        // Has the same name as BASE; the by-name map keeps one entry per name, so a later
        // registration under "Base" replaces the earlier one there.
        new BaseTypeNode(_runtime, BASE_INVISIBLE, "Base");
        new BaseTypeNode(_runtime, CHILD_DEP_HEADER, "Children");
        new BaseTypeNode(_runtime, CHILD_DEP, "Child Dependency Reference");
        new BaseTypeNode(_runtime, USER_PROPERTY_DESCRIPTOR, "User Property Descriptor");
        
        type = getType(BASE);
        type.setNodeClass(BaseNodeImpl.class);
        type = getType(BASE_INVISIBLE);
        type.setNodeClass(BaseNodeImpl.class);
        type.setInvisible(true);
        
        type = getType(USER_PROPERTY_DESCRIPTOR);
        type.setNodeClass(UserPropertyDescriptor.class);
    }

    public void afterNodeTypesInit()
    {
    }

    /** Get the type represented by the integer, if it exists */
    public BaseTypeNode getType(int type)
    {
        // Returns null for a number that was never registered.
        return (BaseTypeNode) _nodeTypes.get(type);
    }

    /** Get the type represented by the type name, if it exists */
    public BaseTypeNode getTypeByName(String typeName)
    {
        BaseTypeNode baseTypeNode = (BaseTypeNode) _nodeTypesByName
            .get(typeName);
        return baseTypeNode;
    }

    /** Get the type represented by the type class, if it exists */
    public BaseTypeNode getTypeByClass(Class typeClass)
    {
        BaseTypeNode baseTypeNode = (BaseTypeNode) _nodeTypesByClass
            .get(typeClass);
        return baseTypeNode;
    }

    /** Get the type represented by the old type name (as a String), if it exists */
    public BaseTypeNode getOldType(String type)
    {
        Integer i = (Integer) _oldNodeTypes.get(type);

        // An unknown old name returns null.
        if (i == null)
        {
            return null;
        }

        return getType(i.intValue());
    }

    /** Get the type name for the specified node type number */
    public String getOldTypeName(int typeNumber)
    {
        return (String) _nodeTypesToOld.get(typeNumber);
    }

    public void setType(int type, BaseTypeNode node)
    {
        // The first registration for a number wins. A later call for the same number changes none
        // of the three maps.
        if (getType(type) == null)
        {
            _nodeTypes.put(type, node);
            _nodeTypesByName.put(node.getName(), node);
            // Keyed by the node interface; setClassForType adds further class keys for the same
            // type.
            _nodeTypesByClass.put(node.getNodeInterface(), node);
        }
    }

    public void setClassForType(Class nodeClass, BaseTypeNode node)
    {
        _nodeTypesByClass.put(nodeClass, node);
    }

    public Iterator getAllTypes()
    {
        return _nodeTypes.values().iterator();
    }

    public Map getTypeGuiClasses()
    {
        return _nodeTypeGuiClasses;
    }

    public Iterator getAllTypeGuiClasses()
    {
        return _nodeTypeGuiClasses.values().iterator();
    }

    public BaseTypeNode getNodeTypeForRepType(String repType)
    {
        _log.debug("nodeTypes: " + _repTypeToNodeType);
        return (BaseTypeNode) _repTypeToNodeType.get(repType);
    }

    public void setNodeTypeForRepType(String repType, BaseTypeNode nodeType)
    {
        _repTypeToNodeType.put(repType, nodeType);
    }

    public void addOldTypes(Object[] oldTypes)
    {
        // Expects an even-length array of name and number pairs; an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < oldTypes.length; i = i + 2)
        {
            _oldNodeTypes.put(oldTypes[i], oldTypes[i + 1]);
            _nodeTypesToOld.put(oldTypes[i + 1], oldTypes[i]);
        }
    }
    
    public void close()
    {
        for (Iterator it = _nodeTypes.values().iterator(); it.hasNext(); )
        {
            BaseTypeNode typeNode = (BaseTypeNode) it.next();
            typeNode.close();
        }
    }

}
