package com.ralletor.bg.core.server.bgtypes;

import java.io.Serializable;

/**
 * A URL, kept as its string.
 */
public class BG_TURL implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String iURL;

  /**
   * @param aURL the URL
   */
  public BG_TURL(String aURL)
  {
    iURL = aURL;
  }

  /**
   * @return the URL
   */
  @Override
  public String toString()
  {
    return iURL;
  }
}
