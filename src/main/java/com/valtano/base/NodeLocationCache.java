package com.valtano.base;

import com.valtano.util.ByteLocator;
import com.valtano.util.ByteLocatorImpl;
import com.valtano.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Locator;

/**
 * This class remembers the document locations (start and end) for a set of nodes.
 * <p>
 * For nodes that are not visible, the locations are "fabricated" from their visible children when something queries
 * whether or not such a node has a location.
 * <p>
 * This class can also adjust the locators to an offset base.
 */
public class NodeLocationCache {
  private static final Logger _log = LoggerFactory.getLogger(NodeLocationCache.class);

  /**
   * Maps each node to its Entry. It holds entries recorded by addNode and entries fabricated for
   * nodes that are not visible.
   */
  protected Map _elemMap = new HashMap();
  protected ByteLocator _offset;

  /**
   * One start/end pair of document locations. Ordering, equality and hash all use only the start
   * locator, so two entries with the same start count as the same entry.
   */
  public static class LocatorEntry implements Comparable {
    public ByteLocator _start;
    public ByteLocator _end;

    public LocatorEntry(ByteLocator startLocator, ByteLocator endLocator) {
      _start = startLocator;
      _end = endLocator;
    }

    @Override
    public String toString() {
      return " start: " + locatorToString(_start) + " end: " + locatorToString(_end);
    }

    @Override
    public int compareTo(Object o) {
      // Throws ClassCastException if the argument is not a LocatorEntry.
      LocatorEntry other = (LocatorEntry) o;
      return _start.compareTo(other._start);
    }

    @Override
    public int hashCode() {
      return _start.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      // Equality has to agree with compareTo, because the entries are kept in a TreeSet.
      if (compareTo(o) == 0)
        return true;
      return false;
    }
  }

  /**
   * All locations recorded for one node, kept sorted by start. If a pair is added with a start
   * already present, the set keeps the existing pair and drops the new one.
   */
  public static class Entry {
    public BaseNode _node;
    public SortedSet<LocatorEntry> _locations;

    Entry(BaseNode node) {
      _node = node;
      _locations = new TreeSet<>();
    }

    public void addLocator(ByteLocator startLocator, ByteLocator endLocator) {
      _locations.add(new LocatorEntry(startLocator, endLocator));
    }

    /**
     * Copies another entry's pairs into this one. Pairs whose start is already present are
     * dropped.
     */
    public void addEntry(Entry entry) {
      Iterator it = entry.getLocations();
      while (it.hasNext()) {
        LocatorEntry ent = (LocatorEntry) it.next();
        addLocator(ent._start, ent._end);
      }
    }

    public Iterator getLocations() {
      return _locations.iterator();
    }

    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(_node + " ");
      Iterator it = _locations.iterator();
      while (it.hasNext()) {
        sb.append(it.next());
      }
      return sb.toString();
    }
  }

  public static String locatorToString(Locator loc) {
    if (loc == null)
      return "null";

    if (loc instanceof ByteLocator) {
      return loc.toString();
    }
    return loc.getLineNumber() + "/" + loc.getColumnNumber();
  }

  public NodeLocationCache() {
    if (_log.isDebugEnabled()) {
      _log.debug(this + " created");
    }
  }

  /**
   * A null offset stops adjustment for later addNode calls. Locations already stored keep whatever
   * adjustment they received when they were added.
   */
  public void setOffset(Locator offset) {
    if (offset == null) {
      _offset = null;
    } else {
      if (_log.isDebugEnabled()) {
        _log.debug("setOffset: " + locatorToString(offset));
      }
      // Keep a copy of the offset
      _offset = new ByteLocatorImpl(offset);
    }
  }

  public void addNode(BaseNode node, ByteLocator startLocator, ByteLocator endLocator) {

    if (_log.isDebugEnabled()) {
      _log.debug("addNode: orig start: " + locatorToString(startLocator) + " end: " + locatorToString(endLocator));
    }

    // Each node gets a single Entry. Repeated calls add more location pairs to that Entry.
    Entry e = (Entry) _elemMap.get(node);
    if (e == null) {
      e = new Entry(node);
      _elemMap.put(node, e);
    }

    if (_offset != null) {
      if (_log.isDebugEnabled()) {
        _log.debug("addNode - adjusting by: " + locatorToString(_offset));
      }

      // Adjust by the offset where we are starting
      startLocator = fixupLocator(startLocator);
      // fixupLocator builds new locators, so the caller's locators are never changed.
      endLocator = fixupLocator(endLocator);
    }

    e.addLocator(startLocator, endLocator);

    if (_log.isDebugEnabled()) {
      _log.debug("addNode: " + e);
    }

  }

  /**
   * Moves a locator from a source that begins at _offset into whole-document terms. For example,
   * with an offset of line 5, column 10, the locator line 1, column 3 becomes line 5, column 12,
   * and line 3, column 3 becomes line 7, column 3.
   */
  protected ByteLocator fixupLocator(ByteLocator source) {
    ByteLocatorImpl newLoc = new ByteLocatorImpl(source);

    // A byte locator is moved by the byte offset of the offset base
    if (newLoc.isByteLocator()) {
      newLoc.setOffset(_offset.getOffset() + source.getOffset());
    } else {
      // If this locator represents the first line, then it is actually
      // offset by the column number. If it is not the first line, then
      // the original line number will be added
      if (source.getLineNumber() == 1) {
        newLoc.setColumnNumber(_offset.getColumnNumber() + source.getColumnNumber() - 1);
      }
      newLoc.setLineNumber(_offset.getLineNumber() + source.getLineNumber() - 1);
    }

    return newLoc;
  }

  /**
   * Builds an entry for a node that is not visible from the locations of its visible children.
   * Children with no recorded locations add nothing. The result may therefore have no locations at
   * all.
   */
  protected Entry fabricateNvNode(BaseNode node) {

    Entry e = new Entry(node);

    if (_log.isDebugEnabled()) {
      _log.debug("fabricateNvNode: (starting) " + e);
    }

    List children = node.getVisibleChildren();
    Iterator it = children.iterator();
    while (it.hasNext()) {
      Entry childEntry = findNode((BaseNode) it.next());
      if (childEntry != null) {
        e.addEntry(childEntry);
      }
    }
    if (_log.isDebugEnabled()) {
      _log.debug("fabricateNvNode: (done) " + e);
    }
    return e;
  }

  public Entry findNode(BaseNode node) {
    Entry entry = (Entry) _elemMap.get(node);
    // A fabricated entry is cached even when it is empty, so it is not rebuilt on later lookups.
    // This also means locations recorded for the children afterwards are not picked up.
    if (entry == null && !node.isVisible()) {
      entry = fabricateNvNode(node);
      _elemMap.put(node, entry);
    }

    // Normalize - no point in returning the entry if it has
    // no locations
    if (entry != null && entry._locations.size() == 0) {
      entry = null;
    }

    if (_log.isDebugEnabled()) {
      _log.debug("findNode: " + this + " node: " + node + " ent: " + entry);
    }
    return entry;
  }

  public String dumpToString() {
    StringBuffer sb = new StringBuffer();

    List keyList = new ArrayList();
    keyList.addAll(_elemMap.keySet());
    // Sorting requires the node keys to be mutually Comparable.
    Collections.sort(keyList);

    Iterator it = keyList.iterator();
    while (it.hasNext()) {
      BaseNode node = (BaseNode) it.next();
      // The stored entry, since findNode gives null for one with no locations
      Entry e = (Entry) _elemMap.get(node);
      sb.append(e.toString() + "\n");
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    // The identity suffix appears only while debug logging is enabled.
    if (_log.isDebugEnabled())
      return super.toString() + " id: " + Util.id(this);
    return super.toString();
  }
}
