package com.ralletor.bg.core.server.configserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
  * This class provide the client (java code) access to the ConfigServer.
  * It provides the following hierarchy:
  * <ul>
  *   <li>&lbrack;&rbrack; and Expand contain the current access method.</li>
  *   <li>Retrieve contains the new access method that cares about links.</li>
  * </ul>
  * Values below registered cacheable paths are served from a local cache.
  */
public class CFS_TProxy implements BG_TUtils.TResourceRootLocator
{
  private BGM_TClient iCfg;
  private String iServerTreeName;
  /**
   * Stays null, together with iCachedData, until addCacheabledPath is first called; Get only looks
   * at the cache when it is set. Entries are stored without a leading slash.
   */
  private Set<String> iCacheblePaths;
  /**
   * Keyed by cacheable path. A key mapped to null records that the server had no value there, so
   * the server is not asked again for it.
   */
  private Map<String, Object> iCachedData;

  /**
   * Creates new CFS_TProxy.
   * @param aHost The name of the machine that hosts the server.
   */
  public CFS_TProxy(String aHost)
  {
    iCfg = new BGM_TClient();
    iCfg.SetConnectionAddress(aHost, "CFS");
    iCfg.SetDefaultTimeOut(15000);
  }

  /**
   * Creates new CFS_TProxy.
   * @param aHost The name of the machine that hosts the server.
   * @param aDirectConnect If true, setup a -direct- connection.
   * @throws java.lang.Exception In case the server can not be contacted.
   */
  public CFS_TProxy(String aHost, boolean aDirectConnect) throws Exception
  {
    if (aDirectConnect)
    {
      iCfg = new BGM_TClient(aHost, "CFS");
    }
    else
    {
      iCfg = new BGM_TClient();
      iCfg.SetConnectionAddress(aHost, "CFS");
    }
    iCfg.SetDefaultTimeOut(15000);
  }

  /**
   * Creates new CFS_TProxy on an existing client.
   * @param aClient The client.
   */
  public CFS_TProxy(BGM_TClient aClient)
  {
    // The timeout of the given client is kept; the 15000 ms default of the other constructors is
    // not applied.
    iCfg = aClient;
  }

  /**
   * Adds a path in the CFS whose data may be cached.
   * The data at this path is fetched once and later Get calls
   * on it or below it are answered from the cache.
   * @param aPath A path in the CFS whose data may be cached.
   */
  public synchronized void addCacheabledPath(String aPath)
  {
    if (iCacheblePaths == null)
    {
      iCacheblePaths = new HashSet<String>();
      iCachedData = new HashMap<String, Object>();
    }

    // Only one leading slash is removed, matching the normalisation in getCacheableValue so
    // lookups find this entry.
    if (aPath.startsWith("/"))
    {
      aPath = aPath.substring(1);
    }

    iCacheblePaths.add(aPath);
  }

  /**
   * Cancel the connection.
   */
  public void CancelConnection()
  {
    iCfg.CancelConnection();
  }

  /**
   * Returns the client.
   * @return The client.
   */
  public BGM_TClient getClient()
  {
    return iCfg;
  }

  /**
  * Get the name of the host that this ConfigServerProxy is working with.
  * @return the host.
  */
  public String GetHost()
  {
    return iCfg != null ? iCfg.GetHost() : null;
  }

  /**
   * Get the current timeout. Default 15s.
   * @return the timeout in ms.
   */
  public int GetTimeOut()
  {
    return iCfg != null ? iCfg.GetDefaultTimeOut() : 15000;
  }

  /**
  * Set the timeout.
  * @param aValue the new timeout.
  */
  public void SetTimeOut(int aValue)
  {
    if (iCfg != null)
    {
      iCfg.SetDefaultTimeOut(aValue);
    }
  }

  /**
  * Expands the object at aPath (does not expand links).
  * @param aPath The path.
  * @return The object at aPath.
  * @throws java.lang.Exception The exception.
  */
  public Object Get(String aPath) throws Exception
  {
    //is the value in the cache
    if (iCacheblePaths != null)
    {
      // Null means the path lies outside every cacheable path and the server is asked; a cacheable
      // path without a value throws CFS_EValueNotSet instead.
      Object value = getCacheableValue(aPath);
      if (value != null)
      {
        return value;
      }
    }

    //request the reply zipped
    BGM_TRequest request = BGM_TRequest.builder().timeout(iCfg.GetDefaultTimeOut()).method("[]", aPath).
      zipped().build();

    return iCfg.RPC(request);
  }

  /**
  * See Get
  * @param aPath The paths as a Vector.
  * @return The objects at the paths.
  * @throws java.lang.Exception In case of exception.
  * @exception Exception The Exception.
  */
  public Hashtable<String, Object> Get(Vector<String> aPath) throws Exception
  {
    // Never served from the cache, even for paths below a cacheable path.
    BGM_TRequest request = BGM_TRequest.builder().timeout(iCfg.GetDefaultTimeOut()).method("[]", aPath).
      zipped().build();

    return (Hashtable) iCfg.RPC(request);
  }

  /**
  * Expands the object at aPath (does not expand links).
  * @param aPath The path.
  * @return The object at aPath.
  * @throws java.lang.Exception In case of exception.
  * @exception Exception The Exception.
  */
  public Object Expand(String aPath) throws Exception
  {
    return iCfg.RPC("Expand", aPath);
  }

  /**
   * Retrieves the object at aPath (uses links).
   * @param aPath The path.
   * @return The object.
   * @throws java.lang.Exception In case of problems.
   */
  public Object Retrieve(String aPath) throws Exception
  {
    return iCfg.RPC("Retrieve", aPath);
  }

  /**
  * Returns a list with the key names at aPath.
  * @param aPath The path.
  * @return The key names at aPath.
  * @throws java.lang.Exception In case of exception.
  * @exception Exception The Exception.
  */
  public BG_TList KeysAt(String aPath) throws Exception
  {
    return (BG_TList) iCfg.RPC("KeysAt", aPath);
  }

  /**
  * Returns information about the key at aPath.
  * @param aPath The path.
  * @return The key information at aPath.
  * @throws java.lang.Exception In case of exception.
  * @exception Exception The Exception.
  */
  public Hashtable KeyInfo(String aPath) throws Exception
  {
    return (Hashtable) iCfg.RPC("KeyInfo", aPath);
  }

  /**
  * Sets the object at aPath,  sends a notify to the server.
  * @param aPath The path.
  * @param aValue the new value.
  * @exception Exception is the new value is not acceptable.
  * @return this
  */
  public CFS_TProxy SetAt(String aPath, Object aValue) throws Exception
  {
    // The cache is not updated by this write; Get below a cacheable path keeps returning the data
    // fetched earlier.
    iCfg.RPC("SetAt", aPath, aValue);
    return this;
  }

  /**
  * Sets the object at aPath without notifying the ConfigServer.
  * @param aPath The path.
  * @param aValue the new value.
  * @return this
  * @exception Exception is the new value is not acceptable
  */
  public CFS_TProxy SetAtNoNotify(String aPath, Object aValue) throws Exception
  {
    iCfg.RPC("SetAtNoNotify", aPath, aValue);
    return this;
  }

  /**
  * Creates or replaces the Branch at aPath.
  * @param aPath the path.
  * @return this
  * @exception Exception exception.
  */
  public CFS_TProxy BranchAt(String aPath) throws Exception
  {
    iCfg.RPC("BranchAt", aPath);
    return this;
  }

  /**
  * Deletes the node in the CFS structure at aPath.
  * @param aPath the path.
  * @return this
  * @exception Exception exception.
  */
  public CFS_TProxy Delete(String aPath) throws Exception
  {
    iCfg.RPC("Delete", aPath);
    return this;
  }

  /**
  * Retrieves the server tree name, asked once and then remembered.
  * @return the server tree name
  * @exception Exception exception.
  */
  public String GetServerTreeName() throws Exception
  {
    if (iServerTreeName == null)
    {
      // A null reply is not remembered, so the server is asked again on the next call.
      iServerTreeName = (String) iCfg.RPC("ServerTreeName");
    }
    return iServerTreeName;
  }

  /**
   * Get the root uri for a given relative path.
   * @param aPath The path.
   * @return The uri of the resource.
   * @throws java.lang.Exception In case of problems.
   */
  public BG_TURL GetRootDirectory(String aPath) throws Exception
  {
    return (BG_TURL) iCfg.RPC("GetRootDirectory", aPath);
  }

  /**
   * Get the root uri for a given relative path.
   * @param aPath The path.
   * @param aFile The filename.
   * @return The uri of the resource.
   * @throws java.lang.Exception In case of problems.
   */
  public BG_TURL GetRootDirectory(String aPath, String aFile) throws Exception
  {
    return (BG_TURL) iCfg.RPC("GetRootDirectory", aPath, aFile);
  }

  /**
   * Returns the JBoss server host; "localhost" is replaced by the host of this proxy.
   * @return the jboss server.
   * @throws java.lang.Exception In case of problems.
   */
  public String getJBossServer() throws Exception
  {
    BG_TTree configuration = (BG_TTree) Get("FastTrack/Configuration");
    String server = configuration.GetDataOfChild("JBossServer", '/').toString();
    // Case-insensitive, so "LOCALHOST" is replaced too; GetHost returns null when there is no
    // client.
    if ("localhost".equalsIgnoreCase(server))
    {
      server = GetHost();
    }
    return server;
  }

  /**
   * Trims the last segment until a registered path remains. Example: with "A/B" registered,
   * "A/B/C/D" tries "A/B/C/D", then "A/B/C", then returns "A/B". "A/BC" does not match "A/B".
   * Returns null when no prefix is registered.
   */
  private String getCacheablePathPart(String aPath)
  {
    while (!iCacheblePaths.contains(aPath))
    {
      int pos = aPath.lastIndexOf("/");
      if (pos == -1)
      {
        return null;
      }
      aPath = aPath.substring(0, pos);
    }

    return aPath;
  }

  private Object getChildData(Object aValue, String aPath, String aOrgPath) throws CFS_EValueNotSet
  {
    // Empty parts are skipped, so an empty path or doubled slashes leave the value unchanged.
    String[] parts = aPath.split("/");
    for (String part : parts)
    {
      if (!part.isEmpty())
      {
        if (aValue instanceof BG_TTree)
        {
          aValue = ((BG_TTree) aValue).GetChild(part);
        }
        // A missing child throws CFS_EValueNotSet rather than returning null.
        if (aValue == null)
        {
          throw new CFS_EValueNotSet();
        }
      }
    }

    // Leaves are unwrapped to their data; branches are returned as BG_TTree.
    if (aValue instanceof BG_TTree && ((BG_TTree) aValue).IsLeaf())
    {
      aValue = ((BG_TTree) aValue).GetData();
    }

    return aValue;
  }

  /**
   * Synchronized because iCachedData is a plain HashMap shared by all callers.
   */
  private synchronized Object getCacheableValue(String aPath) throws Exception
  {
    //make sure path does not start with a /
    if (aPath.startsWith("/"))
    {
      aPath = aPath.substring(1);
    }

    //find out which part of the path can be cached
    String cachablePart = getCacheablePathPart(aPath);
    if (cachablePart == null)
    {
      //not cached at all
      return null;
    }

    //check if we have that in our cache
    Object cache = iCachedData.get(cachablePart);
    // containsKey separates "never fetched" from "fetched, no value", since get returns null for
    // both.
    if (cache == null && !iCachedData.containsKey(cachablePart))
    {
      try
      {
        // Fetches the whole subtree at the cacheable path once. Only CFS_EValueNotSet is cached;
        // any other exception propagates and nothing is stored, so the next Get retries.
        cache = iCfg.RPC("[]", cachablePart);
      }
      catch (CFS_EValueNotSet e)
      {
        cache = null;
      }

      //add to the cache, also when the value is not set
      iCachedData.put(cachablePart, cache);
    }

    if (cache == null)
    {
      //the value in the CFS does not exist
      throw new CFS_EValueNotSet();
    }

    //calculate the non cached part of the path
    String leftOverPath = aPath.substring(cachablePart.length());
    // Example: aPath "A/B/C/D" with cachablePart "A/B" leaves "/C/D", trimmed to "C/D". When aPath
    // equals cachablePart the rest is empty and the whole cached value is returned.
    if (leftOverPath.startsWith("/"))
    {
      leftOverPath = leftOverPath.substring(1);
    }

    //read the real data
    return getChildData(cache, leftOverPath, aPath);
  }
}
