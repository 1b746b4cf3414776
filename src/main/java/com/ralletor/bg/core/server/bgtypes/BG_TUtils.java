package com.ralletor.bg.core.server.bgtypes;

/**
 * Shared types of the BG client.
 */
public final class BG_TUtils
{
  private BG_TUtils()
  {
  }

  /**
   * Finds the root URL of resources.
   */
  public interface TResourceRootLocator
  {
    /**
     * @param aPath a relative path
     * @return the URL of aPath below the resource root
     * @throws Exception in case of problems
     */
    BG_TURL GetRootDirectory(String aPath) throws Exception;

    /**
     * @param aPath a relative path
     * @param aFile a file name
     * @return the URL of aFile in aPath below the resource root
     * @throws Exception in case of problems
     */
    BG_TURL GetRootDirectory(String aPath, String aFile) throws Exception;
  }
}
