package com.ralletor.bg.core.server.bgtypes;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A tree node: its data and its named children, kept in insertion order.
 */
public class BG_TTree implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Object iData;
  private final LinkedHashMap<String, BG_TTree> iChildren = new LinkedHashMap<>();

  /**
   * @return the data of this node
   */
  public Object GetData()
  {
    return iData;
  }

  /**
   * @param aData the new data of this node
   */
  public void SetData(Object aData)
  {
    iData = aData;
  }

  /**
   * @param aName the name of the child
   * @return the child, or null when missing
   */
  public BG_TTree GetChild(String aName)
  {
    return iChildren.get(aName);
  }

  /**
   * Sets or replaces a child.
   * @param aName the name of the child
   * @param aChild the child
   */
  public void SetChild(String aName, BG_TTree aChild)
  {
    iChildren.put(aName, aChild);
  }

  /**
   * @param aName the name of the child
   * @return the removed child, or null when missing
   */
  public BG_TTree RemoveChild(String aName)
  {
    return iChildren.remove(aName);
  }

  /**
   * @return the names of the children, in insertion order
   */
  public Set<String> GetChildNames()
  {
    return iChildren.keySet();
  }

  /**
   * @return true when this node has no children
   */
  public boolean IsLeaf()
  {
    return iChildren.isEmpty();
  }

  /**
   * @param aPath the path of a node below this one
   * @param aSeparator the character that separates the parts of aPath
   * @return the data of the node at aPath, or null when missing
   */
  public Object GetDataOfChild(String aPath, char aSeparator)
  {
    BG_TTree node = this;
    for (String part : aPath.split(Pattern.quote(String.valueOf(aSeparator))))
    {
      node = node.GetChild(part);
      if (node == null)
      {
        return null;
      }
    }
    return node.GetData();
  }
}
