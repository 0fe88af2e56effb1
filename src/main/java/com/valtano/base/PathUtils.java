package com.valtano.base;

import com.valtano.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/***
 * A path within a BaseNode tree is represented by a String of node names
 * separated by forward slashes ('/', Unix style).
 */

public class PathUtils
{
    public static final String       SEPARATOR       = "/";
    public static final char         SEPARATOR_CHAR = SEPARATOR.charAt(0);

    /** Return the path as a List of the components */
    public static final List getPathAsList(String path)
    {
        List list = new ArrayList();

        // StringTokenizer drops empty components, so "/a//b" gives [a, b], while
        // getPathComponentCount counts 3 for it.
        StringTokenizer st = new StringTokenizer(path, SEPARATOR);
        while (st.hasMoreTokens())
        {
            list.add(st.nextToken());
        }

        return list;
    }

    /**
     * Get the nubmber of component among the compoenents of the specified path
     */
    public static final int getPathComponentCount(String path)
    {
        // Have to handle the case where the component has an empty name, ie:
        // /foo//bar
        if (path.equals("") || path.equals(PathUtils.SEPARATOR))
            return 0;

        // Counts separators plus one, less one for a leading separator: "/a/b" gives 2 and
        // "/foo//bar" gives 3.
        int comps = StringUtils.countMatches(path, PathUtils.SEPARATOR) + 1;
        if (path.startsWith(PathUtils.SEPARATOR))
        {
            comps = comps - 1;
        }
        return comps;
    }

    /**
     * Get the last component of the path
     */
    public static final String getLastComponent(String path)
    {
        return getLastComponent(path, SEPARATOR);
    }

    /**
     * Get the last component of the path, using the specifed separator
     */
    public static final String getLastComponent(String path, String separator)
    {
        if (getPathComponentCount(path) == 1)
        {
            if (path.startsWith(separator))
                return path.substring(1);
            else
                return path;
        }

        // Only the first byte of separator is used, so a separator must be a single one-byte
        // character.
        int ind = path.lastIndexOf(separator.getBytes()[0]);
        return path.substring(ind + 1);
    }

    /**
     * Get the parent component of the path
     */
    public static final String getParentPath(String path)
    {
        int comps = getPathComponentCount(path);
        // A one-component path has "/" as its parent. For "" or "/" the count is 0 and
        // getFirstComponents throws IllegalArgumentException.
        if (comps == 1)
        {
            return "/";
        }
        else
        {
            return getFirstComponents(comps - 1, path);
        }
    }

    /**
     * Get the first 'n' components of the path
     */
    public static final String getFirstComponents(int num, String path)
    {
        if (num < 1)
        {
            throw new IllegalArgumentException("num < 1");
        }

        if (getPathComponentCount(path) <= num)
        {
            return path;
        }

        int ind = 0;
        int count = 0;
        // For example "/a/b/c" with num 2 finds the separators at 2 and 4 and returns "/a/b";
        // "a/b/c" with num 2 returns "a/b".
        if (path.startsWith("/"))
        {
            // If the path starts with a separator, skip it
            ind = 1;
        }

        while (true)
        {
            ind = path.indexOf(SEPARATOR_CHAR, ind + 1);
            if (++count == num)
            {
                break;
            }
        }

        return path.substring(0, ind);
    }

    public static final String getLastComponents(int num, String path)
    {
        if (num < 1)
        {
            throw new IllegalArgumentException("num < 1");
        }

        if (getPathComponentCount(path) <= num)
        {
            return path;
        }

        int ind = path.length();
        int count = 0;
        while (true)
        {
            // For example "/a/b/c" with num 2 stops at index 2 and returns "/b/c", keeping the
            // leading separator.
            ind = path.lastIndexOf(SEPARATOR_CHAR, ind - 1);
            if (++count == num)
            {
                break;
            }
        }

        return path.substring(ind);
    }

    /**
     * Convert a TreePath to an appropriate path string for node identification
     */
    public static final String pathToString(TreePath path)
    {
        StringBuffer sb = new StringBuffer();

        int length = path.getPathCount();

        for (int i = 0; i < length; i++)
        {
            BaseNode nextNode = path.getPathComponent(i);

            String name = nextNode.getName();
            // Nodes with a null name are skipped; every kept name gets a leading separator, as in
            // "/root/child".
            if (name != null)
            {
                sb.append(SEPARATOR);
                sb.append(name);
            }
        }

        return sb.toString();

    }

}
